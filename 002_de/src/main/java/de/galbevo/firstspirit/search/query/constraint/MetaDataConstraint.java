package de.galbevo.firstspirit.search.query.constraint;

/**
 * Provides meta data property selection.
 * <p>
 * <b>Warning:</b> This interface is not intended to be implemented by clients. Use related FirstSpirit factories to get instances.
 */
public interface MetaDataConstraint extends DataConstraint {

    /**
     * Restricts the meta data property selection to elements which directly have the properties.
     *
     * @return this meta data constraint.
     */
    MetaDataConstraint exact();

    /**
     * Restricts the meta data property selection to elements which are in the same store root and whose parents have the properties.
     *
     * @return this meta data constraint.
     */
    MetaDataConstraint recursive();
}
