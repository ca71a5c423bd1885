package de.galbevo.firstspirit.search.query.constraint;

import java.io.Serializable;

/**
 * Marker interface for dataset constraints.
 */
public interface DatasetConstraint extends Serializable {
}
