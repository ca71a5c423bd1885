package de.galbevo.firstspirit.server.event;

import de.galbevo.common.NotAuthorized;
import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.server.event.proxy.EventTuple;
import de.galbevo.firstspirit.server.event.proxy.EventTupleRequest;

import java.util.List;

/**
 * Distributes Event-Objects to all listeners which were interested in such events.
 *
 */
@PublicManager
public interface ServerEventManager extends EventManager {

	/**
	 * Adds an <tt>EventQueue</tt> to the chain of queues. By that it's possible to react
	 * on special changes on the server side. Once the queue isn't needed any more,
	 * it should be removed from the queue chain with {@link #removeEventQueue(int)}.
	 * @param <T> the type of events that will be filtered by the event filter
	 * @param filter the criterion to decide which events should be received by
	 *               the queue, or null
	 * @return a handle to the queue
	 */
	@NotAuthorized
	<T extends Event> int addEventQueue(EventFilter<T> filter);

	/**
	 * Removes the EventQueue thats handle was returned by a previous call of the method
	 * {@link #addEventQueue(EventFilter)} from the queue chain.
	 * @param handle the queue handle as returned by {@link #addEventQueue(EventFilter)}
	 */
	void removeEventQueue(int handle);

	/**
	 * Returns all <tt>Events</tt> received since the last call of that
	 * method on the specified <tt>EventQueue</tt>. If no events have occured yet
	 * or none of the occured events has passed the respective filter,
	 * the method will wait, until a filtered event occurs.
	 * @param handle the queue handle as returned by {@link #addEventQueue(EventFilter)}
	 * @return array of received events
	 */
	Event[] getNextEvents(int handle);

	/**
	 * Convenience version of the {@link #getNextEvents(int)} method. Returns all <tt>Array</tt>'s
	 * as returned by multiple individual calls of the {@link #getNextEvents(int)}
	 * method executed after each other.
	 * @param handles the multiple handles of <tt>EventQueue</tt>'s
	 * @return concated arrays received from multiple queues
	 */
	@NotAuthorized
	Event[][] getNextEvents(int... handles);

	/**
	 * Returns multiple <tt>EventTuples</tt> received since the last call
	 * of this method with the specified Filters.
	 * @param filters the list of event tuple requests
	 * @return multiple received event tuples
	 */
	@NotAuthorized
	List<EventTuple> pollEvents(List<EventTupleRequest> filters);

}
