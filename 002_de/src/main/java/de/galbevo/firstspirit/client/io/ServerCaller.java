/*
 * Sends requests and manager calls to a server over an FSMessageIO and turns the replies into
 * return values or thrown exceptions; subclasses supply connecting, disconnecting, reconnecting
 * and the message IO itself. Each manager call is reduced to a cached ManagerCallSignature, so the
 * first call can send the full signature and later ones the compact form with the call id the
 * server returned. Every request gets the caller's channel id and a fresh request id, and a
 * per-request listener hands back the matching response or error. Rejections and reconnects make
 * the call loop sleep and resend. connect() must run before any call, and close() resets the
 * shared connection state, listeners, caches and class loaders so that connect() can run again.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.SystemSettings;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.Proxy;
import de.galbevo.firstspirit.client.nio.ClosedIOException;
import de.galbevo.firstspirit.client.nio.FSMessageIO;
import de.galbevo.firstspirit.client.nio.FSMessageListener;
import de.galbevo.firstspirit.client.nio.ReconnectIOException;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.SyncError;
import de.galbevo.firstspirit.common.TimeoutError;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ClientPushMessageHandler;
import de.galbevo.firstspirit.io.ManagerCallSignature;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.nio.FSMessage;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.RemoteManagerProvider;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;
import de.galbevo.firstspirit.server.io.RejectClientCall;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.NotSerializableException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ServerCaller extends AbstractMessageCaller implements IoStatistic, Closeable {
	/**
	 * Used as the logging category for every log call in this class.
	 */
	private static final Class<?> LOGGER = ServerCaller.class;

	/**
	 * When set to TRUE for the current thread, handleException returns at once and the error
	 * handler is not told.
	 */
	private static final ThreadLocal<Boolean> IGNORE_ERROR_HANDLER = new ThreadLocal<>();

	private static final String MESSAGE_TYPE_FIELD_PREFIX = "MESSAGE_";

	/**
	 * Maps the byte value of each public FSProtocol field named MESSAGE_* to its lower-cased
	 * suffix. It is sorted so that lastKey() gives the highest type, which sizes _calls.
	 */
	private static final SortedMap<Byte, String> MESSAGE_TYPES;

	/**
	 * Ten seconds: testConnection accepts a successful call within this window without pinging the
	 * server.
	 */
	private static final int CONNECTED_TTL = 10 * 1000;

	/**
	 * 1 MiB (1024 * 1024 bytes); a request or response body larger than this is logged as a
	 * warning.
	 */
	private static final int LENGTH_WARN_TRIGGER_LIMIT = 1048576;

	/**
	 * Indexed directly by message type byte. Holds the timing statistics of raw server calls while
	 * capture mode is on. Every entry is null while it is off.
	 */
	private final ManagerCallSignature[] _calls;
	/**
	 * Maps each signature to itself, so equal signatures share one instance that keeps the
	 * server-assigned call id and the statistics across calls.
	 */
	private final ConcurrentMap<ManagerCallSignature, ManagerCallSignature> _callCache = new ConcurrentHashMap<>();
	/**
	 * Closed and emptied by close(); filled through registerCloseable.
	 */
	private final Collection<Closeable> _closeables;

	/**
	 * Source of request ids; see getNextRequestId for how it stays positive.
	 */
	private final AtomicLong _requestIdCounter;

	/**
	 * Backed by a WeakHashMap, so a handler kept only by this set can drop out of it. The
	 * remaining handlers are attached to the message IO on each connect().
	 */
	private final Set<ClientPushMessageHandler> _pushHandlers;

	private final String _host;
	private final int _port;
	private final byte _encryption;
	private final byte _compressionType;
	private final Proxy _proxy;

	private final ServerConnectionState _connectionState;

	private final Map<String, String> _properties;

	private final AtomicLong _sendBytes;
	private final AtomicLong _receivedBytes;
	private final AtomicLong _totalCalls;

	/**
	 * When true, manager and server calls are timed into their signatures' statistics and reported
	 * to the trace listeners.
	 */
	private boolean _captureMode;

	private ExceptionHandler _errorHandler;

	private final Set<TraceListener> _traceListeners;

	/**
	 * Nesting counter for byte counting: counting is active while it is above zero, so each
	 * setCounting(true) needs a matching setCounting(false).
	 */
	private final AtomicInteger _countingOnOff = new AtomicInteger();

	private ManagerProvider _managerProvider;

	private ClassLoader _classLoader;

	private ClassLoader _unifiedClassLoader;

	private ChannelIdProvider _channelIdProvider;

	private ManagerCallerProvider _managerCallerProvider;

	/**
	 * Volatile so a cause set by one thread is seen by the others without locking.
	 */
	private volatile ClosedIOException _closedCause;

	static {
		// Reads the constants through reflection with getByte(null), which needs static byte
		// fields. For example, MESSAGE_MANAGER_CALL becomes the entry named "manager_call".
		SortedMap<Byte, String> messageTypes = new TreeMap<>();
		for (Field field : FSProtocol.class.getFields()) {
			if (field.getName().startsWith(MESSAGE_TYPE_FIELD_PREFIX)) {
				try {
					Byte i = field.getByte(null);
					messageTypes.put(i, field.getName().substring(MESSAGE_TYPE_FIELD_PREFIX.length()).toLowerCase(Locale.ENGLISH));
				} catch (IllegalAccessException e) {
					//shouldn't happen
					throw new IllegalStateException(e);
				}
			}
		}
		// Made read-only because every instance shares this map.
		MESSAGE_TYPES = Collections.unmodifiableSortedMap(messageTypes);
	}

	/**
	 * Starts as a DefaultChannelIdFactory and can be replaced through setChannelIdFactory;
	 * getNextChannelId delegates to it.
	 */
	private ChannelIdFactory _channelIdFactory;

	/**
	 * Creates a new ServerCaller instance.
	 *
	 * @param host        The host of the server.
	 * @param port        The port of the server.
	 * @param encryption  Defines if and how data should be encrypted before sending it.
	 * @param compression The compression type to use when sending data.
	 * @param proxy       An optional proxy that sits between the client and the server.
	 */
	public ServerCaller(final String host, final int port, final byte encryption, final byte compression, final Proxy proxy) {
		super();

		// A host equal to the literal text "$HOST" is refused before any field is set.
		if ("$HOST".equals(host)) {
			throw new IllegalArgumentException("no valid host: " + host);
		}

		_host = host;
		_port = port;
		_encryption = encryption;
		_compressionType = compression;
		_proxy = proxy;

		_connectionState = new ServerConnectionState();
		_properties = new HashMap<>();
		_captureMode = false;

		// One slot per value from zero up to the highest message type, so a type byte indexes the
		// array directly; if the highest type were 12, the array would have 13 slots. lastKey()
		// throws if MESSAGE_TYPES is empty.
		_calls = new ManagerCallSignature[MESSAGE_TYPES.lastKey() + 1];
		for (Map.Entry<Byte, String> entry : MESSAGE_TYPES.entrySet()) {
			// Raw message types have no manager and no argument types; only the type name is kept,
			// for statistics.
			_calls[entry.getKey()] = new ManagerCallSignature(null,entry.getValue(), new Class[0]);
		}

		_receivedBytes = new AtomicLong(0L);
		_sendBytes = new AtomicLong(0L);
		_totalCalls = new AtomicLong(0L);

		_closeables = new ConcurrentLinkedQueue<>();
		_requestIdCounter = new AtomicLong(0L);
		_pushHandlers = Collections.newSetFromMap(new WeakHashMap<>());

		// Thread-safe because listeners may be added and removed while calls iterate the set.
		_traceListeners = CollectionUtil.createThreadSafeSet();
		_channelIdFactory = new DefaultChannelIdFactory();
	}

	public final void connect() throws IOError {
		// Connects and also loads the class loaders from the server's module manager.
		connect(true);
	}

	/**
	 * Connects to the server.
	 *
	 * @param initClassLoaders whether the class loaders are taken from the server's module manager
	 */
	public final void connect(final boolean initClassLoaders) throws IOError {
		// A second connect() without an intervening close() is refused.
		if (isConnected()) {
			throw new IllegalStateException("already connected");
		}

		try {
			// The connected flag is set before doConnect() because call() throws when not
			// connected, and initClassLoaders() already makes a manager call through the new
			// RemoteManagerProvider.
			_connectionState.clearClosing();
			_connectionState.setConnected(true);

			if (!doConnect()) {
				throw new IOError("Could not initialize transfer mode: " + getModeName(getMode()) + ". Unable to communicate with the server!");
			} else {
				// A fresh provider on every connect, because close() sets it to null.
				_managerProvider = new RemoteManagerProvider(this);
				if (initClassLoaders) {
					// Must come after the provider is created, since initClassLoaders() asks it
					// for the ModuleManager.
					initClassLoaders();
				}
				attachExceptionHandler();
				attachPushMessageHandlers();
			}
		} catch (IOError e) {
			// Only an IOError resets the flag here, so a failed IOError attempt does not leave
			// later connect() calls rejected as "already connected".
			_connectionState.setConnected(false);
			Logging.logDebug("Connection failed - " + e, e, LOGGER);
			throw e;
		}
	}

	/**
	 * Initializes the class loaders for this caller from the module manager.
	 */
	protected void initClassLoaders() {
		// Throws NullPointerException when no provider exists, i.e. before connect() or after
		// close().
		final ModuleManager moduleManager = Objects.requireNonNull(_managerProvider).getManager(ModuleManager.class);
		initClassLoaders(moduleManager.getClassLoader(null), moduleManager.getUnifiedClassLoader());
	}

	/**
	 * Tells the caller to use the given class loaders and sets it for {@link FSMessageIO}-instance
	 *
	 * @param classLoader                   the class loader to use
	 * @param classLoaderForDeserialization the class loader for deserialization
	 * @throws IOError if there is no {@link FSMessageIO}
	 */
	protected void initClassLoaders(final ClassLoader classLoader, final ClassLoader classLoaderForDeserialization) {
		// Both fields are set before the IO check, so they keep the new values even when the
		// IOError below is thrown.
		_classLoader = classLoader;
		_unifiedClassLoader = classLoaderForDeserialization;
		FSMessageIO messageIO = getFSMessageIO();
		if (messageIO == null) {
			throw new IOError("Server caller to " + getHost() + ':' + getPort() + " is closed!");
		}
		// The message IO deserializes incoming bodies with the unified class loader, not with
		// _classLoader.
		messageIO.setClassLoader(_unifiedClassLoader);
	}

	public void setChannelIdFactory(ChannelIdFactory channelIdFactory) {
		_channelIdFactory = channelIdFactory;
	}

	public String getHost() {
		return _host;
	}

	public int getPort() {
		return _port;
	}

	public byte getEncryption() { return _encryption; }

	byte getCompressionType() {
		return _compressionType;
	}

	public Proxy getProxy() { return _proxy; }

	@Override
	public long getNextChannelId() {
		return _channelIdFactory.getNextChannelId();
	}

	private long getNextRequestId() {
		// Ids must stay positive. After Long.MAX_VALUE the increment wraps to Long.MIN_VALUE, the
		// CAS resets the counter to 0 and the next increment yields 1. It loops because other
		// threads may increment between the reset and the retry.
		long id = _requestIdCounter.incrementAndGet();
		while (id < 0L) {
			_requestIdCounter.compareAndSet(id, 0L);
			id = _requestIdCounter.incrementAndGet();
		}
		return id;
	}

	@Override
	public void addPushMessageHandler(final ClientPushMessageHandler handler) {
		// Kept for future connects and also attached right away when a message IO already exists.
		_pushHandlers.add(handler);
		final FSMessageIO messageIO = getFSMessageIO();
		if (messageIO != null) {
			addMessageListener(messageIO, handler);
		}
	}

	@Override
	public void sendPushResponse(final FSMessageIds ids, final Object result) {
		try {
			final FSMessageIO messageIO = getFSMessageIO();
			if (messageIO == null) {
				Logging.logWarning("Unable to send push response, server caller to '" + getHost() + ':' + getPort() + "' is closed! (channel=" + ids.channel() + ", request=" + ids.request() + ')', LOGGER);
				return;
			}
			// Reuses the push request's ids so the server can match the reply, and sends it with
			// EXEC_PRIORITIZED and the connection's compression.
			final FSMessage request = FSMessage.create().setHeader(FSProtocol.EXEC_PRIORITIZED, FSProtocol.MESSAGE_PUSH_RESPONSE, getCompressionType()).setIds(ids).setBody(result);
			messageIO.send(request);
		} catch (final ClosedIOException e) {
			// A closed connection only logs a warning; any other IOException becomes an IOError
			// for the caller.
			Logging.logWarning("Unable to send push response, server caller to '" + getHost() + ':' + getPort() + "' is closed! (channel=" + ids.channel() + ", request=" + ids.request() + ") - " + e, LOGGER);
		} catch (final IOException e) {
			throw new de.galbevo.firstspirit.common.IOError("Unable to send push response to '" + getHost() + ':' + getPort() + "' (channel=" + ids.channel() + ", request=" + ids.request() + ") - " + e, e);
		}
	}

	/**
	 * Tries to establish the connection to the server.
	 */
	abstract boolean doConnect() throws IOError;

	/**
	 * Shuts down the connection to the server.
	 */
	abstract void doDisconnect(Throwable cause);

	/**
	 * Tries to establish the connection to the server again after a call has failed.
	 *
	 * @param cause the exception that occured on the call
	 */
	abstract boolean reconnect(final Throwable cause);

	/**
	 * Attaches a listener to the default {@link FSMessageIO} of this server caller that forwards
	 * errors without message ids to {@link #handleException(RuntimeException)} until the message io is closed.
	 *
	 * @throws IOError if there is no {@link FSMessageIO}
	 */
	void attachExceptionHandler() {
		// The listener only reports errors whose ids are null, i.e. errors not bound to a request.
		// Errors with ids return false and are left to the per-request MessageResponseListener.
		// Non-runtime throwables are wrapped in IOError first.
		final FSMessageIO messageIO = getFSMessageIO();
		if (messageIO == null) {
			throw new IOError("Server caller to " + getHost() + ':' + getPort() + " is closed!");
		}
		addMessageListener(messageIO, new FSMessageListener() {
			@Override
			public boolean handleMessage(final FSMessage message) {
				// Never claims a message; this listener is for errors and close only.
				return false;
			}

			@Override
			public boolean handleError(final FSMessageIds ids, final Throwable throwable) {
				if (ids == null) {
					if (throwable instanceof RuntimeException) {
						handleException((RuntimeException) throwable);
					} else {
						handleException(new IOError(throwable));
					}
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void handleClosed(final Throwable cause) {
				// Detaches itself once the IO closes, so a later connect() adds a new listener
				// instead of piling them up.
				messageIO.removeListener(this);
			}
		});
	}

	/**
	 * Attaches all registered push {@link ClientPushMessageHandler}s to the default {@link FSMessageIO} of this server caller.
	 *
	 * @throws IOError if there is no {@link FSMessageIO}
	 */
	void attachPushMessageHandlers() {
		final FSMessageIO messageIO = getFSMessageIO();
		if (messageIO == null) {
			throw new IOError("Server caller to " + getHost() + ':' + getPort() + " is closed!");
		}
		for (final ClientPushMessageHandler handler : _pushHandlers) {
			addMessageListener(messageIO, handler);
		}
	}

	@Override
	public final void close() {
		// Runs only when setClosing() succeeds, so a close that is already in progress is not
		// repeated.
		if (_connectionState.setClosing()) {
			try {
				final FSMessageIO fsMessageIO = getFSMessageIO();
				if (fsMessageIO != null) {
					// Handlers are detached and forgotten only when a message IO exists. Otherwise
					// they stay in _pushHandlers and are reattached on the next connect().
					for (ClientPushMessageHandler handler : _pushHandlers) {
						fsMessageIO.removeListener(handler);
					}
					_pushHandlers.clear();
				}
				IoUtil.safeClose(_closeables);
				_closeables.clear();
				// The channel is released only while connected; saveCloseChannel swallows any
				// failure so the teardown continues.
				if (_connectionState.isConnected()) {
					saveCloseChannel();
				}
				if (Logging.isTraceEnabled(LOGGER)) {
					final String message = getClass().getSimpleName() + ".close() method called (" + _host + ':' + _port + ')';
					// The ClosedIOException is passed only so the trace log shows the stack of
					// whoever called close().
					Logging.logTrace(message, new ClosedIOException(message), LOGGER);
				}
				// A null cause marks an explicit close rather than a failure.
				doDisconnect(null);
			} finally {
				// Runs even if disconnecting throws. Afterwards getClassLoader falls back to this
				// class's loader and getManagerProvider throws until the next connect(). Clearing
				// the closing flag lets the instance be connected again.
				_errorHandler = null;
				_traceListeners.clear();
				_callCache.clear();
				_classLoader = null;
				_unifiedClassLoader = null;
				_connectionState.setConnected(false);
				_connectionState.clearClosing();
				_managerProvider = null;
			}
		}
	}

	@Override
	public ClassLoader getClassLoader() {
		// Before connect() or after close(), the loader that loaded this class is used.
		if (_classLoader == null) {
			return getClass().getClassLoader();
		}
		return _classLoader;
	}

	protected ClassLoader getClassLoaderForDeserialization() {
		if (_unifiedClassLoader == null) {
			return getClass().getClassLoader();
		}
		return _unifiedClassLoader;
	}

	public long getChannelId() {
		// Without a provider every call goes out on channel 1.
		if (_channelIdProvider != null) {
			return _channelIdProvider.getChannelId();
		}
		return 1;
	}

	public void setChannelIdProvider(final ChannelIdProvider channelIdProvider) {
		_channelIdProvider = channelIdProvider;
	}

	public void setManagerCallerProvider(final ManagerCallerProvider managerCallerProvider) {
		_managerCallerProvider = managerCallerProvider;
	}

	/**
	 * Adds the listeners to the message io of this caller.
	 */
	protected void addMessageListener(final FSMessageIO messageIO, final FSMessageListener... listeners) {
		for (final FSMessageListener listener : listeners) {
			messageIO.addListener(listener);
		}
	}

	void setClosedCause(final ClosedIOException closedCause) {
		_closedCause = closedCause;
	}

	ClosedIOException getClosedCause() {
		return _closedCause;
	}

	/**
	 * Gives the channel of this caller back to the server.
	 */
	public void releaseCaller() {
		// Unlike close(), this only releases the channel and keeps the connection and all
		// listeners.
		if (_connectionState.isConnected()) {
			saveCloseChannel();
		}
	}

	protected Object[] call(final ManagerCallSignature signature, final byte messageType, final Object[] params, final byte priority, final Byte compression, final ClassLoader classLoader) {
		// Read once, so every retry of this call uses the same channel.
		final long channelId = getChannelId();

		Object[] result = null;
		int counter = 0;
		do {
			try {
				// A non-null result on a later pass means the previous answer was a
				// RejectClientCall in slot 0; its retry time is slept before resending.
				if (result != null) {
					final RejectClientCall reject = (RejectClientCall) result[0];
					if (Logging.isTraceEnabled(LOGGER)) {
						Logging.logTrace("Server call rejected, retrying in " + reject.getClientRetryTime() + " ms", LOGGER);
					}
					Thread.sleep(reject.getClientRetryTime());
				}
				result = call(signature, messageType, channelId, params, priority, compression, classLoader);
			} catch (final ReconnectIOException e) {
				// Only the first reconnect failure of this call reaches the error handler,
				// unwrapped by getRuntimeException. Later ones are only logged.
				if (counter == 0) {
					handleException(getRuntimeException(e));
				}
				counter++;
				Logging.logInfo("retrying call #" + counter + " - " + e.getMessage(), LOGGER);
				// A synthetic reject with its default retry time keeps the loop going. The loop
				// ends only when a non-reject result arrives or some other exception escapes.
				result = new Object[]{new RejectClientCall()};
			} catch (final java.lang.InterruptedException e) {
				// Restores the interrupt flag that Thread.sleep cleared before turning it into the
				// unchecked InterruptedError.
				Thread.currentThread().interrupt();
				throw new InterruptedError("client call interrupted!", e);
			}
		} while (result[0] instanceof RejectClientCall);
		return result;
	}

	@Override
	protected void handleException(final RuntimeException error) {
		// Errors are passed on only while the connection is established. A failing handler is
		// logged, so its exception never replaces the original error.
		if (_connectionState.isConnectionEstablished()) {
			if (Boolean.TRUE.equals(IGNORE_ERROR_HANDLER.get())) {
				return;
			}
			if (_errorHandler != null) {
				try {
					_errorHandler.handleException(error);
				} catch (RuntimeException e) {
					Logging.logError("error handler '" + _errorHandler + "' threw an exception: " + e, e, LOGGER);
				}
			}
		}
	}

	public void setExceptionHandler(final ExceptionHandler handler) {
		_errorHandler = handler;
	}

	@Override
	public Object callManager(final String managerName, final Method method, final Class<?>[] argTypes, final Object[] args, final ClassLoader classLoader) throws Throwable {
		final ManagerCallSignature signature = getManagerCallSignature(managerName, method, argTypes);
		// In capture mode the finally block records the time even when the call throws. Trace
		// listeners then get a null result, and an exception thrown by a listener is logged
		// without stopping the others.
		if (_captureMode) {
			final long start = System.currentTimeMillis();
			Object result = null;
			try {
				result = doManagerCall(signature, args, classLoader);
				return result;
			} finally {
				final long time = System.currentTimeMillis() - start;
				signature.updateStatistic(time);
				for (TraceListener traceListener : _traceListeners) {
					try {
						traceListener.managerCalled(managerName, method.getName(), args, result, time);
					} catch (RuntimeException e) {
						Logging.logError("trace-listener throws an exception!", e, LOGGER);
					}
				}
			}
		} else {
			try {
				return doManagerCall(signature, args, classLoader);
			} catch (SyncError e) {
				_callCache.clear();
				_managerProvider = new RemoteManagerProvider(this);
				initClassLoaders();
				return callManager(managerName, method, argTypes, args, classLoader);
			}
		}
	}

	public void addIOProperty(final String name, final String value) {
		// Stored in a plain HashMap and handed out as-is by getIOProperties.
		_properties.put(name, value);
	}

	Map<String, String> getIOProperties() {
		return _properties;
	}

	private Object doManagerCall(final ManagerCallSignature signature, final Object[] args, final ClassLoader classLoader) throws Throwable {
		int callId = signature.getCallId();
		Object[] result;
		try {
			// -1 means no call id is known yet, so the full signature object is sent. If the reply
			// carries an Integer in slot 1, it becomes the call id, and later calls send only the
			// id, the signature's hash code and the arguments as MESSAGE_COMPACT_MANAGER_CALL.
			if (callId == -1) {
				result = call(signature, FSProtocol.MESSAGE_MANAGER_CALL, new Object[]{signature, args}, signature.getPriority(), signature.getCompression(), classLoader);
				if (result[1] instanceof Integer) {
					signature.setCallId((Integer) result[1]);
				}
			} else {
				result = call(signature, FSProtocol.MESSAGE_COMPACT_MANAGER_CALL, new Object[]{callId, signature.hashCode(), args}, signature.getPriority(), signature.getCompression(), classLoader);
			}
		} catch (IOError e) {
			// Every IOError is reported to the error handler and rethrown. For a timeout, the
			// signature is also logged at debug level.
			if (e instanceof TimeoutError) {
				Logging.logDebug(signature.toString(), LOGGER);
			}
			handleException(e);
			throw e;
		}

		if (SystemSettings.isDevMode()) {
			if (Logging.isDebugEnabled(ManagerCallSignature.class)) {
				// Records the last signature only when both dev mode and debug logging for
				// ManagerCallSignature are on.
				ManagerCallSignature.setLastManagerCall(signature);
			}
		}

		// Slot 0 holds either the return value or a Throwable raised on the server, which is
		// rethrown here.
		checkAndThrowException(result[0]);

		return result[0];
	}

	private ManagerCallSignature getManagerCallSignature(final String managerName, final Method method, final Class<?>[] argTypes) {
		// A new signature is built only to look up the shared instance. putIfAbsent keeps
		// whichever instance was stored first, even when threads race.
		final ManagerCallSignature newSig = new ManagerCallSignature(managerName, method.getName(), argTypes);
		final ManagerCallSignature cachedSig = _callCache.putIfAbsent(newSig, newSig);
		final ManagerCallSignature result = cachedSig != null ? cachedSig : newSig;
		// Priority and compression are reset from the Method on every call, because the shared
		// instance outlives any one call.
		result.setPriority(method);
		result.setCompression(useCompression(method));
		return result;
	}

	public abstract int getMode();

	protected abstract FSMessageIO getFSMessageIO();

	protected Object[] call(final ManagerCallSignature signature, final byte messageType, final long channelId, final Object[] params, final byte priority, final Byte compression, final ClassLoader classLoader) {
		// Both checks throw before the try, so they skip handleCallException and never start a
		// reconnect. A ReconnectIOException from another thread's reconnect makes the caller's
		// retry loop wait and resend. The thread doing the reconnect may still call through.
		if (!isConnected()) {
			throw new IOError("Server caller to " + getHost() + ':' + getPort() + " is closed!");
		}
		if (_connectionState.isReconnecting() && !_connectionState.isCurrentThreadReconnecting()) {
			throw new ReconnectIOException("Server caller to " + getHost() + ':' + getPort() + " is reconnecting");
		}
		try {
			final FSMessageIO messageIO = getFSMessageIO();
			if (messageIO == null) {
				throw new ClosedIOException("Server caller to " + getHost() + ':' + getPort() + " is closed!");
			}

			final long requestId = getNextRequestId();
			// A null compression means the per-call override is absent, and the connection's
			// compression type is used.
			final FSMessage request = FSMessage.create().setHeader(priority, messageType, compression != null ? compression : getCompressionType()).setIds(channelId, requestId).setBody(params);
			final FSMessageIds ids = request.getIds();
			assert ids != null;
			// The listener registers itself in its constructor, before send(), so a fast reply
			// cannot arrive unseen.
			final MessageResponseListener listener = new MessageResponseListener(messageIO, ids);
			messageIO.send(request);

			// Blocks until the matching response, a matching error or the closing of the IO.
			final FSMessage response = listener.getResponse();
			final Object[] body = response.getBody();
			assert body != null;

			final FSMessageHeader requestHeader = request.getHeader();
			assert requestHeader != null;
			final int requestLength = requestHeader.getBodyLength();
			// Bytes and call totals grow only while counting is on. The size warnings are logged
			// whether or not counting is on.
			if (isCounting()) {
				_sendBytes.getAndAdd(requestLength);
			}
			if (requestLength > LENGTH_WARN_TRIGGER_LIMIT) {
				logLengthWarning(requestLength, signature, true, params);
			}

			final FSMessageHeader responseHeader = response.getHeader();
			assert responseHeader != null;
			final int responseLength = responseHeader.getBodyLength();
			if (isCounting()) {
				_receivedBytes.getAndAdd(responseLength);
				_totalCalls.incrementAndGet();
			}
			if (responseLength > LENGTH_WARN_TRIGGER_LIMIT) {
				logLengthWarning(responseLength, signature, false, params);
			}
			// Records the time used by testConnection; it outweighs an earlier connection problem.
			_connectionState.signalSuccessfulCall();
			return body;
		} catch (final Throwable t) {
			// Every throwable, Errors included, goes through handleCallException, which always
			// throws.
			throw handleCallException(signature, params, t);
		}
	}

	private RuntimeException handleCallException(final ManagerCallSignature signature, final Object[] params, final Throwable t) {
		// Stamps the problem time, so testConnection reports false until a later call succeeds.
		_connectionState.signalConnectionProblem();

		// re-connect only for remote calls
		if (signature != null) {
			// Only the thread that wins setReconnecting reconnects; concurrent failures get a
			// ReconnectIOException and retry later. If reconnecting is not allowed, a
			// ClosedIOException is thrown instead. After a reconnect, a closed-connection cause
			// becomes a ReconnectIOException so the call is resent; any other cause is mapped by
			// throwCallException.
			if (_connectionState.setReconnecting()) {
				try {
					if (!_connectionState.allowReconnect()) {
						throw new ClosedIOException("Server caller to " + getHost() + ':' + getPort() + " is closed, unable to reconnect - " + t, t);
					} else {
						reconnect(t);
						if (t instanceof ClosedIOException) {
							throw new ReconnectIOException("Server caller to " + getHost() + ':' + getPort() + " is closed, trying to reconnect - " + t, t);
						} else {
							return throwCallException(signature, params, t);
						}
					}
				} finally {
					// Always cleared, so a failing reconnect does not block later reconnects.
					_connectionState.clearReconnecting();
				}
			} else {
				throw new ReconnectIOException("Server caller to " + getHost() + ':' + getPort() + " is reconnecting - " + t, t);
			}
		} else {
			return throwCallException(null, params, t);
		}
	}

	/**
	 * Always throws; the RuntimeException return type only lets callers write "throw" or "return"
	 * in front of it. NotSerializableException, InvalidClassException, InvalidObjectException and
	 * InterruptedIOException are all IOExceptions, so they must be tested before the general
	 * IOException branch.
	 */
	private static RuntimeException throwCallException(final ManagerCallSignature signature, final Object[] params, final Throwable t) {
		if (t instanceof NotSerializableException) {
			throw new IllegalStateException(getExceptionMessage(signature, params, "Parameter not serializable!", t), t);
		}
		if (t instanceof InvalidClassException || t instanceof InvalidObjectException) {
			throw new IllegalStateException(getExceptionMessage(signature, params, "Result value not deserializable!", t), t);
		}
		if (t instanceof InterruptedIOException) {
			throw new InterruptedError(t);
		}
		if (t instanceof IOException) {
			throw new IOError(getExceptionMessage(signature, params, "Server call exception", t), t);
		}
		if (t instanceof java.lang.InterruptedException) {
			throw new InterruptedError(t);
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		throw new IllegalStateException(getExceptionMessage(signature, params, "Unhandled server call exception", t), t);
	}

	private static RuntimeException getRuntimeException(final ReconnectIOException reconnect) {
		// Picks what the error handler sees. Without a cause, the exception itself is used. A
		// runtime cause other than ClosedIOException is used directly. Anything else is wrapped in
		// an IOError carrying the cause's message.
		final Throwable cause = reconnect.getCause();
		if (cause == null) {
			return reconnect;
		}
		if (!(cause instanceof ClosedIOException) && cause instanceof RuntimeException) {
			return (RuntimeException) cause;
		}
		return new IOError(cause.getMessage(), cause);
	}

	@Override
	protected Object[] callServer(final byte messageType, final Object[] params, final byte priority, final Byte compression) throws Throwable {
		Object[] result;
		// Raw message types are timed into _calls at the message type's index, and _totalCalls is
		// raised here as well as in call() when counting is on.
		if (_captureMode) {
			final long start = System.currentTimeMillis();
			try {
				result = call(null, messageType, params, priority, compression, null);
			} finally {
				final long duration = System.currentTimeMillis() - start;
				_calls[messageType].updateStatistic(duration);
				_totalCalls.incrementAndGet();
			}
		} else {
			result = call(null, messageType, params, priority, compression, null);
		}

		checkAndThrowException(result[0]);
		return result;
	}

	private void checkAndThrowException(final Object o) throws Throwable {
		if (o instanceof Throwable) {
			Throwable throwable = (Throwable) o;
			// The fix-up runs only when the TS_208005 feature is enabled.
			if (TsFeatures.TS_208005.isEnabled()) {
				BerkeleyExceptionUtil.fixBerkeleyExceptionNPE(throwable);
			}
			// Only the root cause gets the spliced stack trace; the original outer throwable is
			// the one thrown.
			while (throwable.getCause() != null) {
				throwable = throwable.getCause();
			}

			final StackTraceElement[] serverStackTrace = throwable.getStackTrace();
			final StackTraceElement[] clientStackTrace = Thread.currentThread().getStackTrace();
			// Drops up to 3 trailing server frames and client frames 0 to 2 and the last one.
			// Example: 10 server and 20 client frames give omit = 3, 7 server frames and client
			// frames 3 to 18, 23 in all. With 2 server frames omit is 0 and none are dropped.
			final int omitLineCountFromServer = Math.max(0, Math.min(3, serverStackTrace.length - 3));
			final StackTraceElement[] newStackTrace = new StackTraceElement[serverStackTrace.length + clientStackTrace.length - 4 - omitLineCountFromServer];
			System.arraycopy(serverStackTrace, 0, newStackTrace, 0, serverStackTrace.length - omitLineCountFromServer);
			System.arraycopy(clientStackTrace, 3, newStackTrace, serverStackTrace.length - omitLineCountFromServer, clientStackTrace.length - 4);
			throwable.setStackTrace(newStackTrace);

			// Only a runtime root cause is reported to the error handler; checked ones are just
			// thrown.
			if (throwable instanceof RuntimeException) {
				handleException((RuntimeException) throwable);
			}
			throw (Throwable) o;
		}
	}

	@Override
	public boolean isConnected() {
		return _connectionState.isConnected();
	}

	/**
	 * Checks if the connection is in the process of being closed.
	 *
	 * @return <code>true</code> if the connection is about to be closed, <code>false</code> otherwise.
	 */
	public boolean isClosing() {
		return _connectionState.isClosing();
	}

	@Override
	public boolean testConnection() {
		// False when disconnected, or when a problem is newer than the last success. A success 4 s
		// ago returns true with no traffic. A success 12 s ago sends a ping, and a failed ping
		// closes the caller and returns false.
		if (isConnected()) {
			if (_connectionState.getTimeOfLastConnectionProblem() > _connectionState.getTimeOfLastSuccessfulCall()) {
				return false;
			}
			if (System.currentTimeMillis() - _connectionState.getTimeOfLastSuccessfulCall() < CONNECTED_TTL) {
				return true;
			}
			try {
				ping();
				return true;
			} catch (final Exception e) {
				Logging.logWarning("ping failed: " + e, LOGGER);
				close();
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public void registerCloseable(final Closeable closeable) {
		_closeables.add(closeable);
	}

	@Override
	public long getSendBytes() {
		return _sendBytes.get();
	}

	@Override
	public long getReceivedBytes() {
		return _receivedBytes.get();
	}

	@Override
	public final boolean isCounting() {
		// True while setCounting(true) has been called more often than setCounting(false).
		return _countingOnOff.get() > 0;
	}

	@Override
	public void setCounting(final boolean update) {
		// Calls nest: two enables followed by one disable still count.
		if (update) {
			_countingOnOff.incrementAndGet();
		} else {
			_countingOnOff.decrementAndGet();
		}
	}

	@Override
	public void resetIoStatistic() {
		// Leaves the call totals untouched; resetCalls resets those.
		_sendBytes.set(0L);
		_receivedBytes.set(0L);
	}

	@Override
	public void resetCalls() {
		// Null entries exist while capture mode is off, so they are skipped.
		for (ManagerCallSignature mcs : _calls) {
			if (mcs != null) {
				mcs.resetStatistic();
			}
		}
		// Locks on _calls, the same monitor getCallStatistic uses while copying the cache values.
		synchronized (_calls) {
			for (ManagerCallSignature mcs : _callCache.values()) {
				if (mcs != null) {
					mcs.resetStatistic();
				}
			}
		}
		_totalCalls.set(0L);
	}

	@Override
	public long getCalls() {
		return _totalCalls.get();
	}

	@Override
	public List<CallStatistic> getCallStatistic() {
		ArrayList<CallStatistic> result;
		synchronized (_calls) {
			// Holds the cached manager signatures followed by every _calls slot; those slots are
			// null while capture mode is off.
			result = new ArrayList<>(_callCache.size() + 3);
			result.addAll(_callCache.values());
		}
		result.addAll(Arrays.asList(_calls));
		return result;
	}

	@Override
	public boolean isCaptureCallMode() {
		return _captureMode;
	}

	@Override
	public void setCaptureCallMode(final boolean value) {
		_captureMode = value;
		// Enabling installs fresh signatures, so type statistics start at zero again; disabling
		// nulls every slot.
		if (_captureMode) {
			for (Map.Entry<Byte, String> entry : MESSAGE_TYPES.entrySet()) {
				_calls[entry.getKey()] = new ManagerCallSignature(null,entry.getValue(), new Class[0]);
			}

		} else {
			for (int i = 0; i < _calls.length; i++) {
				_calls[i] = null;
			}
		}
	}

	@Override
	public void addTraceListener(TraceListener listener) {
		_traceListeners.add(listener);
	}

	@Override
	public void removeTraceListener(TraceListener listener) {
		_traceListeners.remove(listener);
	}

	@Override
	public Collection<TraceListener> getTraceListeners() {
		return _traceListeners;
	}


	/**
	 * Builds a line such as "Large request size: <size>, Manager.method(...)". The manager part
	 * appears only for manager calls, followed by the parameter summary from appendParameters.
	 */
	private static void logLengthWarning(final int length, final ManagerCallSignature signature, final boolean isRequest, final Object[] parameters) {
		final StringBuilder message = new StringBuilder();
		if (isRequest) {
			message.append("Large request size: ");
		} else {
			message.append("Large response size: ");
		}
		message.append(StringUtil.getHumanReadableSize(length, StringUtil.SizeUnit.DYNAMIC, true, 2));

		if (signature != null) {
			message.append(", ").append(signature.getManagerName()).append('.').append(signature.getMethodName());
		}

		appendParameters(message, parameters);

		Logging.logWarning(message.toString(), LOGGER);
	}

	private Byte useCompression(Method method) {
		// No annotation yields null, so call() falls back to the connection's compression.
		// CONNECTION also yields the connection's type, but fixed on the signature.
		ServerCallCompression serverCallCompression = method.getAnnotation(ServerCallCompression.class);
		if (serverCallCompression != null) {
			switch (serverCallCompression.parameters()) {
			case CONNECTION:
				return _compressionType;
			case DEFLATE:
				return FSProtocol.COMPRESSION_DEFLATE;
			case DEFLATE_SPEED:
				return FSProtocol.COMPRESSION_DEFLATE_SPEED;
			case DEFLATE_BEST:
				return FSProtocol.COMPRESSION_DEFLATE_BEST;
			case NONE:
				return FSProtocol.COMPRESSION_NONE;
			}
		}
		return null;
	}

	private void saveCloseChannel() {
		try {
			// Any throwable, Errors included, is swallowed and logged only at debug level, so
			// closing and releasing always continue.
			closeChannel();
		} catch (final Throwable t) {
			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("Exception occured closing channel - " + t, LOGGER);
			}
		}
	}

	private static String getExceptionMessage(final ManagerCallSignature signature, final Object[] params, final String message, final Throwable throwable) {
		// For example, "Server call exception Method M.m(class java.lang.String(3)) - <cause>";
		// the method part is left out when the signature is null.
		final StringBuilder sb = new StringBuilder(message);
		if (signature != null) {
			sb.append(" Method ").append(signature.getManagerName()).append('.').append(signature.getMethodName());
		}
		appendParameters(sb, params);
		if (throwable != null) {
			sb.append(" - ").append(throwable);
		}
		return sb.toString();
	}

	private static void appendParameters(final StringBuilder message, final Object[] parameters) {
		// Describes each argument by type and size, never by value. A 5-character String appends
		// "class java.lang.String(5)", a byte array of 1024 appends "byte[1024]", and a null
		// appends "null". A null array yields just "()".
		message.append('(');
		if (parameters != null) {
			for (int i = 0; i < parameters.length; i++) {
				if (i > 0) {
					message.append(", ");
				}
				final Object param = parameters[i];
				if (param == null) {
					message.append("null");
				} else {
					final Class<?> type = param.getClass();
					if (type.isArray()) {
						message.append(type.getComponentType());
						message.append('[').append(Array.getLength(param)).append(']');
					} else {
						message.append(type);
						if (param instanceof Collection) {
							message.append('(').append(((Collection) param).size()).append(')');
						} else if (param instanceof CharSequence) {
							message.append('(').append(((CharSequence) param).length()).append(')');
						}
					}
				}
			}
		}
		message.append(')');
	}

	@Override
	public ManagerProvider getManagerProvider() {
		// Throws NullPointerException before connect() and after close().
		return Objects.requireNonNull(_managerProvider);
	}

	private static String getModeName(final int mode) {
		// Used only for the error message of a failed connect().
		final String modeName;
		if (mode == ConnectionManager.HTTP_MODE) {
			modeName = "HTTP";
		} else if (mode == ConnectionManager.SOCKET_MODE) {
			modeName = "Socket";
		} else {
			modeName = "Unknown";
		}
		return modeName;
	}

	public interface ExceptionHandler {
		void handleException(RuntimeException error);
	}

	/**
	 * One instance per request. It registers in its constructor and hands the matching response,
	 * matching error or close cause to the waiting caller through a SynchronousQueue. It removes
	 * itself after the first matching event.
	 */
	private static class MessageResponseListener implements FSMessageListener {
		/**
		 * Bounds both how long a handler waits for the caller to take the item and each poll slice
		 * in getResponse.
		 */
		private static final long TIMEOUT_MILLIS = 1000L;

		private final FSMessageIO _messageIO;
		private final FSMessageIds _ids;
		private final SynchronousQueue<Object> _response;

		private MessageResponseListener(final FSMessageIO messageIO, final FSMessageIds ids) {
			_messageIO = messageIO;
			_ids = ids;
			_response = new SynchronousQueue<>();
			_messageIO.addListener(this);
		}

		@Override
		public boolean handleMessage(final FSMessage message) {
			final FSMessageIds ids = message.getIds();
			assert ids != null;
			if (_ids.equals(ids)) {
				try {
					// The offer succeeds only if the caller takes the message within a second;
					// otherwise false is returned. Either way the listener removes itself.
					return _response.offer(message, TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
				} catch (java.lang.InterruptedException e) {
					throw new IllegalStateException(e);
				} finally {
					_messageIO.removeListener(this);
				}
			} else {
				return false;
			}
		}

		@Override
		public boolean handleError(final FSMessageIds ids, final Throwable throwable) {
			if (_ids.equals(ids)) {
				try {
					return _response.offer(throwable, TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
				} catch (java.lang.InterruptedException e) {
					throw new IllegalStateException(e);
				} finally {
					_messageIO.removeListener(this);
				}
			} else {
				return false;
			}
		}

		@Override
		public void handleClosed(final Throwable cause) {
			try {
				final Throwable throwable;
				// Interruptions pass through unchanged, so the caller sees them as interruptions.
				// Every other cause is wrapped in an IOError "Connection closed".
				if (cause instanceof java.lang.InterruptedException || cause instanceof InterruptedIOException) {
					throwable = cause;
				} else {
					throwable = new IOError("Connection closed", cause);
				}
				_response.offer(throwable, TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
			} catch (java.lang.InterruptedException e) {
				throw new IllegalStateException(e);
			} finally {
				_messageIO.removeListener(this);
			}
		}

		public FSMessage getResponse() throws java.lang.InterruptedException, IOException {
			try {
				Object response;
				do {
					// Waits in 1-second slices with no overall limit while the IO stays open. An
					// empty slice after the IO has closed is turned into an IOError instead of
					// waiting on.
					response = _response.poll(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
					if (response == null && !_messageIO.isOpen()) {
						response = new IOError("Connection closed");
					}
				} while (response == null);
				return getResult(response);
			} finally {
				_messageIO.removeListener(this);
			}
		}

		FSMessage getResult(final Object o) throws IOException, java.lang.InterruptedException {
			// Rethrows each kind with its own type, wraps any other throwable in an IOException,
			// and treats a non-throwable that is not a message as an IllegalStateException.
			if (o instanceof FSMessage) {
				return (FSMessage) o;
			} else if (o instanceof RuntimeException) {
				throw (RuntimeException) o;
			} else if (o instanceof Error) {
				throw (Error) o;
			} else if (o instanceof IOException) {
				throw (IOException) o;
			} else if (o instanceof java.lang.InterruptedException) {
				throw (java.lang.InterruptedException) o;
			} else if (o instanceof Throwable) {
				throw new IOException((Throwable) o);
			} else {
				throw new IllegalStateException("Unexpected object type: " + o);
			}
		}
	}

}
