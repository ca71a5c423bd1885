package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.client.push.PushAsync;
import de.galbevo.firstspirit.client.push.PushMessageListener;

/**
 * add events async on the streaming channel
 *
 */
public interface PushEventListener<T extends Event> extends PushMessageListener, EventListener<T> {
	/**
	 * Marked async so events are pushed over the streaming channel without blocking the sender.
	 */
	@Override
	@PushAsync
	void onEvent(T event);
}
