/*
 * An element source limited to page store constraints; it declares no members of its own.
 */
package de.galbevo.firstspirit.search.query.source;

import de.galbevo.firstspirit.search.query.constraint.PageStoreConstraint;

public interface PageStoreSource extends ElementSource<PageStoreConstraint> {
    // just support interface
}
