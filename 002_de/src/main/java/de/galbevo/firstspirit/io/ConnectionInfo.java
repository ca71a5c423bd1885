/*
 * Describes one connection for display and comparison: login, session text, host, client text, and
 * a server session id that can be set later. Each constructor fills these from a different source:
 * a server connection with request data, the local JVM, a socket, or a given client text. Most
 * strings are clipped to 128 characters, and null becomes an empty string. equals and hashCode
 * cover the same five fields, and the hash is cached until the session id changes.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ConnectionInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private static final int MAX_STRING_LENGTH = 128;
	private final String _fsLogin;
	private final String _session;
	private final String _host;
	private final String _client;
	private long _fsSessionId;
	/**
	 * Cached hash, where -1 marks it as not computed. Because the field is transient, a
	 * deserialized instance starts at 0, which hashCode treats the same way.
	 */
	private transient int _hash;

	public ConnectionInfo(final ServerConnection connection, final String sessionId, final String remoteHost, final String userAgent) {
		_fsSessionId = connection.getSessionId();
		final User user = connection.getUser();
		if (user != null) {
			_fsLogin = user.getLoginName();
		} else {
			_fsLogin = "<unknown>";
		}
		// Request values may be long or null; clip keeps at most 128 characters and stores null as
		// an empty string.
		_session = clip(sessionId);
		_host = clip(remoteHost);
		_client = clip(userAgent);
		_hash = -1;
	}

	public ConnectionInfo(final ServerConnection connection) {
		_fsSessionId = connection.getSessionId();
		_fsLogin = connection.getUser().getLoginName();
		_session = clip(System.getProperty("user.name"));
		String host = "<unknown>";
		// Falls back to "<unknown>" if the local address cannot be resolved.
		try {
			host = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception ex) {
			// ignored
		}
		_host = clip(host);
		_client = clip(System.getProperty("os.name") + ' ' + System.getProperty("os.version") + ' ' + System.getProperty("os.arch") + " (" + System.getProperty("java.runtime.name") + ' ' + System.getProperty("java.runtime.version") + ')');
		_hash = -1;
	}

	public ConnectionInfo(final long fsSessionId, final UserDTO user, final Socket socket) {
		_fsSessionId = fsSessionId;
		_fsLogin = user.getLoginName();
		_session = clip(System.getProperty("user.name"));
		String host = "<unknown>";
        try {
            // Any failure here, such as an unconnected socket returning no address or a different
            // address type, leaves the host as "<unknown>".
            final InetSocketAddress address = (InetSocketAddress) socket.getRemoteSocketAddress();
			host = address.getAddress().getHostAddress();
        } catch (Exception ex) {
            // ignored
		}
		_host = clip(host);
		_client = "<unknown>";
		_hash = -1;
	}
	
	/**
	 * Info of a connection of this vm described by the given client text (e.g. a web application); the
	 * session id is set later.
	 */
	public ConnectionInfo(final String client) {
		// No server session id is known here, so it keeps the default 0 until setFsSessionId is
		// called.
		_fsLogin = "<unknown>";
		_session = clip(System.getProperty("user.name"));
		String host = "<unknown>";
		try {
			host = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception ex) {
			// ignored
		}
		_host = clip(host);
		_client = clip(client);
		_hash = -1;
	}

	/**
	 * Joins the non-empty parts with " / ".
	 */
	public static String join(final String... parts) {
		// Example: join("a", null, "", "b") gives "a / b"; if all parts are empty or null, the
		// result is an empty string.
		final StringBuilder result = new StringBuilder();
		for (final String part : parts) {
			if (part != null && !part.isEmpty()) {
				if (result.length() > 0) {
					result.append(" / ");
				}
				result.append(part);
			}
		}
		return result.toString();
	}

	public String getSession() {
		return _session;
	}

	public long getFsSessionId() {
		return _fsSessionId;
	}
	
	public void setFsSessionId(long fsSessionId) {
		_fsSessionId = fsSessionId;
		// The session id is part of equals and hashCode, so the cached hash is reset and computed
		// again on the next call.
		_hash = -1;
	}

	public String getFsLogin() {
		return _fsLogin;
	}

	public String getHost() {
		return _host;
	}

	public String getClient() {
		return _client;
	}
	
	@Override
	public String toString() {
		return _host + " (fsSession=" + _fsSessionId + ", fsLogin=" + _fsLogin + ", session=" + _session + ", client=" + _client + ')';
	}

	@Override
	public int hashCode() {
		// A hash whose true value is -1 or 0 is recomputed on every call, which gives the same
		// result each time.
		if (_hash == -1 || _hash == 0) {
			final HashCodeBuilder builder = new HashCodeBuilder();
			builder.append(_fsSessionId);
			builder.append(_fsLogin);
			builder.append(_session);
			builder.append(_host);
			builder.append(_client);
			_hash = builder.toHashCode();
		}
		return _hash;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof ConnectionInfo) {
			final ConnectionInfo info = (ConnectionInfo) obj;
			return
				_fsSessionId == info.getFsSessionId() &&
				_fsLogin.equals(info.getFsLogin()) &&
				_session.equals(info.getSession()) &&
				_host.equals(info.getHost()) &&
				_client.equals(info.getClient());
		} else {
			return false;
		}
	}
	
	private static String clip(final String string) {
		if (string != null) {
			if (string.length() > MAX_STRING_LENGTH) {
				return string.substring(0, MAX_STRING_LENGTH);
			} else {
				return string;
			}
		} else {
			return "";
		}
	}
}
