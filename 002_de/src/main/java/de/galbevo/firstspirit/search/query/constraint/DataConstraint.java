package de.galbevo.firstspirit.search.query.constraint;

/**
 * Contraint on data and meta data
 * 
 * <p>
 * <b>Warning:</b> This interface is not intended to be implemented by clients. Use related FirstSpirit factories to get instances.
 */
public interface DataConstraint extends CommonStoreConstraint {
}
