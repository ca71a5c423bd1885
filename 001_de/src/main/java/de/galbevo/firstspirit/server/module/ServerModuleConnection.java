/*
 * Server connection for module code that gets its service locator from the ServiceManager.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.access.ServiceLocator;
import de.galbevo.firstspirit.manager.ServiceManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;

/**
 * ServerConnection for internal module code on the server.<br>
 */
public class ServerModuleConnection extends ServerConnectionImpl {

	ServerModuleConnection(final ManagerProvider managerProvider, final Long sessionId, final boolean isDummySession) {
		super(managerProvider, sessionId, isDummySession);
	}

	/**
	 * Replaces the base class's locator with the one held by the ServiceManager, looked up on each
	 * call.
	 */
	@Override
	protected ServiceLocator createServiceLocator() {
		return getManagerProvider().getManager(ServiceManager.class).getServiceLocator();
	}
}
