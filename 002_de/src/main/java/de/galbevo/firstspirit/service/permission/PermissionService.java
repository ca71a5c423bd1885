package de.galbevo.firstspirit.service.permission;

import de.galbevo.firstspirit.access.editor.value.Permissions;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.service.permission.groups.GroupRoot;

import java.io.IOException;
import java.util.List;

/**
 * Service to retrieve a set of permissions for resources specified by fsPath.
 * <p>
 * This is the serverside version of the permission service.
 *
 */
public interface PermissionService
{
	/**
	 * Name how this service is registered at the Service-Manager
	 */
	public static final String SERVICE_NAME = "PermissionService";

	public String getGroupsXml( String fileSystemPath );

	/**
	 * Timestamp of the groups data for the path, for spotting changes.
	 */
	public long getTimestamp( String fileSystemPath );
	public GroupRoot getRoot( String fileSystemPath );

	/**
	 * Checks whether access to the given resource is allowed.
	 *
	 * @return   true if access is allowed
	 */
	public boolean accessAllowed( long uniqueIdentifier, String fsPath, long formId, long languageId, boolean formElId, String mode, List<String> userNames ) throws IOException;

	public Permissions getPermissions( long uniqueIdentifier, String fsPath, long formId, long languageId, boolean formElId ) throws IOException;

	public String[] getAllGroupNames();

	public GroupRoot[] getAllGroups();

	/**
	 * Reloads the permission data from the given module path.
	 */
	public void reload( String modulePath );

	/**
	 * File system that fsPath values are resolved against.
	 */
	public FileSystem<?> getBasePath();
}
