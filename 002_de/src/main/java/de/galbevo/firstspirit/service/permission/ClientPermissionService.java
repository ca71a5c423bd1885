package de.galbevo.firstspirit.service.permission;

import de.galbevo.firstspirit.access.editor.value.Permissions;
import de.galbevo.firstspirit.service.permission.groups.GroupRoot;

import java.io.IOException;
import java.util.List;

/**
 * Service to retrieve a set of permissions for resources specified by fsPath.
 * <p>
 * This is the clientside version of the permission service.
 *
 */
public interface ClientPermissionService
{
	/**
	 * Name how this service is registered at the Service-Manager
	 */
	public static final String SERVICE_NAME = "PermissionService";

	/**
	 * Returns the groups definition as XML for the given file system path.
	 */
	public String getGroupsXml(String fileSystemPath);

	public GroupRoot getRoot(String fileSystemPath);

	/**
	 * Timestamp of the groups data for the path, for spotting changes.
	 */
	public long getTimestamp(String fileSystemPath);

	/**
	 * Checks whether access to the given resource is allowed.
	 *
	 * @return   true if access is allowed
	 */
	public boolean accessAllowed(String fsPath, long formId, long languageId, boolean formElId, String mode, List<String> userNames) throws IOException;

	/**
	 * Unlike the server variant, this takes no unique identifier argument.
	 */
	public Permissions getPermissions(String fsPath, long formId, long languageId, boolean formElId) throws IOException;

	public String[] getAllGroupNames();

	/**
	 * All group roots known to the service.
	 */
	public GroupRoot[] getAllGroups();
}
