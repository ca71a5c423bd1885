package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

/**
 * The current execution and interaction context of a <code>Gadget</code>.
 *
 * @see UnsupportedGadgetTypeException
 * @see Gadgets
 * @see GadgetComponent
 */
public interface GadgetContext<E extends GomElement> {

    /**
     * Returns the element of the store the gadget is currently operating on.
     *
     * @return The GOM of the store.
     */
    E getGom();

    /**
     * Returns the specialists broker of this context.
     *
     * @return The broker.
     */
    SpecialistsBroker getBroker();

    /**
     * Returns the element of the store the gadget is currently operating on.
     *
     * @return The direct access element to the store.
     */
    IDProvider getElement();

    /**
     * Returns the store the gadget is currently operating on.
     *
     * @return The type of the store.
     */
    Store.Type getStoreType();

    /**
     * Returns the language the element this gadget is called on belongs to.
     *
     * @return The persistency language of the element.
     */
    Language getPersistencyLanguage();

    /**
     * Returns the language the current output medium of the gadget is configured in.
     *
     * @return The display language for output.
     */
    Language getDisplayLanguage();

    /**
     * Returns <code>true</code> if the store where this gadget is currently running in is a release store.
     * If it is a work store <code>false</code> is returned. This value is especially interesting for automatic
     * synchronisation mechanisms.
     *
     * @return <code>true</code> if the current store is a release store,
     *         <code>false</code> otherwise.
     */
    boolean isRelease();

    /**
     * Returns the unique ID of the form this gadget is currently running in.
     *
     * @return The UID of the gadget's form.
     */
    String getFormUid();

    /**
     * Returns <code>true</code> if the current element is the default element in the section, given the language.
     * If the element is the only element in the section within it's language <code>true</code> is returned
     * @return <code>true</code> if the current element is the default element, otherwise <code>false</code>
     */
    boolean isDefault();

}
