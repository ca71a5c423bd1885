/*
 * Common base for page-store elements. It passes store, parent and attributes up to
 * DefaultStoreElement and reports that every such element supports locking.
 */
package de.galbevo.firstspirit.store.access.pagestore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

/**
 * Base implementation for elements of the page store.
 */
public abstract class PageStoreElement extends DefaultStoreElement {

  PageStoreElement(final Store store, final DefaultStoreElement parent, final Map<String, String> attributes) {
    super(store, parent, attributes);
  }

  @Override
  public boolean isLockSupported() {
    return true;
  }
}
