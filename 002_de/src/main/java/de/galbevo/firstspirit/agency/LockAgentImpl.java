/*
 * Collects the locked elements of every store type the broker's StoreAgent offers, reading each
 * store's own lock listing. The result is a new list in the order of Store.Type.values(), and it
 * is empty when no StoreAgent is available.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.DatasetLockManager;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.pagestore.PageChildElement;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link LockAgent} implementation.
 */
class LockAgentImpl implements LockAgent {

  private final SpecialistsBroker _broker;

  /**
   * Creates a new lockAgent instance.
   * @param broker a {@link SpecialistsBroker}
   */
  LockAgentImpl(final SpecialistsBroker broker) {
    _broker = broker;
  }

  /**
   * Returns all locked resources
   *
   * @return all locked resources
   */
  @Override
  public List<IDProvider> getLockedElements() {
    final StoreAgent storeAgent = _broker.requestSpecialist(StoreAgent.TYPE);
    final List<IDProvider> result = new ArrayList<>();
    if (storeAgent != null) {
      for (final Store.Type type : Store.Type.values()) {
        // Stores that are neither dataset lock managers nor default store roots add nothing.
        final Store store = storeAgent.getStore(type, false);
        if (store instanceof DatasetLockManager) {
          result.addAll(((DatasetLockManager) store).getLockedDatasets());
        }
        // ALL the rest:
        else if (store instanceof DefaultStoreRoot) {
          for (final IDProvider idProvider : ((DefaultStoreRoot) store).getLockedElements()) {
            // Null entries and page child elements are skipped here, while the lists from dataset
            // lock managers are added without this filtering.
            if (idProvider != null && !(idProvider instanceof PageChildElement)) {
              result.add(idProvider);
            }
          }
        }
      }
    }
    return result;
  }
}
