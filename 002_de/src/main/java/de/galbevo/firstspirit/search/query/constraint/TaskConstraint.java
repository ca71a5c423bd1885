/*
 * Marker type for the constraints that SelectFactory.tasks accepts.
 */
package de.galbevo.firstspirit.search.query.constraint;

public interface TaskConstraint {
}
