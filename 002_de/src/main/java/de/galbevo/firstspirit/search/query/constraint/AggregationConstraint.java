/*
 * Marker type for aggregation constraints, accepted wherever a common store constraint is.
 */
package de.galbevo.firstspirit.search.query.constraint;

public interface AggregationConstraint extends CommonStoreConstraint {
}
