/*
 * Accepts an element info only if its store type equals the given type, its parent path contains
 * the given parent id, and the optional extra filter, when not null, also accepts it.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.Store;

import java.io.Serializable;

/**
 * Filter for Store Type and Parent
 */
public final class StoreTypeAndParentFilter implements Filter<ElementInfo>, Serializable {

  private static final long serialVersionUID = -5832686976856986112L;

  private final Long _parentId;
  private final Store.Type _type;
  private final Filter<ElementInfo> _andFilter;

  StoreTypeAndParentFilter(Long parentId, Store.Type type, Filter<ElementInfo> andFilter) {
    _parentId = parentId;
    _type = type;
    _andFilter = andFilter;
  }

  public Long getParentId() {
    return _parentId;
  }

  @Override
  public boolean accept(final ElementInfo elementInfo) {
    // The parent check passes when the id is anywhere in the parent path. A null _type would throw
    // here.
    return _type.equals(elementInfo.getStoreType()) && elementInfo.getParentPath().contains(_parentId) && (_andFilter == null || _andFilter.accept(elementInfo));
  }
}
