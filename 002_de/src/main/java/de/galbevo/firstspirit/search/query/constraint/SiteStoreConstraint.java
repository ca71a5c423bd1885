/*
 * Serializable marker for the constraints that FromFactory.siteStore accepts.
 */
package de.galbevo.firstspirit.search.query.constraint;

import java.io.Serializable;

public interface SiteStoreConstraint extends Serializable {
}
