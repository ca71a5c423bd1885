package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * A folder or a page that can be designated as "start node" of a website.
 */
public interface StartNode extends IDProvider {

    /**
     * Returns if the element is a "start node" or not.
     *
     * @return <tt>true</tt> if the element is a "start node"
     */
    boolean isStartNode();

}
