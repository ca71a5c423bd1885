package de.galbevo.firstspirit.access.store;

/**
 * A Referenceable can be referenced by another data element by its reference name, i.e. via element
 * links or template markups.
 */
public interface Referenceable extends IDProvider {
    /**
     * Returns the reference name of this element.
     *
     * @return a {@link String} containing the reference name which represents this {@link StoreElement}.
     */
    @Override
    public String getReferenceName();
}
