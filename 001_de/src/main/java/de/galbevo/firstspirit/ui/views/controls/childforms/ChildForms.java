package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.firstspirit.ui.views.aspects.Veto;

/**
 * Interface for control specialist models that manage embedded child forms.
 */
public interface ChildForms {

    /**
     * Sets the enabled status of the model.
     *
     * @param enabled whether the model is enabled or not
     */
    void setEnabled(final boolean enabled);

    /**
     * Reloads the view represented by the model.
     */
    void reload();

    /**
     * Makes the model gather and store all changes contained in the control.
     */
    void invalidate();

    /**
     * Makes the model apply all changes gathered from the database to the control.
     */
    void revalidate();

    /**
     * Notifies the model that editing is finished.
     */
    void onFinishEditing();

    /**
     * Enables the model to react on a store. This method must contain all
     * necessary actions before the store is executed. The store action can
     * be vetoed here. This method is only needed if the model modifies the
     * view.
     *
     * @throws Veto to veto the action
     */
    void onBeforeStore() throws Veto;

    /**
     * Stores the changes of the model.
     */
    void store();

    /**
     * Enables the model to react on a store. This method must contain all
     * necessary actions after the store is executed. This method is only
     * needed if the model modifies the view.
     */
    void onAfterStore();

    /**
     * Enables the model to react on removing the lock. This method must contain all
     * necessary actions before the lock is removed. This method is only
     * needed if the model modifies the view.
     */
    void onBeforeLockRemoval();

    /**
     * Evaluates whether this control is modified.
     */
    boolean isModified();
}
