/*
 * Builds an HTTP-based message client by passing every argument unchanged to the FSHttpClientImpl
 * constructor, with no caching or validation of its own.
 */
package de.galbevo.firstspirit.client.nio.impl;

import de.galbevo.firstspirit.access.Proxy;
import de.galbevo.firstspirit.client.nio.FSHttpClient;
import de.galbevo.firstspirit.client.nio.FSHttpClientFactory;

import java.util.Map;

/**
 * Creates new FSHttpClients
 *
 */
public class FSHttpClientFactoryImpl implements FSHttpClientFactory {
	@Override
	public final FSHttpClient create(ClassLoader classLoader, String protocol, String host, int port, String servletZone, byte encryption, byte compression, Proxy proxy, Map<String, String> properties) {
		// Each call returns a new instance that has not been opened; the caller must call open on
		// it before sending.
		return new FSHttpClientImpl(classLoader, protocol, host, port, servletZone, encryption, compression, proxy, properties);
	}
}
