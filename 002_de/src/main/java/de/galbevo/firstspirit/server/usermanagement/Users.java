package de.galbevo.firstspirit.server.usermanagement;

import de.galbevo.firstspirit.access.User;

/**
 * Provides common helper operations for users.
 *
 */
public enum Users {
    /**
     * An enum with no constants, so it can never be instantiated and serves only as a holder for
     * static helpers.
     */
    ;

    /**
     * Detects whether the specified user is the super admin, identified by the login name "Admin".
     *
     * @param user  the user
     * @return <code>true</code> if the specified user is the super admin
     */
    public static boolean isSuperAdmin(final User user)
    {
        // Identity is decided by the exact, case-sensitive login name only, not by the DTO's super
        // admin flag. A null user gives false.
        return user != null && "Admin".equals(user.getLoginName());
    }
}
