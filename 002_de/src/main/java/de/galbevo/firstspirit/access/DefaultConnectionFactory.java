/*
 * Creates connections for ConnectionManager by building a ConnectionImpl from the given host,
 * port, mode, servlet zone, login method and callback handler. When the TS_201926 feature flag is
 * enabled, the connection also gets a DefaultSecurityManager before it is returned.
 */
package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.client.io.ConnectionImpl;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.server.io.AbstractServerConnection;
import de.galbevo.firstspirit.store.access.DefaultSecurityManager;

import javax.security.auth.callback.CallbackHandler;

public class DefaultConnectionFactory implements ConnectionFactory {

	@Override
	public AbstractServerConnection getConnection(
			final String host,
			final int port,
			final int mode,
			final String servletzone,
			final String loginMethod,
			final CallbackHandler cbHandler) {
		
		ConnectionImpl connection = new ConnectionImpl(host, port, mode, servletzone, loginMethod, cbHandler);
		// Checked on each call, so toggling the flag affects only connections created afterwards.
		if (TsFeatures.TS_201926.isEnabled()) {
			connection.setSecurityManager(new DefaultSecurityManager(null));
		}
		return connection;
	}

}
