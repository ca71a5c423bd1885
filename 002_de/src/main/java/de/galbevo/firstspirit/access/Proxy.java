package de.galbevo.firstspirit.access;

import java.io.Serializable;

/**
 * Class for passing proxy-host-information between client and server.
 *
 */
public class Proxy implements Serializable {
	private static final long serialVersionUID = 0L;

	private final String _host;
	private final int _port;

	/**
	 * Create a new Proxy object with proxy host and proxy port.
	 *
	 * @param host the host name of the proxy
	 * @param port the port of the proxy
	 */
	public Proxy(final String host, final int port) {
		_host = host;
		_port = port;
	}

	/**
	 * Return the host name of the proxy.
	 *
	 * @return the host name of the proxy
	 */
	public String getHost() {
		return _host;
	}

	/**
	 * Return the port of the proxy.
	 *
	 * @return the port of the proxy
	 */
	public int getPort() {
		return _port;
	}

	/**
	 * Returns the host and port as String, separated with a ':'.
	 *
	 * @return a String of the form: [host]:[port]
	 */
	public String getHostString() {
		return _host + ':' + _port;
	}

	/**
	 * Create a Proxy object for HTTP-Proxies.
	 *
	 * @param host the host name of the proxy
	 * @param port the port of the proxy
	 * @return a Proxy object for HTTP proxies
	 */
	public static Proxy getHttpProxy(String host, int port) {
		return new Proxy(host, port);
	}

	@Override
	public int hashCode() {
		// XOR of the host hash and the port; equal proxies get equal hashes, matching equals. A
		// null host throws NullPointerException here and in equals.
		return _host.hashCode() ^ _port;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof Proxy) {
			Proxy proxy = (Proxy) obj;
			// Host names are compared case-sensitively, so "Proxy" and "proxy" on the same port
			// are not equal.
			return proxy.getHost().equals(_host) && proxy.getPort() == _port;
		}
		return false;
	}

	@Override
	public String toString() {
		// Same host:port form as getHostString, prefixed with the runtime class name.
		return getClass().getSimpleName() + '[' + _host + ':' + _port + ']';
	}
}
