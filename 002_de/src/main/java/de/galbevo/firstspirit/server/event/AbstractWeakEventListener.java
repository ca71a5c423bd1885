package de.galbevo.firstspirit.server.event;

import de.galbevo.common.Collectable;

import java.lang.ref.WeakReference;

/**
 * Abstract base class for weak event listeners. All listeners that are added using a {@link WeakReference} must extend this class.
 *
 * @param <R>  the referenced type
 * @param <E>  the event type handled by listener
 * 
 */
public abstract class AbstractWeakEventListener<R, E extends Event> extends WeakReference<R> implements EventListener<E>, Collectable {
  /**
   * Creates a weak event listener.
   *
   * @param referent the referenced object
   */
  public AbstractWeakEventListener(final R referent) {
    super(referent);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void onEvent(final E event) {
    // The referent is read into a local once, so it cannot be collected between the null check and
    // the call.
    final R referent = get();
    if (referent != null) {
      onEvent(referent, event);
    }
  }

  /**
   * Implements the concrete event handling for the listener. This method is called if the referenced object is still alive.
   *
   * @param referent the referenced object
   * @param event the event
   */
  protected abstract void onEvent(final R referent, final E event);

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isCollected() {
    // Once the referent is collected, events are silently dropped and this reports true, so owners
    // can prune the listener.
    return (get() == null);
  }
}
