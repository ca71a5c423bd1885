package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.aspects.Aspectable;
import de.galbevo.firstspirit.common.OutcomeCallback;
import de.galbevo.firstspirit.ui.views.AuxiliaryControl;
import de.galbevo.firstspirit.ui.views.aspects.Veto;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Creates, looks up and refreshes the UI controls that edit models in editorial views.
 */
public interface EditorialViewControlAgent {
    SpecialistType<EditorialViewControlAgent> TYPE = new SpecialistType<EditorialViewControlAgent>(null) {};

    /**
     * Require and request pair as on SpecialistsBroker; the pairing alone suggests request may
     * return null where require would not.
     */
    UIControl requireControl(Object model);

    UIControl requestControl(Object model);

    void discardControl(Object model);

    void refreshControl(Object model);

    void invalidateControl(Object model);

    /**
     * Takes an id rather than a model, for refreshing views by identity.
     */
    void refreshViews(Object id);

    /**
     * Returned by registerAuxiliaryControl; calling cancel ends that registration.
     */
    interface ControlRegistration {
        void cancel();
    }

    /**
     * A view which can be displayed or hidden depending on whether a certain page is displayed. The
     * main UIControl should implement this interface, because its view will be displayed as long as
     * its page is displayed.
     */
    interface UIControl extends Aspectable {

        /**
         * Returns the model this UI control is based on.
         *
         * @return the model
         */
        Object getModel();

        /**
         * The callback reports the outcome of moving focus.
         */
        void focusOn(ViewFocus viewFocus, OutcomeCallback resultCallback);

        Icon getIcon();

        String getDisplayName();

        JComponent getComponent();

        void setEnabled(boolean enabled);

        /**
         * Optional trigger which gets invoked whenever the user signaled that data editing should be concluded.
         */
        void onFinishEditing();

        /**
         * Triggers before the data is getting stored
         */
        void onBeforeStore() throws Veto;

        /**
         * Triggers, when the data is supposed to be stored
         */
        void store();

        /**
         * Triggers after the data has been stored
         */
        void onAfterStore();

        /**
         * Notifies the UIControl that the model was locked and is now tried to be unlocked. This callback still provides the control instance to access form data.
         */
        void onBeforeLockRemoval();

        /**
         * Notifies the UIControl that the model actually is unlocked now.
         */
        void onAfterLockRemoval();

        /**
         * Returns true if the model was edited.
         *
         * @return If the model was edited
         */
        boolean isModified();

        /**
         * Discards the edits that isModified reports.
         */
        void revertChanges();

        /**
         * The parts of this control that can be opened in an external editor.
         */
        List<ExternalEditingAgent.Editable> getExternalEditables();

        ControlRegistration registerAuxiliaryControl(AuxiliaryControl auxiliaryControl);

    }

}
