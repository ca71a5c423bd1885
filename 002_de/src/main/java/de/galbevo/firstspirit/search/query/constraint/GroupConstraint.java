package de.galbevo.firstspirit.search.query.constraint;

/**
 * Group constraint for workflow tasks.
 * 
 * <p>
 * <b>Warning:</b> This interface is not intended to be implemented by clients. Use related FirstSpirit factories to get instances.
 */
public interface GroupConstraint extends CommonStoreConstraint {

}
