/*
 * Wraps an EventListener so it can be registered as a push listener: each delivered event is
 * passed to the delegate under a fair lock, so deliveries reach it one at a time, and any
 * Throwable the delegate throws is logged instead of propagated. An optional referent is held
 * weakly so an owner can detect, through isCollected, that it has been garbage collected. Equality
 * and hash follow the delegate, so an adapter matches both another adapter and the bare listener
 * it wraps.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.common.base.Logging;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * push event wrapper
 *
 */
public class PushEventAdapter<T extends Event> implements PushEventListener<T> {
	private static final Class<?> LOGGER = PushEventAdapter.class;

	private final EventListener<T> _delegate;
	private final WeakReference<Object> _referent;
	private final ReentrantLock _onEventLock;

	/**
	 * @param delegate the delegate listener
	 */
	PushEventAdapter(final EventListener<T> delegate) {
		this(delegate, null);
	}

	/**
	 * @param delegate the delegate listener
	 * @param referent an optional weak reference
	 */
	PushEventAdapter(final EventListener<T> delegate, final Object referent) {
		this._delegate = delegate;
		// Fair mode hands the lock to waiting threads in arrival order.
		this._onEventLock = new ReentrantLock(true);
		if (referent != null) {
			_referent = new WeakReference<>(referent);
		} else {
			_referent = null;
		}
		if (Logging.isTraceEnabled(LOGGER)) {
			Logging.logTrace("Creating " + this, LOGGER);
		}
	}

	/**
	 * @return the delegate listener
	 */
	public EventListener<T> getDelegate() {
		return _delegate;
	}

	@Override
	public void onEvent(final T event) {
		if (Logging.isTraceEnabled(LOGGER)) {
			Logging.logTrace("Event received '" + this + "' - " + event, LOGGER);
		}
		_onEventLock.lock();
		try {
			_delegate.onEvent(event);
		} catch (final Throwable e) {
			Logging.logError("Failure in event listener " + _delegate + " / " + event + " - " + e, e, LOGGER);
		} finally {
			_onEventLock.unlock();
		}
	}

	/**
	 * @return <tt>true</tt> when a referent is available and already collected
	 */
	public boolean isCollected() {
		// Always false when no referent was given, so such adapters are never reported as
		// collected.
		return _referent != null && _referent.get() == null;
	}

	/**
	 * @return <tt>true</tt> when the event listener is currently calling <code>onEvent</code>
	 */
	public boolean isOnEvent() {
		// Also true while threads queue for the lock, so a caller waiting for quiet sees pending
		// deliveries, not just the one running.
		return _onEventLock.isLocked() || _onEventLock.getQueueLength() > 0;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		final EventListener<?> listener;
		if (obj instanceof PushEventAdapter) {
			listener = ((PushEventAdapter<?>) obj)._delegate;
		} else if (obj instanceof EventListener) {
			listener = (EventListener<?>) obj;
		} else {
			listener = null;
		}
		return _delegate.equals(listener);
	}

	@Override
	public int hashCode() {
		return _delegate.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[delegate=" + _delegate + ",referent="
			+ (_referent != null ? _referent.get() : "null") + "]"
			+ "@" + Integer.toHexString(System.identityHashCode(this));
	}
}
