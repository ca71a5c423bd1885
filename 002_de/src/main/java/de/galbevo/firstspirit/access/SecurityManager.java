package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;

/**
 * FirstSpirit Manager used for security evaluations.<p/>
 * <p/>
 * See {@link Action} for all supported security actions.<p/>
 * At the same time admin and system security checks for are available, see {@link SecurityManager.CheckType}.
 *
 */
public interface SecurityManager {

	/**
	 * Check access for the given storable.
	 *
	 * @param obj  the object to check
	 * @param type the type of access
	 * @throws SecurityException if the check fails
	 */
	void checkAccess(final AbstractStoreElement obj, int type) throws SecurityException;

	/**
	 * Evaluations and functionalities to be executed before performing the corresponding security
	 * action.<p/>
	 * Throws a <code>SecurityException</code> if the check fails.
	 */
	enum Action {
		/**
		 * Checks for project administrator rights in the project an action is to be performed on.
		 */
		CHANGE_PROJECT(CheckType.PROJECT_ADMIN),

		/**
		 * Checks for project administrator rights in the project an action is to be performed on.
		 */
		SAVE_PROJECT_CHANGES(CheckType.PROJECT_ADMIN),

		/**
		 * Checks for administrator rights on FirstSpirit server.
		 */
		CHANGE_SERVER_SETTING(CheckType.ADMIN),

		/**
		 * Checks for system rights on FirstSpirit server.<p/>
		 * Allows read access to protected files to set new
		 * security manager.
		 */
		SET_SECURITY_MANAGER(CheckType.SYSTEM),
		/**
		 * The semicolon on its own line lets new constants be added above without editing the
		 * previous one.
		 */
		;

		/**
		 * Each action is bound to exactly one check level, fixed at compile time.
		 */
		private final CheckType _checkType;

		Action(CheckType checkType) {
			_checkType = checkType;
		}

		/**
		 * Returns the type of administrator check required.
		 *
		 * @return the type of administrator check required
		 */
		public CheckType getCheckType() {
			// Callers decide what to check from this value alone; a new action needs a matching
			// CheckType.
			return _checkType;
		}
	}

	/**
	 * Describes the level of checking
	 */
	enum CheckType {
		/**
		 * System rights
		 */
		SYSTEM,

		/**
		 * FirstSpirit Server administrator rights
		 * Allows execution of administrator functions
		 * (e.g. reading of protected role templates
		 * and ACL rights)
		 */
		ADMIN,

		/**
		 * Administrators rights in the corresponding project
		 * (e.g. to save and deploy templates)
		 */
		PROJECT_ADMIN
	}

	/**
	 * Checks for the given <code>action</code> in the given <code>project</code>
	 * performed by the given <code>user</code>.
	 *
	 * @param project     the project the action is to be performed on
	 * @param user        the action performing user
	 * @param action      the FirstSpirit security action to be performed
	 */
	void checkAction(Action action, User user, Project project);
}
