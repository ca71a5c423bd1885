/*
 * Acts as a static entry point for opening server connections. Every getConnection overload builds
 * or passes a CallbackHandler and ends in the replaceable ConnectionFactory. Shared static
 * settings for proxy, encryption, compression and HTTPS are read each time createCaller builds an
 * HTTP or socket ServerCaller, so a change affects only callers created afterwards. testConnection
 * and ClientJarInputStream both go through createCaller, connect and reach the remote
 * ServerManager; the first checks reachability and client version and then closes its caller,
 * while the second keeps it open for streaming until close. A default ExceptionHandler disconnects
 * on closed-connection or invalid-session errors.
 */
package de.galbevo.firstspirit.access;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.ReentrantBlock;
import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.store.VersionMismatchException;
import de.galbevo.firstspirit.client.io.ConnectionImpl;
import de.galbevo.firstspirit.client.io.HttpServerCaller;
import de.galbevo.firstspirit.client.io.ManagerInvocationHandler;
import de.galbevo.firstspirit.client.io.ServerCaller;
import de.galbevo.firstspirit.client.io.SocketServerCaller;
import de.galbevo.firstspirit.client.nio.ClosedIOException;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.RemoteManagerProvider;
import de.galbevo.firstspirit.server.authentication.MapCallbackHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.security.auth.callback.CallbackHandler;

public final class ConnectionManager {
	private static final Class<?> LOGGER = ConnectionManager.class;
	
	/**
	 * Login-method names, passed on as the module argument of the six-argument getConnection; the
	 * user/password overloads always pass AUTH_DEFAULT.
	 */
	public static final String AUTH_DEFAULT = "default";
	public static final String AUTH_CLIENT = "client";
	public static final String AUTH_ADMIN = "admin";
	public static final String AUTH_SYSTEM = "system";
	public static final String AUTH_WEB_SSO = "websso";
	public static final String AUTH_WEB_NONSSO = "webnonsso";
	
	
	/**
	 * Encryption codes handed to the ServerCaller constructors through getEncryption.
	 */
	public static final byte ENCRYPTION_NONE = 0x00;
	public static final byte ENCRYPTION_TLS = 0x01;
	public static final byte ENCRYPTION_DH_ARC4 = 0x02;
	
		
	/**
	 * Compression codes handed to the ServerCaller constructors through getCompression.
	 */
	public static final byte COMPRESSION_NONE = 0x00;
	public static final byte COMPRESSION_DEFLATE = 0x01;
	public static final byte COMPRESSION_DEFLATE_SPEED  = 2;
	public static final byte COMPRESSION_DEFLATE_BEST   = 3;
	
		
	/**
	 * Has the same byte value as COMPRESSION_DEFLATE_SPEED, so once passed as a byte the two
	 * cannot be told apart.
	 */
	@Deprecated
	public static final byte COMPRESSION_SNAPPY = 0x02;

	/**
	 * Taken from the manifest of the ConnectionImpl package; Package.getImplementationVersion
	 * returns null when the manifest has no such entry.
	 */
	public static final String REVISION = ConnectionImpl.class.getPackage().getImplementationVersion();
	/**
	 * The only modes accepted by getEncryption, getCompression and createCaller; any other value
	 * makes them throw.
	 */
	public static final int HTTP_MODE 	= 1;
	public static final int SOCKET_MODE = 3;
	

	/**
	 * These four defaults are public and mutable; they apply only while no global override is set
	 * through setEncryption or setCompression.
	 */
	public static byte SOCKET_DEFAULT_COMPRESSION = COMPRESSION_NONE;

	public static byte SOCKET_DEFAULT_ENCRYPTION = ENCRYPTION_NONE;

	public static byte HTTP_DEFAULT_COMPRESSION = COMPRESSION_DEFLATE_SPEED;

	public static byte HTTP_DEFAULT_ENCRYPTION = ENCRYPTION_TLS;
	
	
	/**
	 * Process-wide settings read by createCaller; a null _encryption or _compression means the
	 * default for the mode is used.
	 */
	private static Proxy _proxy;
	private static Byte _encryption;
	private static Byte _compression;
	private static boolean _useHttps = false;
	
	
	/**
	 * Disconnects the connection and logs an error when the failure is a ClosedIOException or an
	 * InvalidSessionException for this connection's own session; any other runtime exception is
	 * only logged as a warning.
	 */
	private static ExceptionHandler _defaultExceptionHandler = new ExceptionHandler() {
		final ReentrantBlock block = ReentrantBlock.create();
		
		public void handleException(final ServerConnection connection, final RuntimeException error) {
			if (this.isConnectionClosed(error) || this.isSessionInvalid(connection, error)) {
				this.disconnect(connection);
				Logging.logError(connection.getClass().getSimpleName() + " closed -  " + error, LOGGER, false);
			} else {
				Logging.logWarning("Unhandled exception: " + error, error, LOGGER);
			}
		}
		
		private void disconnect(final ServerConnection connection) {
			// The disconnect runs only when block.lock() returns true, and the finally clause
			// releases the block again even when disconnect throws.
			if (this.block.lock()) {
				try {
					connection.disconnect();
				} catch (final RuntimeException | IOException ignored) {} 
				finally {
					this.block.unlock();
				}
			}
		}
		
		private boolean isConnectionClosed(final RuntimeException error) {
			return error instanceof ClosedIOException;
		}
		
		private boolean isSessionInvalid(final ServerConnection connection, final RuntimeException error) {
			// An invalid-session error carrying another session's id falls through to the warning
			// branch and leaves the connection alone.
			return (error instanceof InvalidSessionException) && (((InvalidSessionException) error).getSessionId() == connection.getSessionId());
		}
	};
	
	/**
	 * Non-final, so setConnectionFactory can swap it; every getConnection overload ends in this
	 * factory.
	 */
	private static ConnectionFactory CONNECTION_FACTORY = new DefaultConnectionFactory();

	/**
	 * The private constructor keeps this static-only class from being instantiated.
	 */
	private ConnectionManager() {
		super();
	}
	
	
	/**
	 * All other getConnection overloads delegate here; module is the login method and cbHandler
	 * supplies the credentials.
	 */
	public static Connection getConnection(
			final String		host,
			final int 			port,
			final int 			mode,
			final String 		servletzone,
			final String		module,
			final CallbackHandler cbHandler) {
		return CONNECTION_FACTORY.getConnection(host, port, mode, servletzone, module, cbHandler);
	}
	

	public static Connection getConnection(
			final String host,
			final int    port,
			final int    mode,
			final String login,
			final Map<?, ?> loginParams) {
		// Here the login argument is used as the login method, and loginParams are filtered to
		// String-to-String entries before being wrapped.
		return getConnection(host, port, mode, null, login, new MapCallbackHandler(convertLoginParams(loginParams)));
	}

	public static Connection getConnection(
			final String host,
			final int    port,
			final int    mode,
			final String servletZone,
			final String login,
			final Map<?, ?> loginParams) {
		return getConnection(host, port, mode, servletZone, login, new MapCallbackHandler(convertLoginParams(loginParams)));
	}
	
	public static Connection getConnection(
			final String host, 
			final int    port,
			final int    mode,
			final String login,
			final String password) {
		// login is the user name, while the login method is fixed to AUTH_DEFAULT and the servlet
		// zone is null.
		return getConnection(host, port, mode, null, AUTH_DEFAULT, new MapCallbackHandler(createLoginParams(login, password)));
	}
	
	
	public static Connection getConnection(
			final String host, 
			final int	 port,
			final int	 mode,
			final String servletZone,
			final String login,
			final String password) {
		return getConnection(host, port, mode, servletZone, AUTH_DEFAULT, new MapCallbackHandler(createLoginParams(login, password)));
	}

	public static Proxy getProxy() {
		return _proxy;
	}
	
	public static void setProxy(final Proxy proxy) {
		_proxy = proxy;
	}
	
	/**
	 * A global override wins for every mode and skips mode validation. Example: after
	 * setEncryption(ENCRYPTION_NONE), HTTP mode returns 0 instead of ENCRYPTION_TLS, and even an
	 * unknown mode returns 0; after resetEncryption, mode 2 throws IllegalArgumentException.
	 */
	public static byte getEncryption(final int connectionMode) {
		if (_encryption != null) {
			return _encryption;
		}
		
		switch (connectionMode) {
		case HTTP_MODE:
			return HTTP_DEFAULT_ENCRYPTION;
		case SOCKET_MODE:
			return SOCKET_DEFAULT_ENCRYPTION;
		default: throw new IllegalArgumentException("Unknown connection mode: " + connectionMode);
		}
	}

	public static void setEncryption(final byte encryption) {
		_encryption = encryption;
	}
	
	/**
	 * Clearing the override restores the per-mode defaults for callers created afterwards.
	 */
	public static void resetEncryption() {
		_encryption = null;
	}

	public static void setCompression(final byte compression) {
		_compression = compression;
	}
	
	public static void resetCompression() {
		_compression = null;
	}
	
	public static boolean getUseHttps() {
		return _useHttps;
	}
	
	public static void setUseHttps(final boolean useHttps) {
		_useHttps = useHttps;
	}
	
	/**
	 * Same precedence as getEncryption: the override first, then HTTP_DEFAULT_COMPRESSION for mode
	 * 1 or SOCKET_DEFAULT_COMPRESSION for mode 3, and otherwise IllegalArgumentException.
	 */
	public static byte getCompression(final int connectionMode) {
		if (_compression != null) {
			return _compression;
		}
		switch (connectionMode) {
			case HTTP_MODE:
				return HTTP_DEFAULT_COMPRESSION;
			case SOCKET_MODE:
				return SOCKET_DEFAULT_COMPRESSION;
			default: throw new IllegalArgumentException("Unknown connection mode: " + connectionMode);
		}
	}
	
	public static void testConnection(final String host, final int port, final int mode) throws IOException {
		testConnection(host, port, mode, null);
	}
	
	/**
	 * Throws IOException when the server cannot be reached or reports a negative build number, and
	 * VersionMismatchException when the client build is too old or the server says an update is
	 * needed.
	 */
	public static void testConnection(final String host, final int port, final int mode, final String servletZone) throws IOException {
		final ServerCaller caller = createCaller(host, port, mode, servletZone);
		try {
			caller.connect();
			final ManagerInvocationHandler invoker = new ManagerInvocationHandler(
					caller, "ServerManager");

			// A JDK dynamic proxy, not the Proxy settings type: each ServerManager method call is
			// routed through the invoker over the connected caller.
			final ServerManager remote = (ServerManager) java.lang.reflect.Proxy
					.newProxyInstance(ConnectionManager.class.getClassLoader(),
							new Class[] { ServerManager.class }, invoker);
			
			if (!caller.testConnection()) {
				throw new IOException("Unknown connection problem!");
			}
			// A negative build number is treated as a failed connection before any version is
			// compared.
			if (remote.getBuildNumber() < 0) {
				throw new IOException("Connection problem!");
			}
			final String serverVersion = remote.getServerVersionString();
			final String clientVersion = VersionManager.getMajorVersion() + "." + VersionManager.getMinorVersion() + '.'
					+ VersionManager.getBuildVersion();
			final long serverBuild = remote.getBuildNumber();
			final boolean autoUpdate = Boolean.TRUE.equals(remote.autoUpdate());
			// Setting the system property skipVersionCheck to exactly "1" turns off both version
			// checks below; any other value leaves them on.
			final boolean skipVersionCheck = "1".equals(System.getProperty("skipVersionCheck"));

			// Example: with client build 100 and server build 120 this throws, while client build
			// 130 passes on to the server-side updateNecessary check.
			if (!skipVersionCheck && VersionManager.getBuildVersion() < serverBuild) {
				throw new VersionMismatchException("Wrong client build number " + VersionManager.getBuildVersion()
						+ ", must be at least " + serverBuild + '!', clientVersion, serverVersion, autoUpdate);
			}
			if (!skipVersionCheck && remote.updateNecessary(VersionManager.getVersion())) {
				throw new VersionMismatchException("Wrong client version "
						+ VersionManager.getVersion() + '!', clientVersion, serverVersion, autoUpdate);
			}
			
		} catch (final CMSException e) {
			// CMSException and IOError are both turned into AccessIOException; for IOError the
			// wrapped cause is passed on instead of the error itself.
			throw new AccessIOException("Connection problem: "
					+ e.getMessage(), e);
		} catch (final IOError error) {
			throw new AccessIOException("Connection problem: "
					+ error.getMessage(), error.getCause());
		} finally {
			// The caller is closed on success as well, so a successful test leaves no open
			// connection behind.
			IoUtil.safeClose(caller);
		}
	}
	
	public static ClientJarInputStream downloadClientJar(final String host, final int port, final int mode) throws IOException {
		return downloadClientJar(host, port, mode, null);
	}
	
	/**
	 * The returned stream owns an open connection and must be closed by the caller.
	 */
	public static ClientJarInputStream downloadClientJar(final String host, final int port, final int mode, final String servletZone) throws IOException {
		return new ClientJarInputStream(host, port, mode, servletZone);
	}
	
	/**
	 * HTTP callers get the scheme from _useHttps plus the proxy; socket callers get host, port,
	 * encryption and compression. Any other mode throws IllegalStateException before any setting
	 * is read.
	 */
	public static ServerCaller createCaller(final String host, final int port, final int mode, final String servletZone) {
		switch (mode) {
		case HTTP_MODE:
			final String protocol = _useHttps ? "https://" : "http://";
			if (Logging.isDebugEnabled(LOGGER))
				Logging.logDebug("connect " + protocol + host + ':' + port + '/' + servletZone, LOGGER);
			return new HttpServerCaller(protocol, host, port, servletZone, getEncryption(mode), getCompression(mode), _proxy);
		case SOCKET_MODE:
			if (Logging.isDebugEnabled(LOGGER))
				Logging.logDebug("connect socket://" + host + ':' + port, LOGGER);
			final SocketParam param = new SocketParam(host, port, getEncryption(mode), getCompression(mode), _proxy);
			return new SocketServerCaller(host, port, param.getEncryption(), param.getCompression());
		default:
			throw new IllegalStateException("Wrong mode: " + mode);
		}
	} 
	
	
	/**
	 * Immutable value object holding host, port, encryption, compression and an optional proxy,
	 * with value-based equals and hashCode.
	 */
	public final static class SocketParam {
		private final String _host;
		private final int _port;
		private final byte _encryption;
		private final byte _compression;
		private final Proxy _proxy;
		public SocketParam(final String host, final int port, final byte encryption, final byte compression, final Proxy proxy) {
			_host = host;
			_port = port;
			_encryption = encryption;
			_compression = compression;
			_proxy = proxy;
		}
		public String getHost() {
			return _host;
		}
		public int getPort() {
			return _port;
		}
		public byte getEncryption() {
			return _encryption;
		}
		public byte getCompression() {
			return _compression;
		}
		public Proxy getProxy() {
			return _proxy;
		}
		@Override
		public int hashCode() {
			// XORs the fields and mixes in the proxy hash only when a proxy is present; a null
			// host throws NullPointerException here and in equals.
			int hash = _host.hashCode() ^ _port ^ _encryption ^ _compression;
			if (_proxy != null) {
				hash ^= _proxy.hashCode();
			}
			return hash;
		}
		@Override
		public boolean equals(final Object o) {
			// After the type check, the cast makes the call resolve to the private
			// equals(SocketParam) overload rather than recursing into this method; o == this is a
			// shortcut for the same instance.
			return (o instanceof de.galbevo.firstspirit.access.ConnectionManager.SocketParam)
					&& ((o == this) || this.equals((SocketParam) o));
		}
		private boolean equals(final SocketParam sp) {
			return _host.equals(sp._host) && (_port == sp._port) && (_encryption == sp._encryption)
					&& (_compression == sp._compression)
					&& de.galbevo.common.util.Objects.equal(_proxy, sp._proxy);
		}
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			// Object.toString gives the class name and identity hash code, followed by the field
			// values.
			sb.append(super.toString());
			sb.append(" (host=");
			sb.append(_host);
			sb.append(", port=");
			sb.append(_port);
			sb.append(", encryption=");
			sb.append(_encryption);
			sb.append(", compression=");
			sb.append(_compression);
			sb.append(", proxy=");
			sb.append(_proxy);
			sb.append(')');
			return sb.toString();
		}
	}
	
	public static boolean getForceConnect() {
		// True only when the system property forceConnect is exactly "1".
		return "1".equals(System.getProperty("forceConnect"));
	}
	
	/**
	 * Builds the map under the keys "user" and "password" that MapCallbackHandler receives in the
	 * password overloads; null values are stored as given.
	 */
	public static Map<String, String> createLoginParams(
			final String user,
			final String plainPassword) {
		final Map<String, String> loginData = new HashMap<>(2);
		loginData.put("user", user);
		loginData.put("password", plainPassword);
		return loginData;
	}
	
	public static ExceptionHandler getDefaultExceptionHandler() {
		return _defaultExceptionHandler;
	}
	
	/**
	 * No null check is made here, unlike setConnectionFactory.
	 */
	public static void setDefaultExceptionHandler(final ExceptionHandler handler) {
		_defaultExceptionHandler = handler;
	}
	
	/**
	 * A null map gives an immutable empty map. Entries whose key or value is not a String are
	 * dropped without notice; for example {"user"="a", "port"=8000} becomes {"user"="a"}.
	 */
	private static Map<String, String> convertLoginParams(final Map<?, ?> loginParams) {
		if (loginParams == null) {
			return Collections.emptyMap();
		}
		final Map<String, String> result = new HashMap<>();
		for (final Map.Entry<?, ?> entry : loginParams.entrySet()) {
			if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
				result.put(String.class.cast(entry.getKey()), String.class.cast(entry.getValue()));	
			}
		}
		return result;
	}
	
	@HideJavaDoc
	static void setConnectionFactory(final ConnectionFactory value) {
		CONNECTION_FACTORY = Objects.requireNonNull(value);
	}
	
	/**
	 * Opens its own server connection in the constructor and fetches fs-client.jar as a
	 * fixed-length stream; reads go straight to that stream, and close releases both the stream
	 * and the connection.
	 */
	public static class ClientJarInputStream extends InputStream {
		private final ServerCaller _caller;
		private final FixedLengthInputStream _jarIn;
		
		public ClientJarInputStream(final String host, final int port, final int mode, final String servletZone) throws IOException {
			_caller = createCaller(host, port, mode, servletZone);
			_caller.connect();
			final RemoteManagerProvider managerProvider = new RemoteManagerProvider(_caller);
			final ServerManager serverManager = managerProvider.getManager(ServerManager.class);
			// The jar is fetched through a ServerManager obtained from RemoteManagerProvider over
			// the just-connected caller.
			_jarIn = serverManager.getClientJar("fs-client.jar");
		}
		
		@Override
		protected @HideJavaDoc void finalize() throws Throwable {
			super.finalize();
			this.close();
		}
		
		@Override
		public int available() throws IOException {
			return _jarIn.available();
		}
		
		/**
		 * Returns the full jar length from the fixed-length stream, not the bytes still available.
		 */
		public long getClientJarSize() {
			return _jarIn.getLength();
		}
		
		@Override
		public void close() {
			IoUtil.safeClose(_jarIn, _caller);
		}
		
		@Override
		public boolean markSupported() {
			// mark and reset are not offered, because reads are passed straight to the jar stream.
			return false;
		}
		
		@Override
		public int read() throws IOException {
			return _jarIn.read();
		}
		@Override
		public int read(final byte[] b) throws IOException {
			return _jarIn.read(b);
		}
		@Override
		public int read(final byte[] b, final int off, final int len) throws IOException {
			return _jarIn.read(b, off, len);
		}
	};
}
