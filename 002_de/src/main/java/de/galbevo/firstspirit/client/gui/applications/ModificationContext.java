package de.galbevo.firstspirit.client.gui.applications;

/**
 * This interface offers the possibility to track the modification state of an application
 * that is controlled by an {@link FileAccessor file accessor}. It is the responsibility of the
 * controlled application itself to manage its modification state.
 */
public interface ModificationContext {

    /**
     * Returns whether it is possible to modify this context.
     * @return true, if modification is possible; otherwise false.
     */
    boolean canModify();

    /**
     * Invokes the save operation.
     */
    void save();


    /**
     * Returns whether the modification state of the app can be tracked (respectively set) or not.
     * @return true, if the modification state of the app can be tracked (respectively set); otherwise false
     */
    boolean supportsModifyState();

    /**
     * Returns whether the application controlled by the file accessor of this context is modified or not.
     * @return true, if the application is modified; otherwise false
     */
    boolean isModified();
}
