/*
 * User-side common store constraint, the type that SelectFactory.users accepts.
 */
package de.galbevo.firstspirit.search.query.constraint;

public interface UserConstraint extends CommonStoreConstraint {
}
