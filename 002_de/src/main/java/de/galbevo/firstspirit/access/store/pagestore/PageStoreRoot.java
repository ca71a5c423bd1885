package de.galbevo.firstspirit.access.store.pagestore;

import de.galbevo.firstspirit.access.store.Store;

/**
 * The root element of the page store.
 */
public interface PageStoreRoot extends Store, PageFolder {
}
