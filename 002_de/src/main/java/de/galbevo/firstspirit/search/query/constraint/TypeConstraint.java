package de.galbevo.firstspirit.search.query.constraint;

import java.io.Serializable;

/**
 * Type constraint.
 *
 */
public interface TypeConstraint extends Serializable {
}
