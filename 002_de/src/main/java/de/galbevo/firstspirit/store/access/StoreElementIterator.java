/*
 * Walks an element and all its descendants depth first. The walk starts from a one-element
 * iterator, and each visited node's children come from getChildIterator.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.DepthFirstIterator;

import java.util.Collections;
import java.util.Iterator;

final class StoreElementIterator extends DepthFirstIterator<AbstractStoreElement> {

    public StoreElementIterator(final AbstractStoreElement element) {
        super(Collections.singletonList(element).iterator());
    }

    @Override
    protected Iterator<AbstractStoreElement> getChildIterator(final AbstractStoreElement next) {
        // Returning null for leaves tells the walk there is nothing to descend into.
        if (next.getChildCount() == 0) {
            return null;
        }
        return next.childIterator();
    }

}
