package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.module.descriptor.WebServerDescriptor;

/**
 * Interface for a FirstSpirit web-server.
 */
public interface WebServer extends Component<WebServerDescriptor, ServerEnvironment> {
	
	/**
	 * Deploys/Installs the web-application defined by the given <tt>location</tt> to the web-server.
	 * <p>
	 * @param instanceName name of the web-server instance
	 * @param webAppName name of the web-application.
	 * @param parentDirectory parent dir of the web-application in the web-server workspace directory.
	 * @param location location of the web-application (e.g. a relative and absolute File).
	 */
	void deploy(String instanceName, String webAppName, String parentDirectory, String location);

	/**
	 * Undeploys/Uninstalls the web-application from the web-server defined by the values of <tt>webAppName</tt> and <tt>parentDirectory</tt>.
	 * <p>
	 * @param instanceName name of the web-server instance
	 * @param webAppName name of the web-application.
	 * @param parentDirectory parent dir of the web-application in the web-server workspace directory.
	 *
	 * @see WebServerHandler#undeploy(String, String, String)
	 */
	void undeploy(String instanceName, String webAppName, String parentDirectory);
	
	/**
	 * Checks whether the web-application defined by the values of <tt>webAppName</tt> and <tt>parentDirectory</tt> is currently deployed at the web-server.
	 * <p>
	 * @param instanceName name of the web-server instance
	 * @param webAppName name of the web-application.
	 * @param parentDirectory parent dir of the web-application in the web-server workspace directory.
	 * @return <code>true</code> if and only if the web-application is currently deployed at the web-server.
	 *
	 * @see WebServerHandler#isDeployed(String, String, String)
	 */
	boolean isDeployed(String instanceName, String webAppName, String parentDirectory);

	/**
	 * Checks whether the web-server provides more information concerning deployment state via method {@link #isDeployed(String, String, String)}.
	 * <p>
	 * @return <code>true</code> if and only if additional information concerning the deployment state of the web-application is provided by the implementation.
	 *
	 * @see #isDeployed(String, String, String)
	 */
	boolean supportsDeployState();
	
	/**
	 * Checks whether this web server integration implements deployment of web-applications by overriding method {@link #deploy(String, String, String, String)}.
	 * <p>
	 * @return <code>true</code> if and only if the implementation provides a deployment of web-applications.
	 *
	 * @see #deploy(String, String, String, String)
	 */
	boolean supportsDeploy();

	/**
	 * Checks whether this web server integration implements undeployment of web-applications by overriding method {@link #undeploy(String, String, String)}.
	 * <p>
	 * @return <code>true</code> if and only if the implementation provides an undeployment of web-applications.
	 *
	 * @see #undeploy(String, String, String)
	 */
	boolean supportsUndeploy();

	/**
	 * Indicates whether to hide the web-application or not in the gui.
	 * <p>
	 * @return <code>true</code> if and only if the web-application must be hidden in the gui.
	 */
	boolean isHidden();

	/**
	 * Returns the URL of the web-server.
	 *
	 * @return URL for accessing this web-server
	 */
	String getURL();

	/**
	 * Returns the internal URL for accessing the web-server.
	 *
	 * @return internal URL for accessing the web-server
	 */
	String getInternalURL();

	/**
	 * Returns the directory where web-applications must be deployed to.
	 * <p>
	 * @return web-application directory
	 */
	String getWebAppDir();

	/**
	 * Returns the context-path of a deployed web-application.
	 * <p>
	 * @param instanceName name of the web-server instance
	 * @param webAppName name of the web-application
	 * @return context-path of the web-application
	 */
	String getContextPath(final String instanceName, final String webAppName);
}
