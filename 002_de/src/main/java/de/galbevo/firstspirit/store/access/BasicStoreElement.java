/*
 * Store element that is not an addressable node itself but hangs under a parent element. A missing
 * parent marks it as deleted. Access checks and the privileged identity are passed up the parent
 * chain, and a new parent id is looked up in the store.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;

import java.util.Map;

public abstract class BasicStoreElement extends AbstractStoreElement {
  private AbstractStoreElement _parent;

  protected BasicStoreElement(final Store store, final StoreElement parent, final Map<String, String> attributes) {
    super(store, attributes);
    _parent = (AbstractStoreElement) parent;
  }

  /**
   * @deprecated Use the constructor without tag name instead.
   */
  @Deprecated
  protected BasicStoreElement(final Store store, final StoreElement parent, final String tagName, final Map<String, String> attributes) {
    this(store, parent, attributes);
  }

  @Override
  void setParentId(final Long parentId) {
    if (parentId == null) {
      _parent = null;
    } else {
      // The store is asked only when there is no parent yet or the id differs, so setting the same
      // id keeps the current parent object.
      if (_parent == null || ((IDProvider) _parent).getId() != parentId) {
        _parent = getStore().getStoreElement(parentId);
      }
    }
  }

  @Override
  public boolean isDeleted() {
    return _parent == null;
  }

  @Override
  Long getParentId() {
    // Only a DefaultStoreElement parent yields an id; any other parent type reports null.
    return _parent instanceof DefaultStoreElement ? ((DefaultStoreElement) _parent).getLongID() : null;
  }

  @Override
  protected void clearParent() {
    _parent = null;
  }

  @Override
  void _setParent(final AbstractStoreElement parent) {
    _parent = parent;
  }

  @Override
  public AbstractStoreElement getParent() {
    return _parent;
  }

  @Override
  public void checkAccess(final int action) throws SecurityException {
    final AbstractStoreElement parent = _parent;
    if (parent != null) {
      parent.checkAccess(action);
    }
  }

  @Override
  protected long getPrivilegedIdent() {
    // delegate up the parent chain; without a parent the hash code is used
    return _parent != null ? _parent.getPrivilegedIdent() : hashCode();
  }
}
