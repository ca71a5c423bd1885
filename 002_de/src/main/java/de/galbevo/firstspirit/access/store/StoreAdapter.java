package de.galbevo.firstspirit.access.store;

/**
 * Provides an empty implementation of the {@link StoreListener} interface.
 *
 * @see StoreListener
 */
public class StoreAdapter implements StoreListener {
  /**
   * All callbacks are no-ops so subclasses override only the events they need.
   */
  @Override
  public void structureChanged(final StoreElement element) {
    // empty impl
  }

  @Override
  public void elementMoved(final StoreElement element, final StoreElement formerParent) {
    // empty impl
  }

  @Override
  public void elementChanged(final StoreElement element) {
    // empty impl
  }

  @Override
  public void addedToScope(final StoreElement element) {
    // empty impl
  }

  @Override
  public void removedFromScope(final StoreElement element, final StoreElement formerParent) {
    // empty impl
  }
}
