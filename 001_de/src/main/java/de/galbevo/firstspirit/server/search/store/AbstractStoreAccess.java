package de.galbevo.firstspirit.server.search.store;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.search.SearchEnvironment;

/**
 * Abstract class giving access to the stores of the search context.
 *
 */
public abstract class AbstractStoreAccess {

  // fields:
  private final SearchEnvironment _environment;

  /**
   * Constructor.
   *
   * @param environment the search context
   */
  public AbstractStoreAccess(final SearchEnvironment environment) {
    this._environment = environment;
  }

  /**
   * Return a store.
   *
   * @param storeType the type
   * @return the store
   */
  protected final Store getAccessStore(final Store.Type storeType) {
    // The second argument is passed as false to every store lookup made through this class.
    return this._environment.getUserService().getStore(storeType, false);
  }

  protected final SearchEnvironment getEnvironment() {
    return _environment;
  }

}
