package de.galbevo.firstspirit.search.query.constraint;

import java.io.Serializable;

/**
 * Constraints for GlobalStore element queries.
 * 
 */
public interface GlobalStoreConstraint extends Serializable {
}
