/*
 * Security manager with a per-thread read-only switch: while it is on, store access with any
 * change permission bit is refused and every action except CHANGE_PROJECT is refused. While it is
 * off, checkAccess allows everything and checkAction defers to the superclass.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.store.access.AbstractSecurityManager;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;

public class RestrictedTaskSecurityManager extends AbstractSecurityManager
{
	// permission bits that change store elements
	private static final int CHANGE_PERMISSIONS = 1532;

	/**
	 * Inheritable, so threads started after setReadOnly copy the caller's flag; each new thread
	 * starts at false.
	 */
	private final InheritableThreadLocal<Boolean> _readOnly = new InheritableThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() { return Boolean.FALSE; }
	};

	@Override
	public void checkAccess(AbstractStoreElement storeElement, int permission) throws SecurityException
	{
		// Any overlap between the requested permission bits and the change mask is refused;
		// permissions without such bits pass even in read-only mode.
		if (_readOnly.get() && ((permission & CHANGE_PERMISSIONS) > 0))
		{
			throw new SecurityException("changes not allowed for current connection");
		}
	}

	/**
	 * Affects only the calling thread and threads it starts afterwards.
	 */
	void setReadOnly(boolean readOnly) {
		_readOnly.set(readOnly);
	}

	@Override
	public void checkAction(Action action, User user, Project project) {
		// CHANGE_PROJECT is the one action allowed in read-only mode, and it still goes through
		// the superclass check.
		if (_readOnly.get() && action != Action.CHANGE_PROJECT)
		{
			throw new SecurityException("changes not allowed for current connection");
		}

		super.checkAction(action, user, project);
	}
}
