package de.galbevo.firstspirit.search.query.constraint;

/**
 * Provides media types selection.
 * <p>
 * <b>Warning:</b> This interface is not intended to be implemented by clients. Use related FirstSpirit factories to get instances.
 */
public interface MediaTypeConstraint extends StoreConstraint, TypeConstraint{

    /**
     * Restricts selection on multi lingual media elements.
     *
     * @return this media type constraint
     */
    StoreConstraint andBeingMultiLingual();

    /**
     * Restricts selection on mono lingual elements.
     *
     * @return this media type constraint
     */
    StoreConstraint andBeingMonoLingual();

}
