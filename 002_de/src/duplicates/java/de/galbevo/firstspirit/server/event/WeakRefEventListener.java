/*
 * Wraps a listener so that delivery depends on a separate, weakly held object. Once that object is
 * collected, onEvent drops events and isCollected returns true. Equality and hash code follow the
 * delegate alone, so this wrapper equals another wrapper or a bare listener with an equal
 * delegate.
 */
package de.galbevo.firstspirit.server.event;

import java.lang.ref.WeakReference;

/**
 * A EventListener that holds the reference as a weak reference object.
 */
public final class WeakRefEventListener<T extends Event> implements EventListener<T> {

  final WeakReference<Object> _ref;
  final EventListener<T> _delegate;

  public WeakRefEventListener(EventListener<T> delegate, Object ref) {
    _delegate = delegate;
    _ref = new WeakReference<>(ref);
  }

  @Override
  public void onEvent(T event) {
    // The referent is read once, so the null check and the delivery see the same state.
    Object ref = _ref.get();
    if(ref != null) {
      _delegate.onEvent(event);
    }
  }

  public boolean isCollected() {
    return _ref.get() == null;
  }

  @Override
  public boolean equals(Object obj) {
    EventListener<?> listener = null;
    if(obj instanceof WeakRefEventListener) {
      listener = ((WeakRefEventListener<?>) obj)._delegate;
    } else if (obj instanceof EventListener) {
      listener = (EventListener<?>) obj;
    }
    return _delegate.equals(listener);
  }

  @Override
  public int hashCode() {
    return _delegate.hashCode();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + '[' + (_ref.get() != null ? "active" : "gc-collected") + "/delegate=" + _delegate + ']';
  }
}
