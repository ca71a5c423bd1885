package de.galbevo.firstspirit.io.servlet;

import de.galbevo.firstspirit.server.io.discovery.SSLServiceServlet;

/**
 * Base of the server services reached over the ssl service channel; gives access to the managers of the
 * server of the web application.
 */
public abstract class FSServerService extends SSLServiceServlet {

	private static final long serialVersionUID = 1L;

	protected <T> T getManager(final Class<T> managerClass) {
		// The managers come from the provider registered for this servlet context.
		return WebAuthentication.getManagerProvider(getServletContext()).getManager(managerClass);
	}
}
