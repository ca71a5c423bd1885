/*
 * An element source limited to site store constraints; it declares no members of its own.
 */
package de.galbevo.firstspirit.search.query.source;

import de.galbevo.firstspirit.search.query.constraint.SiteStoreConstraint;

public interface SiteStoreSource extends ElementSource<SiteStoreConstraint> {
    // just support interface
}
