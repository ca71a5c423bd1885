package de.galbevo.firstspirit.server.event;

import de.galbevo.common.Collectable;

import java.lang.ref.WeakReference;

/**
 * Weak event listener wrapper.
 * Used to not prevent listeners from beeing collected
 * when no strong reference holds them.
 */
public final class WeakRefEventListener<T extends Event>
  implements EventListener<T>, Collectable
{
  /* The weak reference, only used to query about beeing collected. */
  private final WeakReference<Object> _reference;

  /* The delegate; referred to strongly, as longs as the wrapper is referred to. */
  private final EventListener<T>      _delegate;

  /**
   * Constructs a new wrapper.
   * @param delegate the delegate
   * @param reference the reference
   */
  public WeakRefEventListener (final EventListener<T> delegate,
                               final Object                 reference)
  {
    _delegate = delegate;
    // Only the target is held weakly; the delegate stays strongly reachable for as long as this
    // wrapper is.
    _reference = new WeakReference<>(reference);
  }

  /**
   * Delegates the call, will not forward event, when
   * weak reference was collected.
   * {@inheritDoc}
   */
  @Override
  public void onEvent (final T event)
  {
    // only deliver event when reference is alive
    if (_reference.get() != null) {
      // Once the reference has been cleared, events are dropped without notice, although the
      // delegate is still held.
      _delegate.onEvent(event);
    }
  }

  /**
   * Returns whether weak reference was collected.
   */
  @Override
  public boolean isCollected ()
  {
    return _reference.get() == null;
  }

	/**
   * Returns true when delegate equals obj.
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj)
	{
		// Two wrappers compare by their delegates, and a wrapper also equals its bare delegate, so
		// a plain listener can find or remove its wrapper. The reverse comparison depends on the
		// delegate's own equals, so the relation may not be symmetric.
		if(obj instanceof WeakRefEventListener<?>) {
			return _delegate.equals(((WeakRefEventListener<?>) obj)._delegate);
		}

    return _delegate.equals(obj);
	}

	@Override
	public int hashCode()
  {
		// Hashes like the delegate, which keeps it consistent with equals against the bare
		// delegate.
		return _delegate.hashCode();
	}

  @Override
  public String toString ()
  {
    return getClass().getSimpleName() + '['
             + (_reference.get() != null ? "active" : "collected")
             + ", delegate=" + _delegate + "]@"
             + Integer.toHexString(System.identityHashCode(this));
  }
}
