/*
 * Wraps a web server instance under its instance name and forwards deployment questions and
 * actions either to it or to the WebServerManager. The flag getters ask the wrapped server when it
 * is present and otherwise return cached copies. Because the server field is transient, a
 * deserialized handler has none, so updateCachedFlags must run before serializing for the flags to
 * survive. URL, web app directory, undeploy, deploy state and configuration reload all go through
 * the manager obtained from the environment's connection, so setEnvironment must be called first.
 * Handlers are equal when descriptor and instance name match.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.descriptor.WebServerDescriptor;

/**
 * Handler class for {@link WebServer} instances.
 *
 */
public class WebServerHandler extends ComponentHandler<WebServerDescriptor, ServerEnvironment> {

	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is null after deserialization; it may also be null when passed in.
	 */
	private final transient WebServer _webServer;
	private final String _instanceName;

	// cached copies of the web server's flags, used when no web server instance is present
	private boolean _supportsDeployState;
	private boolean _supportsDeploy;
	private boolean _supportsUndeploy;
	private boolean _hidden;

	public WebServerHandler(final String instanceName, final WebServer webServer) {
		_webServer = webServer;
		_instanceName = instanceName;
	}

	public void setEnvironment(final ServerEnvironment env) {
		_env = env;
	}

	public String getInstanceName() {
		return _instanceName;
	}

	public boolean supportsDeploy() {
		if (_webServer != null) {
			return _webServer.supportsDeploy();
		}
		// Without a server this is the value last copied by updateCachedFlags, or false if that
		// never ran.
		return _supportsDeploy;
	}

	public boolean supportsUndeploy() {
		if (_webServer != null) {
			return _webServer.supportsUndeploy();
		}
		return _supportsUndeploy;
	}

	public boolean isHidden() {
		if (_webServer != null) {
			return _webServer.isHidden();
		}
		return _hidden;
	}

	public String getURL() {
		return getWebServerManager().getWebServerURL(this);
	}

	/**
	 * <p>Returns the directory where web-applications have to be deployed to.</p>
	 *
	 * @return directory
	 */
	public String getWebAppDir() {
		return getWebServerManager().getWebServerWebAppDirectoryPath(this);
	}

	public void undeploy(final String webAppName, final String contextName, final String targetPath) {
		getWebServerManager().undeployWar(this, webAppName, contextName, targetPath);
	}


	public boolean isDeployed(final String webAppName, final String contextName, final String targetPath) {
		try {
			return getWebServerManager().isDeployed(this, webAppName, contextName, targetPath);
		} catch (Exception e) {
			Logging.logError("Deploy state of web-app '" + webAppName + "' couldn't be verified on web-server '" + getInstanceName() + "' - " + e, WebServerHandler.class);
			// Any exception, including one from looking up the manager, is logged and reported as
			// not deployed.
			return false;
		}
	}

	public boolean supportsDeployState() {
		if (_webServer != null) {
			return _webServer.supportsDeployState();
		}
		return _supportsDeployState;
	}


	public void installed() {
	}

	public void uninstalling() {
	}

	public void updated(final String oldVersionString) {
	}

	public void reloadConfiguration() {
		getWebServerManager().reloadConfiguration(this);
	}

	private WebServerManager getWebServerManager() {
		// Casts the environment's connection, so a connection that is not a ServerConnection
		// throws ClassCastException.
		final ServerConnection serverConnection = (ServerConnection)_env.getConnection();
		return serverConnection.getManager(WebServerManager.class);
	}

	@Override
	public String toString() {
		return getInstanceName();
	}

	@Override
	public int hashCode() {
		return _descriptor.hashCode() ^ _instanceName.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof WebServerHandler) {
			final WebServerHandler handler = (WebServerHandler)obj;
			return Objects.equal(getDescriptor(), handler.getDescriptor()) &&
						 getInstanceName().equals(handler.getInstanceName());
		}
		return false;
	}

	public boolean isInternal() {
		// Identifies the built-in server only by this exact instance name.
		return "InternalJetty".equals(getInstanceName());
	}

	public void updateCachedFlags() {
		// Does nothing without a server, leaving the earlier cached values in place.
		if (_webServer != null) {
			_supportsDeployState = _webServer.supportsDeployState();
			_supportsDeploy = _webServer.supportsDeploy();
			_supportsUndeploy = _webServer.supportsUndeploy();
			_hidden = _webServer.isHidden();
		}
	}

}
