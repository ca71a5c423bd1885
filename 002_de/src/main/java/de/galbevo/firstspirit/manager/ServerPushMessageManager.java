package de.galbevo.firstspirit.manager;

import de.galbevo.common.NotAuthorized;
import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.client.push.PushMessageListener;
import de.galbevo.firstspirit.server.io.CallContext;

@PublicManager
/**
 * Serverside interface of the PushMessageManager.
 *
 * @see de.galbevo.firstspirit.manager.PushMessageManager
 */
public interface ServerPushMessageManager extends PushMessageManager {
	/**
	 * This method should not be called directly
	 */
	@NotAuthorized
	void register( final long user, final Class<? extends PushMessageListener> theInterface, final String address, final CallContext context );

	/**
	 * This method should not be called directly
	 */
	@NotAuthorized
	void unregister( final long user, final CallContext context );

	/**
	 * Returns a listener proxy for the session; calls made on it are handled on the push
	 * connection registered for that session.
	 */
	PushMessageListener getListenerProxy( final long sessionId, final CallContext context );
}
