/*
 * An element source limited to media store constraints; it declares no members of its own.
 */
package de.galbevo.firstspirit.search.query.source;

import de.galbevo.firstspirit.search.query.constraint.MediaStoreConstraint;

public interface MediaStoreSource extends ElementSource<MediaStoreConstraint> {
    // just support interface
}
