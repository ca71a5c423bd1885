package de.galbevo.firstspirit.io;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A permission collection helper class. Use it inside access control blocks on connector classes to permit file
 * system access:
 *
 * <pre>{@code
 * AccessController.doPrivileged(new PrivilegedAction<Object>() {
 *     {@literal @}Override
 *     public Object run() {
 *         ...
 *     }
 * }, new IOPermissions(new FilePermission("<<ALL FILES>>", "read,write")).getContext());
 * }</pre>
 */
public final class IOPermissions extends PermissionCollection {
	/**
	 * Read-only collection: add always throws, and the members are fixed at construction.
	 */
	private static final long serialVersionUID = 1L;

	private final List<Permission> _permissions;

	private transient AccessControlContext _context;

	/**
	 * Creates a new permission collection with the given permissions members.
	 *
	 * @param permissions The permissions to set.
	 */
	public IOPermissions(Permission... permissions) {
		// The list is backed by the caller's array, so later changes to that array change the
		// permissions.
		_permissions = Arrays.asList(permissions);
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public void add(Permission permission) throws SecurityException {
		throw new SecurityException();
	}

	@Override
	public boolean implies(Permission permission) {
		for (Permission s : _permissions) {
			if (s.implies(permission)) return true;
		}
		return false;
	}

	@Override
	public Enumeration<Permission> elements() {
		return Collections.enumeration(_permissions);
	}

	/**
	 * @return an AccessControlContext limited to the permissions of this collection, created once and then reused.
	 */
	public AccessControlContext getContext() {
		// Built lazily and not synchronized, so concurrent first calls may each build a context;
		// the field is transient and is rebuilt after deserialization.
		if (_context == null) {
			ProtectionDomain domain = getClass().getProtectionDomain();
			// A single domain holding only this collection, so code run under the context gets no
			// more than these permissions, with the code source of this class.
			_context = new AccessControlContext(new ProtectionDomain[] {new ProtectionDomain(domain.getCodeSource(), this)});
		}
		return _context;
	}
}
