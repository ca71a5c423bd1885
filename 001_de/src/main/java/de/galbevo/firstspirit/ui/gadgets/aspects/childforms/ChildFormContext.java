package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;

import java.io.Serializable;

/** Provides contextual information for the handling of
 *  ChildForm-capable Gadget instances.
 */
public interface ChildFormContext
{
    /** The control or holder (Dialog or WindowView) hosting the Gadget/ChildFormsView.
     *  Null, if not hosted within any Window or WindowView context.
     */
    Object getHost();

    /**
     * The Gadget whose aspects, such as ChildFormModifiable, are looked up by
     * ChildFormsNotificationHost.
     */
    SwingGadget getGadget();

    GadgetIdentifier getGadgetIdentifier();

    /**
     * Signals that the Gadget was used or changed.
     */
    void touchGadget();

    ChildFormsView getChildFormsView();

    Language getLanguage();
    Store.Type getStoreType();

    /**
     * Opens the ChildForm with the given identifier in this context.
     */
    void open(Serializable identifier);

    boolean isLanguageDependent();

    boolean isRelease();

    /** Indicates wether or not the currently handled elements are editable in the given state.
     */
    boolean isEditable();

    /** Indicates whether or not the Gadget (ChildFormsView) is the Views default Gadget.
     */
    boolean isDefault();
    
    /** Indicates whether or not the Gadget is displayed in a modal dialog.
     */
    boolean isInDialog();

    /**
     * The monoglot element this context currently handles.
     */
    Monoglot getMonoglot();
}
