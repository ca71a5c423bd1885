/*
 * Declares access to a group tree and, for each named operation, its allowed and forbidden groups,
 * with a way to clear an operation's selections.
 */
package de.galbevo.firstspirit.service.permission;

import de.galbevo.firstspirit.service.permission.groups.Group;
import de.galbevo.firstspirit.service.permission.groups.GroupRoot;

/**
 * PermissionsProvider offers Methods to set and get Informations about Permissions
 */

public interface PermissionsProvider
{
	public GroupRoot getRoot();

	public String[] getOperationNames();

	public void clearSelections(String operation);

	public Group[] getAllowed(String operation);

	public void setAllowed(String operation, Group[] groups);

	public Group[] getForbidden(String operation);

	public void setForbidden(String operation, Group[] groups);
}
