/*
 * Callback type that Permission.addPermissionListener registers, receiving a store element with
 * its Permission.
 */
package de.galbevo.firstspirit.access.store;

public interface PermissionListener {
	
	public void permissionChanged(StoreElement node,
			Permission permission);
}
