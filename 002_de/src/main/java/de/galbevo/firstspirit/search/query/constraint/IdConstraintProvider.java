package de.galbevo.firstspirit.search.query.constraint;

/**
 * Provides access to method returning a constraint.
 * <p>
 * <b>Warning:</b> This interface is not intended to be implemented by clients. Use related FirstSpirit factories to get instances.
 */
public interface IdConstraintProvider {

    /**
     * Adds another id to search for
     *
     * @param id another id to search for
     * @return this id constraint provider
     */
    public IdConstraintProvider and(Long id);

    /**
     * Returns a constraints, which search for the ids only.
     *
     * @return a constraint for the ids
     */
    CommonStoreConstraint exact();

    /**
     * Returns a constraints, which search for the ids and all its ancestors plus the root elements. All children of the ids will be included as well.
     * 
     * @return a recursive constraint
     */
    CommonStoreConstraint recursive();
}
