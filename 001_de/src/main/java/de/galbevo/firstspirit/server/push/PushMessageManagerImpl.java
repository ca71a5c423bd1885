/*
 * Server-side manager for push messages: register builds a ServerPushMessageHandler for a channel
 * of the calling connection, unregister detaches it, and hasOpenPushMessages asks the caller's
 * request handler for pending messages. Handlers are attached to the ServerCallContext under their
 * channel id and also recorded in a handler cache, which stopManager clears. Only the overloads
 * taking a CallContext do work; the listener-only register and unregister throw
 * UnsupportedOperationException.
 */
package de.galbevo.firstspirit.server.push;

import de.galbevo.common.NotAuthorized;
import de.galbevo.common.util.WeakKeyCache;
import de.galbevo.firstspirit.client.push.PushMessageListener;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.PushManagerProxy;
import de.galbevo.firstspirit.manager.PushMessageManager;
import de.galbevo.firstspirit.manager.ServerPushMessageManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.server.io.handler.ServerCallContext;

/**
 * Manager implementation for Push Messages.<br>
 * Responsible for creating PushMessageHandlers and related management calls.
 */
public class PushMessageManagerImpl extends AbstractManager implements ServerPushMessageManager {

	/**
	 * Records each handler created by register, with Boolean.TRUE as the value; emptied in
	 * stopManager.
	 */
	private final WeakKeyCache<ServerPushMessageHandler, Boolean> _handlerInstances = new WeakKeyCache<>();

	@Override
	public void stopManager() {
		// Cleared before the base class stops the manager.
		this._handlerInstances.clear();
		super.stopManager();
	}

	@Override
	public Class<? extends ManagerCallHandler> getClientHandler() {
		return PushManagerProxy.class;
	}

	@Override
	protected ManagerCallHandler _getServerHandler() {
		return new DefaultServerHandler(getHost(), this);
	}

	@Override
	public String getName() {
		return "PushMessageManager";
	}

	@Override
	public Class<?> getManagerInterface() {
		return PushMessageManager.class;
	}

	public long register(final PushMessageListener listener) {
		throw new UnsupportedOperationException("register");
	}

	public void unregister(final PushMessageListener listener) {
		throw new UnsupportedOperationException("unregister");
	}

	public boolean hasOpenPushMessages(CallContext callContext) {
		if (callContext == null) {
			// A null context is reported as IllegalStateException instead of failing at the cast
			// below.
			throw new IllegalStateException("Call context null!");
		}
		final ServerCallContext serverContext = (ServerCallContext) callContext;
		// True only when the caller's request handler reports at least one open push message; a
		// count of 0 gives false.
		return serverContext.getRequestHandler().getOpenPushMessageCount() > 0;
	}

	@NotAuthorized
	public void register(final long channelId, @SuppressWarnings("TypeMayBeWeakened") final Class<? extends PushMessageListener> listenerClass, final String listenerInfo, final CallContext callContext) {
		if (callContext == null) {
			throw new IllegalStateException("Call context null!");
		}
		final ServerCallContext serverContext = (ServerCallContext) callContext;
		// The request handler comes from the caller's context, so the new handler writes to and
		// takes its class loader from that connection.
		final ServerPushMessageHandler handlerInstance = new ServerPushMessageHandler(channelId, listenerClass, getHost(), serverContext.getRequestHandler(), listenerInfo);

		// The channel is opened before the handler is attached under the same channel id.
		serverContext.openChannel(serverContext.getMessageIds().channel(), channelId);
		serverContext.setPushHandler(channelId, handlerInstance);
		this._handlerInstances.set(handlerInstance, Boolean.TRUE);
	}

	@NotAuthorized
	public void unregister(final long channelId, final CallContext callContext) {
		if (callContext == null) {
			throw new IllegalStateException("Call context null!");
		}
		final ServerCallContext serverContext = (ServerCallContext) callContext;

		// Detaches the handler by setting null for the channel, then closes the channel.
		serverContext.setPushHandler(channelId, null);
		serverContext.closeChannel(channelId);
	}

	@Override
	public PushMessageListener getListenerProxy(final long channelId, final CallContext callContext) {
		// Returns null when there is no context or no handler for the channel, rather than
		// throwing as the other methods do.
		if (callContext != null) {
			final ServerCallContext serverContext = (ServerCallContext) callContext;
			final ServerPushMessageHandler handler = serverContext.getPushHandler(channelId);
			if (handler != null) {
				return handler.getListenerProxy();
			}
		}
		return null;
	}
}
