/*
 * Backs a dynamic proxy that implements a client listener interface plus RemoteConnectionProxy,
 * turning each listener call into a push message written to the client over the request handler
 * for one channel. Calls declared on Object or RemoteConnectionProxy are answered by this handler
 * itself; other calls fail with IOError once closed or when the connection is not open. The
 * request handler can be swapped through updateRequestHandler and, like the proxy and closed flag,
 * is volatile. Equality and hash cover connection id, channel id and listener class, and equals
 * unwraps a proxy to its handler, so a proxy equals its own handler.
 */
package de.galbevo.firstspirit.server.push;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.client.push.PushMessageListener;
import de.galbevo.firstspirit.client.push.RemoteConnectionProxy;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.ConnectionInfo;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.ClientRequestHandler;

import java.io.Closeable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;

/**
 * ServerSideHandler for push messages coming from an actor on the server side to the client.<br>
 * One handler instance equals a push message channel id and listener class combination.
 *<p><b>NOTE:</b> either {@link #close()} has to be called or
 * {@link #updateRequestHandler(ClientRequestHandler)} has to be called to update the request
 * handler!</p>
 */
public class ServerPushMessageHandler implements InvocationHandler, ManagerProvider, RemoteConnectionProxy, Closeable {

	/**
	 * Class used as the logging key for trace output.
	 */
	private final static Class<?> LOGGER = ServerPushMessageHandler.class;

	private final long _channelId;
	private final Class<? extends PushMessageListener> _listenerClass;
	private final ManagerHost _managerHost;
	/**
	 * Taken from the first request handler and kept after updateRequestHandler; used to define the
	 * proxy class.
	 */
	private final ClassLoader _classLoader;
	private final String _listenerInfo;
	/**
	 * Volatile because updateRequestHandler may replace it while push calls read it.
	 */
	private volatile ClientRequestHandler _requestHandler;
	/**
	 * Created lazily by getListenerProxy and cleared by close.
	 */
	private volatile PushMessageListener _listenerProxy;
	private volatile boolean _closed;

	ServerPushMessageHandler(final long channelId, final Class<? extends PushMessageListener> listenerClass, final ManagerHost host, final ClientRequestHandler requestHandler, final String listenerInfo) {
		this._channelId = channelId;
		this._listenerClass = listenerClass;
		this._managerHost = host;
		this._classLoader = requestHandler.getClassLoader();
		this._requestHandler = requestHandler;
		this._closed = false;
		this._listenerInfo = listenerInfo;
		if (Logging.isTraceEnabled(LOGGER)) {
			Logging.logTrace("Creating " + this + '\n' + listenerInfo, LOGGER);
		}
	}

	@Override
	public long getSessionId() {
		// Session id of this channel's connection, or -1 when the request handler has no
		// connection info for it.
		final ConnectionInfo connectionInfo = this._requestHandler.getConnectionInfo(this._channelId);
		if (connectionInfo != null) {
			return connectionInfo.getFsSessionId();
		} else {
			return -1;
		}
	}

	public void updateRequestHandler(final ClientRequestHandler requestHandler) {
		// Replaces the connection used for writing; since hashCode and equals use the connection
		// id, the hash can change, so a handler held in a hash-based collection may no longer be
		// found there.
		this._requestHandler = requestHandler;
	}

	@Override
	public Object getManager(final String qualifiedName) throws ManagerNotFoundException {
		return _managerHost.getManager(qualifiedName);
	}

	@Override
	public <M> M getManager(final Class<M> managerInterface) throws ManagerNotFoundException {
		return _managerHost.getManager(managerInterface);
	}

	PushMessageListener getListenerProxy() {
		// Lazy creation without a lock; concurrent first calls may each build a proxy and the last
		// assignment stays.
		if (this._listenerProxy == null) {
			// After close the field is null and closed is true, so every later call throws IOError
			// instead of building a new proxy.
			if (this._closed) {
				throw new IOError("Unable to create listener proxy, handler closed! - " + this);
			}
			// The proxy implements both the listener class and RemoteConnectionProxy, so a caller
			// can cast the listener to query connection state.
			this._listenerProxy = (PushMessageListener) Proxy.newProxyInstance(this._classLoader,
					new Class[] { this._listenerClass, RemoteConnectionProxy.class }, this);
		}
		// If close clears the field after the check above, this throws NullPointerException rather
		// than returning null.
		return Objects.requireNonNull(this._listenerProxy);
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws InvocationTargetException, IllegalAccessException {
		final Class<?> declaringClass = method.getDeclaringClass();
		// toString, equals, hashCode and the connection queries run on this handler directly, even
		// after close, and send nothing.
		if (Object.class.equals(declaringClass) || RemoteConnectionProxy.class.equals(declaringClass)) {
			return method.invoke(this, args);
		}
		if (this._closed) {
			throw new IOError("Unable to send push message to client, handler closed!");
		}
		// Checked on every call; a closed connection fails the call immediately without retry.
		if (!this._requestHandler.isOpen()) {
			throw new IOError("Unable to send push message to client, connection closed!");
		}
		// The request handler's result is returned to the proxy caller as the listener method's
		// result.
		return this._requestHandler.writePushMessage(this._channelId, method, args);
	}

	@Override
	public boolean isClosed() {
		return this._closed;
	}

	@Override
	public void close() {
		if (Logging.isTraceEnabled(LOGGER)) {
			Logging.logTrace("Closing " + this, LOGGER);
		}
		// Closed is set before the proxy is cleared, so getListenerProxy cannot rebuild one
		// afterwards.
		this._closed = true;
		this._listenerProxy = null;
	}

	@Override
	public boolean isConnected() {
		return this._requestHandler.isOpen();
	}

	@Override
	public long getChannelId() {
		return this._channelId;
	}

	@Override
	public ConnectionInfo getConnectionInfo() {
		return this._requestHandler.getConnectionInfo(this._channelId);
	}

	@Override
	public String getSocketInfo() {
		return this._requestHandler.getSocketInfo(this._channelId);
	}

	@Override
	public int hashCode() {
		int result = 17;
		// Depends on the current request handler's connection id, so it follows
		// updateRequestHandler.
		result = HashCodeBuilder.hash(result, this._requestHandler.getConnectionId());
		result = HashCodeBuilder.hash(result, this._channelId);
		result = HashCodeBuilder.hash(result, this._listenerClass);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj != null && Proxy.isProxyClass(obj.getClass())) {
			obj = Proxy.getInvocationHandler(obj);
		}
		if (obj instanceof ServerPushMessageHandler) {
			final ServerPushMessageHandler other = (ServerPushMessageHandler) obj;
			return other._requestHandler.getConnectionId().equals(this._requestHandler.getConnectionId())
					&& other._channelId == this._channelId && other._listenerClass.equals(this._listenerClass);
		}
		return false;
	}

	@Override
	public String toString() {
		// Includes socket info read from the current request handler, so toString queries the
		// connection.
		return getClass().getSimpleName() + "[channelId=" + this._channelId +
				", listenerClass=" + this._listenerClass +
				", listenerInfo=" + this._listenerInfo +
				", socket=" + getSocketInfo() +
				"]@" + Integer.toHexString(System.identityHashCode(this));
	}
}
