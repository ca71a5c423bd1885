package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;

/**
 * default implementation/behaviour of a SecurityManager instance,
 * which only allows read access to all stores.
 */
public class ReadOnlySecurityManager extends AbstractSecurityManager {
	/**
	 * the singleton instance of this class.
	 */
	public static final de.galbevo.firstspirit.access.SecurityManager INSTANCE = new ReadOnlySecurityManager();

	// prevent instantiation
	private ReadOnlySecurityManager() {}

	/**
	 * {@inheritDoc}
	 *
	 * @throws SecurityException if any permission outside the read-only ones is set
	 */
	@Override
	public void checkAccess(AbstractStoreElement storeElement, int permission) throws SecurityException {
		// Fails if any bit of the mask is set in the permission. Permissions outside the mask
		// pass, so read checks succeed.
		if ((permission & 0x5fc) > 0) {
			throw new SecurityException("read only store");
		}
	}

	private static final int CHANGE_PERMISSIONS = 1532;
	/**
	 * {@inheritDoc}
	 *
	 * @throws SecurityException always
	 */
	@Override
	public void checkAction(de.galbevo.firstspirit.access.SecurityManager.Action action, User user, Project project) {
		// Every action is refused, whatever the user or project.
		throw new SecurityException("read only");
	}

	/**
	 * Left empty, so this manager puts no limits on who may call it.
	 */
	@Override
	void checkCallerPermission() {
	}
}
