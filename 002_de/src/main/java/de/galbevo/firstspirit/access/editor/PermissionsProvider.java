package de.galbevo.firstspirit.access.editor;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.editor.value.Permissions;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

/**
 * Specialist interface to provide {@link Permissions} for a given {@link IDProvider store object} and field name
 * which is identifying the field containing the permissions.
 *
 * @see AccessImplUtil#getSecurePermissions(String, IDProvider)
 *
 */
interface PermissionsProvider {
	/**
	 * The default permission provider based on {@link AccessImplUtil#getSecurePermissions(String, IDProvider)}.
	 */
	PermissionsProvider DEFAULT = (element, fieldname) -> {
		Pair<IDProvider, Permissions> permissions = AccessImplUtil.getSecurePermissions(fieldname, element);
		// The pair holds the store object together with its permissions; only the permissions are
		// handed on, and a missing pair becomes null.
		return permissions == null ? null : permissions.getValue();
	};

	/**
	 * Delivers the permissions of the given {@link IDProvider store object}
	 *
	 * @param element
	 *            The store object for which permissions for currently
	 *            authenticated user should be retrieved.
	 * @param fieldname
	 *            The name of the field containing the permissions. This must be
	 *            of the scheme field.
	 * @return the permissions of the store object.
	 *         If access to permissions is not given, null is returned.
	 */
	Permissions provide(IDProvider element, String fieldname);
}
