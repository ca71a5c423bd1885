package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.server.module.ModuleException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Module administration agent.
 * <p/>
 * This agent facilitates FirstSpirit modules handling for third-party programs.
 * It allows to add/remove/install/uninstall modules and services and to manage
 * project apps and web apps.
 * <p/>
 */
public interface ModuleAdminAgent {

	/**
	 * Type token used to request this agent from a broker.
	 */
	public static final SpecialistType<ModuleAdminAgent> TYPE = new SpecialistType<ModuleAdminAgent>() {
	};

	/**
	 * A ModuleResult describes the result of an installation or update process of a module.
	 */
	interface ModuleResult {
		/**
		 * @return ModuleDescriptor of the installed module.
		 */
		ModuleDescriptor getDescriptor();

		/**
		 * @return updated WebApps
		 */
		Collection<WebAppId> getUpdatedWebApps();

		/**
		 * @return updated ProjectApps
		 */
		Collection<Project> getUpdatedProjectApps();

		/**
		 * @return A string containing all LogMessages that occured during the process
		 */
		String getLogMessages();
	}

	/**
	 * Install or update a module.
	 *
	 * @param module         The Modulefile to be installed
	 * @param checkVersion   If true, new module gets installed if there is an update or no previous version installed
	 *
	 * @return ModuleResult containing the ModuleDescriptor and the updated apps
	 *
	 * @throws IOException             if anything goes wrong in reading a stream.
	 * @throws ModuleException         if anything goes wrong while the installation. The exception contains details.
	 */
	ModuleResult install(final InputStream module, final boolean checkVersion) throws IOException, ModuleException;

	/**
	 * Returns the active state of the module.
	 * <p/>
	 * See {@link #getInstalledVersion(String)} for more information about the
	 * IllegalArgumentException
	 *
	 * @param moduleName The module name
	 *
	 * @return true if active, else false
	 *
	 */
	boolean isActive(final String moduleName) throws IllegalArgumentException;

	/**
	 * Returns the current trust setting of the module.
	 *
	 * @param moduleName The name of the module.
	 *
	 * @return trust value
	 */
	boolean isTrusted(final String moduleName);

	/**
	 * Sets the trust value for the given module.
	 *
	 * @param moduleName The name of the module.
	 * @param trust      The trust value.
	 *
	 * @return old trust value
	 */
	boolean setTrusted(final String moduleName, final boolean trust);

	/**
	 * Uninstalls a module.
	 * <p/>
	 * Tidies up everything that was installed by this module.
	 *
	 * @param moduleName The name of the module to be uninstalled.
	 * @param keepConfig True if only the module class files should be removed, false for removing all files
	 *
	 * @throws ModuleException if anything goes wrong while the uninstallation. The exception contains details.
	 */
	void uninstall(final String moduleName, final boolean keepConfig) throws ModuleException;

	/**
	 * Installs a new ProjectApp instance.
	 *
	 * @param moduleName  The module name to look up.
	 * @param appName     The application name to look up.
	 * @param project     The project the install the app to.
	 * @throws ModuleException if anything goes wrong while the installation. The exception contains details.
	 */
	void installProjectApp(final String moduleName, final String appName, final Project project) throws ModuleException;

	/**
	 * Returns the project app config filesystem.
	 * This is a writable folder rooted at /${autoAppName}/ which is available when
	 * {@link de.galbevo.firstspirit.access.project.AutoExportCapable#getProjectAppConfig(de.galbevo.firstspirit.access.project.AutoExportCapable.Trait)}
	 * is not yet available,
	 * or this method returns <code>null</code> when the given app has no store mapping annotation.
	 *
	 * @param moduleName    The module name of the project app.
	 * @param appName       The project app name
	 * @param project       Target project
	 * @return project app config filesystem, or null if there isn't any auto export folder rooted at /${autoAppName}
	 * @throws SecurityException When access to the folder is denied.
	 */
	FileSystem<?> getProjectAppConfig(final String moduleName, final String appName, final Project project) throws SecurityException;

	/**
	 * Returns the server app config filesystem.
	 * This is a writable folder rooted at /${appName}/ which is available when configuration folder exists for that app.
	 * If not or no specific app name has been given, configuration folder will be rooted at / instead
	 *
	 * @param appName          The application name, may be null
	 *
	 * @return service config filesystem
	 *
	 * @throws SecurityException When access to the folder is denied.
	 */
	FileSystem<?> getServiceConfig(final String appName);

	/**
	 * Returns the projects where the specified projectApp is installed.
	 *
	 * @param moduleName The module name to look up.
	 * @param appName    The application name to look up.
	 *
	 * @return project usage list
	 */
	Collection<Project> getProjectAppUsages(final String moduleName, final String appName);

	/**
	 * Uninstalls a ProjectApp instance from a project.
	 *
	 * @param moduleName The name of the module to uninstall from
	 * @param appName    The name of the projectApp
	 * @param project    The project to uninstall from
	 *
	 * @throws ModuleException if anything goes wrong while the uninstallation. The exception contains details.
	 */

	void uninstallProjectApp(final String moduleName, final String appName, final Project project) throws ModuleException;

	/**
	 * Adds a mapping to the global Web application list.
	 *
	 * @param moduleName The name of module
	 * @param appName    The name of exported application
	 * @param path       the path to the web application. Must be relative to "${SERVER_ROOT/webapps/". For example:
	 *                   "personalized-rss" for "${SERVER_ROOT}/webapps/personalized-rss"
	 */
	void registerWebServer(final String moduleName, final String appName, String path);

	/**
	 * Removes the mapping for the given combination of moduleName, appName and path from the global Web application list.
	 *
	 * @param moduleName Name of module
	 * @param appName    Name of app
	 * @param path       Physical path to Web application
	 *
	 * @see #registerWebServer(String, String, String)
	 */
	void unregisterWebServer(String moduleName, String appName, String path);

	/**
	 * Returns the Web Application configuration folder for the given app or
	 * <code>null</code> when the given module app has no configuration folder
	 * ({@link de.galbevo.firstspirit.module.annotations.WebAppConfig} annotation).
	 *
	 * @param moduleName Name of module
	 * @param appName    Name of app
	 * @param path       Physical path to Web application
	 *
	 * @return Web Application configuration folder, or <code>null</code> when
	 * the given module app has no configuration folder
	 */
	FileSystem<?> getWebServerConfiguration(String moduleName, String appName, String path);

	/**
	 * Installs a new WebApp instance manually.
	 *
	 * @param moduleName The module name this WebApp originates from.
	 * @param appName    The application name
	 * @param webAppId   The id of the webapp to install
	 *
	 * @throws ModuleException    if anything goes wrong while the installation.
	 */
	void installWebApp(final String moduleName, final String appName, final WebAppId webAppId) throws ModuleException;

	/**
	 * Downloads a web application from the given WebAppId and returns the InputStream.
	 * Nothing is installed.
	 *
	 * @param webAppId The given WebAppId.
	 *
	 * @return An InputStream containing the downloaded web application as an archive.
	 *
	 * @throws IOException If the connection could not be established or if the content was not available.
	 */
	InputStream downloadWebApp(final WebAppId webAppId) throws IOException;

	/**
	 * If the given WebAppId denotes a local WAR file that was not deployed yet,
	 * it will be deployed and started if it is managed in the context of this server.
	 *
	 * @param webAppId The given WebAppId denoting a local WAR file.
	 *
	 * @return <code>true</code> if the webapp was installed, <code>false</code>
	 * if the given id denotes a webapp managed in another context or a
	 * web application that uses any other installation scheme.
	 * If the app was previously deployed, that doesn't happen again, thus the
	 * method returns <code>false</code> as well.
	 */
	boolean deployWebApp(final WebAppId webAppId);

	/**
	 * Retrieves the web server configuration specified for the given WebAppId, if any.
	 *
	 * @param moduleName The name of the module the requested webapp resides in
	 * @param appName    The name of the webapp
	 * @param webAppId   The webapp to retrieve the configuration for
	 *
	 * @return The FileSystem storing the given webapp's configuration, if one exists, otherwise <code>null</code>
	 */
	FileSystem<?> getWebAppConfig(String moduleName, String appName, WebAppId webAppId);

	/**
	 * Undeploys a WAR file that is managed in the context of this server.
	 *
	 * @param webAppId The WebAppId denoting the WAR file.
	 *
	 * @return <code>true</code> if the webapp was undeployed, <code>false</code>
	 * if the given id denotes a webapp managed by another context or a web
	 * application that uses any other installation scheme.
	 * If the app was already not deployed at all, that doesn't change
	 * the returned value.
	 */
	boolean undeployWebApp(final WebAppId webAppId);

	/**
	 * Returns usages of the specified webapp.
	 *
	 * @param moduleName The module name to look up.
	 * @param appName    The application name to look up.
	 *
	 * @return webapp id usage list
	 */
	Collection<WebAppId> getWebAppUsages(final String moduleName, final String appName);

	/**
	 * Uninstalls a web application.
	 *
	 * @param moduleName The module name to uninstall from.
	 * @param appName    The application name
	 * @param webAppId   The id of the webapp to uninstall
	 *
	 * @throws ModuleException if anything goes wrong while the uninstallation. The exception contains details.
	 */
	void uninstallWebApp(final String moduleName, final String appName, final WebAppId webAppId) throws ModuleException;

	/**
	 * Creates a new global web application in the context of the currently
	 * running server without installing it in a module exported from
	 * FirstSpirit.
	 *
	 * @param path           the name of the folder in the webapps folder
	 * @param moduleName     the name of the module
	 * @param appName        the name of the app
	 *
	 * @return the id of the global webapp that was created
	 */
	GlobalWebAppId createGlobalWebApp(final String path, final String moduleName, final String appName);

	/**
	 * Returns the active Global Web Application instances running within FirstSpirit. This list includes Web Application modules
	 * packaged as WAR within a FSM file as well as all manually installed web applications.
	 *
	 * @return the collection of all active global web apps
	 */
	Collection<GlobalWebAppId> getGlobalWebApps();

	/**
	 * Returns the Global Web Application instances running within FirstSpirit. This list includes Web Application modules
	 * packaged as WAR within a FSM file as well as all manually installed web applications.
	 *
	 * @param includeInactive whether inactive web apps are included
	 * @return the collection of all global web apps
	 */
	Collection<GlobalWebAppId> getGlobalWebApps(final boolean includeInactive);

	/**
	 * Removes the global web application from the webapps folder as well as
	 * from the server manager mapping table (i.e. the table that maps urls to
	 * exported application webapp paths).
	 *
	 * @param globalWebAppId the id of the web application to remove
	 * @throws java.lang.IllegalArgumentException when the given global web app is not installed.
	 * @throws NullPointerException when the arguments are missing
	 */
	void removeGlobalWebApp(final GlobalWebAppId globalWebAppId);

	/**
	 * Returns the version of an installed module.
	 * <p/>
	 * If the module either does not exist in the repository or the repository cannot be accessed, an IllegalArgumentException
	 * is thrown.
	 *
	 * @param moduleName The name of the module.
	 *
	 * @return Current version of module if module was found
	 *
	 */
	String getInstalledVersion(final String moduleName) throws IllegalArgumentException;

	/**
	 * Returns all installed modules.
	 *
	 * @return A collection of all currently installed modules.
	 */
	Collection<ModuleDescriptor> getModules();

	/**
	 * Starts a service registered in this server.
	 *
	 * @param service The service to start.
	 * @throws ServiceNotFoundException if the service is unknown
	 */
	void startService(final String service) throws ServiceNotFoundException;

	/**
	 * Returns <code>true</code> if the given service is set to start automatically
	 * with server startup. If the service is unknnown, <code>false</code> is returned.
	 *
	 * @param service the service name
	 * @return if the service should be started during server startup
	 */
	boolean isAutostart(final String service);

	/**
	 * Returns <code>true</code> if the given service is currently running. If the
	 * service is unknown, <code>false</code> is returned.
	 *
	 * @param service the service name.
	 * @return if the service is running
	 */
	boolean isRunning(final String service);

	/**
	 * Sets or removes service from the list of services that are started
	 * automatically with the server. If an unknown service name is given,
	 * <code>false</code> is returned.</p>
	 * <p/>
	 * Changes will be effective after a restart of the server.
	 *
	 * @param service     The service to start.
	 * @param autostart whether the service has to be set or removed from the list
	 * @return <code>true</code> if the change was successful, or <code>false</code> if the service was unknown
	 */
	boolean setAutostart(final String service, final boolean autostart);

	/**
	 * Stops a service registered in this server.
	 *
	 * @param service The service to stop.
	 * @throws ServiceNotFoundException if the service is unknown
	 */
	void stopService(final String service) throws ServiceNotFoundException;


}
