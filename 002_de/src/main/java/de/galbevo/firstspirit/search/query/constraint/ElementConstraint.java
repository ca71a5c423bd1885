/*
 * Serializable root type for element constraints that adds no methods.
 */
package de.galbevo.firstspirit.search.query.constraint;

import java.io.Serializable;

public interface ElementConstraint extends Serializable {
}
