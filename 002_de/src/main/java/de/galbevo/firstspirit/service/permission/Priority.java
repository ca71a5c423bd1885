/*
 * Lists the two permission priorities; ALLOW is the default, and the ordinals give PermissionUtil
 * its integer codes.
 */
package de.galbevo.firstspirit.service.permission;

import de.galbevo.common.GomDoc;

@GomDoc(description = "Priority for permissions.", since = "3.1")
public enum Priority
{
	@GomDoc(description = "Allow priority", since = "3.1")
	ALLOW,
	@GomDoc(description = "Deny priority", since = "3.1")
	DENY;

	public static Priority defaultPriority() {
		return ALLOW;
	}
}
