/*
 * Reports a permission change as defined, changed or removed.
 */
package de.galbevo.firstspirit.storage;

public interface PermissionChangeDetail extends RevisionChangeDetail {

    enum ChangeFlag {
        DEFINED,
        CHANGED,
        REMOVED
    }

    ChangeFlag getChangeFlag();

}
