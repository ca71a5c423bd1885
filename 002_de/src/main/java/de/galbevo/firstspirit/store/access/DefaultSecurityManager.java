package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.client.io.PublicAccess;

/**
 * A standard SecurityManager checking store element permissions of the project's user.
 */
public final class DefaultSecurityManager extends AbstractSecurityManager {
    /**
     * Binary 111, the three lowest permission bits. The lock grants these bits.
     */
    private static final int GRANTED_BY_LOCK = 7;

    private final Project _project;

    /**
     * Constructor for the SecurityManager.
     * @param project Project with which this Manager works
     */
    public DefaultSecurityManager(final Project project) {
      _project = project;
    }


    /**
     * Elements without permission support are never checked.
     */
    @Override
    public void checkAccess(final AbstractStoreElement storeElement, final int permission) throws SecurityException {

        if (storeElement.isPermissionSupported()) {
          
          // If the store element is deleted, skip all access checks
         if (storeElement.isDeleted()) {
           // Deleted elements return before the project check, so a null project only raises an
           // error for elements that are not deleted.
           return;
         }
          // If the store element is not deleted, then the project MUST be set.
          if (_project == null) {
            throw new SecurityException("Project is null!");
          }

            // check permission only if checkpermissions are enabled
            if (!_project.checkPermissions()) return;

              // Throws ClassCastException if the project's user service is not a PublicAccess.
              final PublicAccess access = (PublicAccess) _project.getUserService();
              final User user = access.getUser();

            // Allow everything for admins
            if (user.isAdmin()) return;

            int intPermission = permission;

            // Permissions granted by the lock need no further check
            if ((intPermission & GRANTED_BY_LOCK) != 0 && storeElement.isLocked()) {
                // Keeps only bits 3 to 10. For example, 5 (bits 0 and 2) on a locked element
                // becomes 0 and is allowed. 9 becomes 8, and only bit 3 is checked.
                intPermission = intPermission & 0x7f8;
                if (intPermission == 0) return;
            }

            final Permission permObj = storeElement.getPermission(user);
            if (!permObj.isAllowed(intPermission)) {
                String msg = "Access denied to StoreElement '" + storeElement.getName() + "' with permission " + intPermission + "! ";

                if (storeElement instanceof IDProvider) {
                    // IDProviders are identified by id. Other elements fall back to the class name
                    // and identity hash.
                    msg += "(" + storeElement.getClass().getName() + ", " + "id=" + ((IDProvider) storeElement).getId() + ")";
                } else {
                    msg += storeElement.getClass().getName() + "#" + storeElement.hashCode();
                }

                // Reports the permission after lock masking, not the value passed in.
                throw new AccessSecurityException(msg, storeElement, intPermission);
            }

        } // #isPermissionSupported()
    }

    @Override
    protected Project getProject() {
      return this._project;
    }
}
