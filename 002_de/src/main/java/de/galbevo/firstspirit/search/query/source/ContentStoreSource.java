/*
 * An element source whose constraints are content store constraints; it adds no members.
 */
package de.galbevo.firstspirit.search.query.source;

import de.galbevo.firstspirit.search.query.constraint.ContentStoreConstraint;

public interface ContentStoreSource extends ElementSource<ContentStoreConstraint> {
    // just support interface
}
