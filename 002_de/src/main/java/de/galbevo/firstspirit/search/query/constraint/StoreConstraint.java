/*
 * Joins all six store constraint interfaces, so an implementation fits any FromFactory store
 * method.
 */
package de.galbevo.firstspirit.search.query.constraint;

import java.io.Serializable;

public interface StoreConstraint extends MediaStoreConstraint, PageStoreConstraint, ContentStoreConstraint, SiteStoreConstraint, TemplateStoreConstraint, GlobalStoreConstraint, Serializable {
}
