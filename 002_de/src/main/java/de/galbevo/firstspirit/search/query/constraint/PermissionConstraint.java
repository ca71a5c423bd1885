package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.search.query.property.UserProperty;

/**
 * Permission property to restrict users whose permissions have been assigned to elements directly or via a group.
 * <p>
 * <b>Warning:</b> This class is not intended to be implemented by clients. Use related FirstSpirit factories to get instances.
 */
public class PermissionConstraint implements UserProperty {

    private static final long serialVersionUID = 1L;

    /**
     * A plain int permission value, held as given.
     */
    private final int _permission;

    public PermissionConstraint(int permission) {
        _permission = permission;
    }

    public int getPermission() {
        return _permission;
    }
}
