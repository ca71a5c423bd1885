/*
 * Immutable bundle of the user service, element cache, store type and release flag that the store
 * builder and handlers share while parsing one store. The project is not held here but is read
 * from the user service on each call.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Store;

public final class AccessStoreContext {
  private final StoreElementCache _elementCache;
  private final UserService _userService;
  private final Store.Type _storeType;
  private final boolean _release;

  /**
   * Takes the user service, type and release flag from the given store, but the element cache from
   * the caller.
   */
  public AccessStoreContext(final StoreElementCache elementCache, final Store store) {
    this(store.getUserService(), elementCache, store.getType(), store.isRelease());
  }

  /**
   * Takes every value, including the element cache, from an existing store root.
   */
  public AccessStoreContext(final DefaultStoreRoot store) {
    this(store.getUserService(), store.getElementCache(), store.getType(), store.isRelease());
  }

  public AccessStoreContext(final UserService userService,
                            final StoreElementCache elementCache,
                            final Store.Type storeType,
                            final boolean release) {
    _userService = userService;
    _storeType = storeType;
    _elementCache = elementCache;
    _release = release;
  }

  public Project getProject() {
    return _userService.getProject();
  }

  public UserService getUserService() { return _userService; }

  public Store.Type getStoreType() {
    return _storeType;
  }

  public StoreElementCache getElementCache() {
    return _elementCache;
  }

  public boolean isRelease() {
    return _release;
  }
}
