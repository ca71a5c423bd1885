package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * Marks elements that may have a sub-form defined via form gom elements {@link AbstractGomForm}.
 */
public interface GomSubFormProvider extends GomFormElement {
    /**
     * @return whether this sub-form will store references to it's external data in its fieldlists
     */
    boolean subFormDataAreReferenced();
}
