/*
 * Client-side EventManager that forwards event work to a remote PushEventManager. init must run
 * first: it builds a dynamic proxy that sends PushEventManager calls through a RemoteManagerCaller
 * named "EventManager" and fetches the PushMessageManager; until then the private getters throw
 * IllegalStateException. Each added listener is wrapped in a PushEventAdapter, registered
 * remotely, and its returned handle kept in a concurrent map keyed by the adapter; removal drops
 * the map entry, releases the handle remotely and unregisters the adapter from the push message
 * manager.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.PushMessageManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * poll/callback implementation
 *
 */
public class PushEventManagerProxy implements EventManager, ManagerCallHandler, Closeable {
	private static final Class<?> LOGGER = PushEventManagerProxy.class;

	/**
	 * Keys compare by delegate listener, so one listener can hold at most one entry regardless of
	 * its filter.
	 */
	private final Map<PushEventAdapter<?>, Long> _listeners;
	private PushEventManager _pushEventManager;
	private PushMessageManager _pushMessageManager;

	/**
	 * Creates a new proxy instance.
	 */
	public PushEventManagerProxy() {
		this._listeners = new ConcurrentHashMap<>();
	}

	@Override
	public Object init(final ManagerProvider managerProvider, final ManagerCaller mgrCaller) {
		final ExtendedClientHandler delegate = new ExtendedClientHandler();
		delegate.init(managerProvider, mgrCaller);
		final RemoteManagerCaller rmc = new RemoteManagerCaller(mgrCaller, "EventManager", delegate);
		_pushEventManager = (PushEventManager) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {PushEventManager.class}, rmc);
		_pushMessageManager = managerProvider.getManager(PushMessageManager.class);
		return this;
	}

	@Override
	public Object callManager(final String mgr, final Method mthd, final Object[] argvs, final ClassLoader cl, final CallContext callContext) throws Throwable {
		throw new UnsupportedOperationException("callManager");
	}

	@Override
	public void fireEvent(final Event event) {
		getPushEventManager().fireEvent(event);
	}

	@Override
	public <T extends Event> void addEventListener(final EventFilter<T> filter, final EventListener<T> listener) {
		this.addPushEventListener(filter, new PushEventAdapter<>(listener));
	}

	@Override
	public <T extends Event> void addCollectableEventListener(final EventFilter<T> filter, final EventListener<T> listener, final Object object) {
		this.addPushEventListener(filter, new PushEventAdapter<>(listener, object));
	}

	@Override
	public void removeEventListener(final EventListener<?> listener) {
		// Matches through PushEventAdapter.equals, which compares delegates, so passing the
		// original listener finds its adapter; the concurrent map allows removing entries during
		// this iteration.
		_listeners.entrySet().stream().filter(es -> es.getKey().equals(listener)).forEach(
			es -> this.removePushEventListener(es.getKey(), es.getValue()));
	}

	@Override
	public void sync() {
		getPushEventManager().sync(null);
		// After the remote sync, polls every 50 ms until no adapter is running or waiting to run
		// onEvent; a delegate that never returns keeps this loop going.
		final long getNanoTime = TimeUnit.MILLISECONDS.toNanos(50);
		while (_listeners.keySet().stream().anyMatch(PushEventAdapter::isOnEvent)) {
			LockSupport.parkNanos(getNanoTime);
		}
	}

	@Override
	public void close() throws IOException {
		// The map's adapter and handle pairs fit the parameters of removePushEventListener
		// directly.
		_listeners.forEach(this::removePushEventListener);
	}

	private PushEventManager getPushEventManager() {
		if (_pushEventManager == null) {
			throw new IllegalStateException("Not initialized!");
		}
		return _pushEventManager;
	}

	private PushMessageManager getPushMessageManager() {
		if (_pushMessageManager == null) {
			throw new IllegalStateException("Not initialized!");
		}
		return _pushMessageManager;
	}

	/** removes listeners whose referent has been garbage collected */
	void cleanUpListeners() {
		_listeners.entrySet().stream().filter(es -> es.getKey().isCollected()).forEach(
			es -> this.removePushEventListener(es.getKey(), es.getValue()));
	}

	int getPushListenerCount() {
		return _listeners.size();
	}

	private <T extends Event> void addPushEventListener(final EventFilter<T> filter, final PushEventAdapter<T> adapter) {
		// Drops adapters whose weak referent was collected before checking for duplicates.
		cleanUpListeners();
		// Example: adding listener L twice, even with different filters, throws here on the second
		// call before any remote registration.
		if (_listeners.containsKey(adapter)) {
			throw new IllegalStateException("Event listener '"
				+ adapter.getDelegate() + "' already added (filter='" + filter + '\'');
		}

		// The entry is stored only after the remote call returns, so a failing registration leaves
		// no local entry.
		final long handle = getPushEventManager().addPushEventListener(filter, adapter);
		_listeners.put(adapter, handle);

		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("Added event listener '" + adapter + "', filter='" + filter
				+ "', handle=" + handle, LOGGER);
		}
	}

	private void removePushEventListener(final PushEventAdapter<?> adapter, final long handle) {
		_listeners.remove(adapter);

		// False when the server no longer knew the handle; the local entry is already gone either
		// way.
		final boolean removed = getPushEventManager().removePushEventListener(handle);
		getPushMessageManager().unregister(adapter);

		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("Removed event listener '" + adapter + "', handle=" + handle + ", removed=" + removed, LOGGER);
		}
	}
}
