package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreListener;

import java.lang.ref.WeakReference;

/**
 * Wraps a StoreListener in a weak reference.
 * If the weakly referenced listener is removed by the garbage collector, the whole wrapper deregisters itself
 * as a listener from the store again, so there isn't a zombie listener in the store any more.
 */
public final class WeakStoreListenerWrapper implements StoreListener {

  private final WeakReference<StoreListener> _delegateReference;
  private final int _hashCode;

  /**
   * Creates a new weak wrapper around the given delegate StoreListener instance.
   *
   * @param delegate the delegate listener instance that should be weakly referenced
   */
  public WeakStoreListenerWrapper(final StoreListener delegate) {
    _delegateReference = new WeakReference<StoreListener>(delegate);
    // Identity hash is taken while the delegate is still reachable, so equals and hashCode keep
    // working after it is collected. Two wrappers around the same listener are equal, which lets
    // removeStoreListener with a fresh wrapper find the registered one. Different listeners with
    // colliding identity hashes also compare equal.
    _hashCode = 23 + 31 * System.identityHashCode(delegate); // store the hashcode of the delegate, because we need it in equals and hashCode
  }

  @Override
  public void structureChanged(final StoreElement storeElement) {
    final StoreListener listener = _delegateReference.get();
    if (listener != null) {
      listener.structureChanged(storeElement);
    } else {
      // Once the listener is collected, the next event unregisters this wrapper from the element's
      // store; until an event arrives the wrapper stays registered.
      storeElement.getStore().removeStoreListener(this);
    }
  }

  @Override
  public void elementMoved(final StoreElement storeElement, final StoreElement oldParent) {
    final StoreListener listener = _delegateReference.get();
    if (listener != null) {
      listener.elementMoved(storeElement, oldParent);
    } else {
      // The old parent's store is used for deregistration, assuming the move stays within one
      // store.
      oldParent.getStore().removeStoreListener(this);
    }
  }

  @Override
  public void elementChanged(final StoreElement storeElement) {
    final StoreListener listener = _delegateReference.get();
    if (listener != null) {
      listener.elementChanged(storeElement);
    } else {
      storeElement.getStore().removeStoreListener(this);
    }
  }

  @Override
  public void addedToScope(final StoreElement storeElement) {
    final StoreListener listener = _delegateReference.get();
    if (listener != null) {
      listener.addedToScope(storeElement);
    } else {
      storeElement.getStore().removeStoreListener(this);
    }
  }

  @Override
  public void removedFromScope(final StoreElement storeElement, final StoreElement parent) {
    final StoreListener listener = _delegateReference.get();
    if (listener != null) {
      listener.removedFromScope(storeElement, parent);
    } else {
      // The parent's store is used because the removed element may no longer point to it.
      parent.getStore().removeStoreListener(this);
    }
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof WeakStoreListenerWrapper) {
      // compare hashcodes, not the equalness of the delegates, because we don't hold a strong reference to the listener anymore.
      return _hashCode == ((WeakStoreListenerWrapper) obj)._hashCode;
    }
    return false;
  }

  @Override
	public int hashCode() {
    // return the stored hashcode of the delegate, because we don't hold a strong reference to the listener anymore.
    return _hashCode;
  }
}
