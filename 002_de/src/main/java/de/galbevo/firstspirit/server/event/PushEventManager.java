package de.galbevo.firstspirit.server.event;

import de.galbevo.common.NotAuthorized;
import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.server.io.CallContext;

/**
 * using streaming if possible
 *
 */
@PublicManager
public interface PushEventManager extends EventManager {

	/**
	 * Adds an event listener to the chain of listeners. By that it's possible to react
	 * on special changes on the server side. Make sure not to use a listener with a weak reference,
	 * because only the manager has a reference on the listener and this method normally
	 * adds anonymous listeners. Once the listener is unreachable again, it should be
	 * removed from the listener chain with {@link #removePushEventListener(long)}.
	 *
	 * @param <T> the type of events that will be filtered by the event filter
	 * @param filter the criterion to decide which events should be received by the listener, or null
	 * @param listener the listener that shall be invoked if an event occurs
	 * @return a handle for listener removal
	 */
	@NotAuthorized
	<T extends Event> long addPushEventListener(EventFilter<T> filter, PushEventListener<T> listener);

	/**
	 * Removes the listener thats handle was returned by a previous call of the method
	 * {@link #addPushEventListener(EventFilter, PushEventListener)} from the
	 * listener chain.
	 *
	 * @param handle the the listener handle as returned by {@link #addPushEventListener(EventFilter, PushEventListener)}
	 * @return a flag telling whether the event handle was valid or has been discarded already
	 */
	@NotAuthorized
	boolean removePushEventListener(long handle);

	/**
	 * @return gets the number of push event listeners
	 */
	int getPushListenerCount();

	// package synchronization
	void sync(CallContext callContext);

}
