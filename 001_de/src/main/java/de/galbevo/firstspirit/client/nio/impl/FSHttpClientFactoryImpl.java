/*
 * Creates FSHttpClient instances by passing every argument unchanged to the FSHttpClientImpl
 * constructor, which builds the ClientIO URL; create is final, so subclasses cannot change this.
 */
package de.galbevo.firstspirit.client.nio.impl;

import de.galbevo.firstspirit.access.Proxy;
import de.galbevo.firstspirit.client.nio.FSHttpClient;
import de.galbevo.firstspirit.client.nio.FSHttpClientFactory;

import java.util.Map;

public class FSHttpClientFactoryImpl implements FSHttpClientFactory {

	@Override
	public final FSHttpClient create(ClassLoader classLoader, String protocol, String host, int port, String servletZone, byte encryption, byte compression, Proxy proxy, Map<String, String> clientObjects) {
		return new FSHttpClientImpl(classLoader, protocol, host, port, servletZone, encryption, compression, proxy, clientObjects);
	}
}
