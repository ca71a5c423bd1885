/*
 * Grants every access and action. Both checks return without doing anything, so the shared static
 * instance can stand in wherever a security manager is required without restricting server-side
 * code.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.store.access.AbstractSecurityManager;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;

/**
 * A SecurityManager supporting all actions out of the box.
 *
 */
public class ServerSecurityManager extends AbstractSecurityManager {
	
	/**
	 * A single shared instance is enough because the class holds no state.
	 */
	public static final de.galbevo.firstspirit.access.SecurityManager instance = new ServerSecurityManager();
	
	@Override
	public void checkAccess(final AbstractStoreElement storeElement, final int accessMode) throws SecurityException {
		// everything is allowed
	}
	
	@Override
	public void checkAction(final de.galbevo.firstspirit.access.SecurityManager.Action action, final User user, final Project project) {
		// everything is allowed
	}
}
