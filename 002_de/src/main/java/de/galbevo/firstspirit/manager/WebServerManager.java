package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.module.WebApplicationXmlMerge;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.WebServerHandler;
import de.galbevo.firstspirit.server.module.ResourceConflictException;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Manager to provide access to WebServers.
 * <p/>
 * <p>The management of a WebServer IS NOT available through this manager. For this please use the WebServerHandler.</p>
 */
@PublicManager
public interface WebServerManager {
    /**
     * The name of this manager.
     */
    String NAME = "WebServerManager";

    /**
     * Instance name used for the internal web server.
     */
    String WEBSERVER_INTERNAL_INSTANCE_NAME = "InternalJetty";
    /**
     * These module, component, instance and service names together identify the Jetty web server;
     * the name strings must match the names under which that module is installed.
     */
    String WEBSERVER_JETTY_MODULE_NAME = "FirstSpirit Jetty Server";
    String WEBSERVER_JETTY_MODULE_COMPONENT_NAME = "Jetty Web Server";
    String WEBSERVER_JETTY_INSTANCE_NAME = "FirstSpiritJetty";
    String WEBSERVER_JETTY_SERVICE_NAME = "JettyService";

    /**
     * File names of the web runtime jars, in a regular and an isolated variant.
     */
    String WEBRT_JAR_NAME = "fs-webrt.jar";
    String WEBRT_ISOLATED_JAR_NAME = "fs-isolated-webrt.jar";

    /**
     * Forces the next update of the main webApps.
     */
    void forceNextUpdateMainWebApps();

    /**
     * Returns the name of the configured WebServer.
     *
     * @param wrapperType the wrapper type
     * @return the name of the configured WebServer
     */
    String getConfiguredWebServer(WebAppType wrapperType);

    /**
     * Compares the current webserver module (name and version) to a given module.
     *
     * @param webServerName name of webserver module
     * @param version       version of webserver module
     * @param scope         scope of webserver module
     * @return true if given module and the module to install are identical, false otherwise
     */
    boolean compareWebServer(final String webServerName, final long version, final WebEnvironment.WebScope scope);

    /**
     * compares the currently installed webserver to a new one
     *
     * @param wrapperType formerly installed webserver wrapper type
     * @param version     the version of the new webserver component
     * @param scope       the scope of the new webserver component
     * @return true if given module and the module to install are identical, false otherwise
     */
    boolean compareWebServer(final WebAppType wrapperType, final long version, final WebEnvironment.WebScope scope);

    /**
     * Compares two webserver modules.
     *
     * @param webServer      first webserver module
     * @param webServerToUse second webserver module to compare against.
     * @return <tt>true</tt> if server is equal to webServerToUse, <tt>false</tt> otherwise.
     */
    boolean compareWebServer(final WebAppType webServer, final WebAppType webServerToUse);

    /**
     * Creates the war file of a webapp.
     *
     * @param wrapperType the webapp's wrapper type.
     * @return Stream to the war file
     * @throws WebApplicationXmlMerge.IllegalWebXmlDataException when the data could not be merged and a mandatory value is missing
     * @throws ResourceConflictException  when conflicts occurs with already used resources
     */
    FixedLengthInputStream createWar(final WebAppType wrapperType)
            throws WebApplicationXmlMerge.IllegalWebXmlDataException, ResourceConflictException;

    /**
     * Starts a web deploy scan.
     *
     * @param wrapperType        The webapp wrapper.
     * @param serverHandler      the first server handler.
     * @param otherServerHandler the second server handler.
     */
    void startWebAppDeployment(final WebAppType wrapperType, final WebServerHandler serverHandler,
            final WebServerHandler otherServerHandler);

    /**
     * Deploys the webapp with the given prefix.
     *
     * @param wrapperType       the webapps wrapper type
     * @param serverHandler     the server handler to deploy to
     * @param prefix            prefix of the considered webapp
     * @param instanceName      name of the instance
     * @param initialUsage      the initial usage
     * @param forceUpdateWebXml If the web.xml should be generated, even though it already exists.
     * @throws WebApplicationXmlMerge.IllegalWebXmlDataException if initial data in web.xml fragment is missing
     * @throws ResourceConflictException  when conflicts occurs with already used resources
     */
    void deployWar(WebAppType wrapperType, WebServerHandler serverHandler, String prefix,
            String instanceName, String initialUsage, boolean forceUpdateWebXml)
            throws WebApplicationXmlMerge.IllegalWebXmlDataException, ResourceConflictException;

    /**
     * Checks, whether an instance is deployed with the given name.<br>
     *
     * @param serverHandler the server handler.
     * @param prefix        the prefix, that identifies the deployment.
     * @param moduleName    name of the module
     * @param appName       name of the webapp
     * @return true, if the instance was deployed.
     */
    boolean isDeployed(WebServerHandler serverHandler, String prefix, String moduleName, String appName);

    /**
     * Removes all instances with the given prefix.<br>
     * This should be all instances deployed for the given module and application.<br>
     *
     * @param serverHandler the server handler.
     * @param moduleName    name of the module
     * @param appName       name of the webapp
     * @param prefix        prefix of the considered instance.
     */
    void undeployWar(WebServerHandler serverHandler, String moduleName, String appName, String prefix);

    /**
     * Installs/Updates a Webserver Webapp.
     *
     * @param webServerModule name of the webserver module
     * @param componentName   name of the component of the webserver module
     * @param instanceName    name of the instance
     * @throws IOException if webapp configuration is not valid
     */
    void installWebServer(String webServerModule, String componentName, String instanceName) throws IOException;

    /**
     * Checks the versions of the webservers.
     *
     * @param webServerVersion  The version of the new webServer component.
     * @param scope             The scope of the new webServer component.
     * @return the result of the check.
     */
    boolean checkVersion(long webServerVersion, WebEnvironment.WebScope scope);

    /**
     * Removes all services and jobs which use a given webserver.
     *
     * @param moduleName the name of the module.
     */
    void removeWebServerUsages(final String moduleName);

    /**
     * Removes web application from server.
     *
     * @param wsName    name of the webserver module
     * @param compoName name of the component of the webserver module
     * @param appName   name of the webapplication
     */
    void uninstallWebServer(final String wsName, final String compoName, final String appName);

    /**
     * Online preview does only work if preview servers are defined.
     *
     * @return number of possible preview servers
     */
    int getPreviewServerCount();

    /**
     * Returns a handler for the given name.
     *
     * @param connection the connection to the server.
     * @param name       the name of the webserver.
     * @return a handler for the WebServer.
     */
    WebServerHandler getWebServerHandler(Connection connection, String name);

    /**
     * Returns handlers for all available WebServers.
     *
     * @param connection the connection to the server.
     * @return a list of handlers for all available WebServers.
     */
    List<WebServerHandler> getWebServerHandlers(Connection connection);

    /**
     * Returns the webapp context name of the given wrapperId.
     *
     * @param wrapperType The webapp wrapper.
     * @return The webapp context name.
     */
    String getWebAppContextName(WebAppType wrapperType);

    /**
     * Returns the (vhost) context name of the given wrapperId.
     *
     * @param wrapperType The webApp wrapper.
     * @return The webservers context name.
     */
    String getContextName(WebAppType wrapperType);

    /**
     * Returns the (vhost) context path of the given wrapperId.
     *
     * @param wrapperType The webApp wrapper.
     * @return The path of the vhost.
     */
    String getContextPath(WebAppType wrapperType);

    /**
     * Returns the (vhost) context path.
     *
     * @param wrapperType          The webApp wrapper.
     * @param deployAsAbsolutePath This flag can be used to get a full qualified path.
     * @return The path of the vhost, optionally as absolute path.
     */
    String getAbsolutePath(WebAppType wrapperType, boolean deployAsAbsolutePath);

    /**
     * Returns the context path of the given module.
     *
     * @param version the module version.
     * @param scope   the module accessScope
     * @return The path of the vhost.
     */
    String getContextPath(long version, WebEnvironment.WebScope scope);

    /**
     * Returns the context path.
     *
     * @param version      the version number of the module.
     * @param scope        the accessScope of the module.
     * @param includeAppId include the AppId into the context path or not.
     * @return The path of the vhost.
     */
    String getAbsolutePath(long version, WebEnvironment.WebScope scope, boolean includeAppId);

    /**
     * Returns the prefix for www urls in the given environment for the given webserver module.
     *
     * @param version          the version of the module.
     * @param scope            the accessScope of the module.
     * @param serverName       the server name of site.
     * @param redirectAllowed  allow redirects.
     * @return the URL prefix.
     */
    String getUrlPrefix(long version, WebEnvironment.WebScope scope, String serverName, boolean redirectAllowed);

    /**
     * Return the url prefix for a webserver context.
     *
     * @param wrapperType      The webapp wrapper type to build the URL for.
     * @param serverName       The servername to be used.
     * @return The url prefix
     */
    String getUrlPrefix(WebAppType wrapperType, String serverName);

    /**
     * Returns the prefix for www urls in the given environment for the given webapp module.
     *
     * @param version    the version of the module.
     * @param scope      the accessScope of the module.
     * @param serverName the server name of site.
     * @return the URL prefix.
     */
    String getUrlPrefix(long version, WebEnvironment.WebScope scope, String serverName);

    /**
     * Returns the base Url for the given webserver.
     *
     * @param serverHandler The server handler to be used.
     * @return The url.
     */
    String getWebServerURL(WebServerHandler serverHandler);

    /**
     * Returns the internal Url for the given webserver.
     *
     * @param serverHandler The server handler to be used.
     * @return The url.
     */
    String getWebServerInternalURL(WebServerHandler serverHandler);

    /**
     * Determines the location of the webapp directory of the given web server.
     *
     * @param serverHandler The server handler to be used.
     * @return the location of the webapp directory
     */
    String getWebServerWebAppDirectoryPath(WebServerHandler serverHandler);

    /**
     * Retrieve the FileSystem for the given component.
     *
     * @param moduleName  Name of the module.
     * @param componentId Id of the component.
     * @param version     The module version.
     * @param dirType     The folder type.
     * @return The folder content.
     */
    FileSystem<?> getFileSystem(String moduleName, String componentId, String version, ModuleManager.DirType dirType);

    /**
     * Performs a core update for WebApps.
     */
    void updateCoreWebApps();

    /**
     * Performs a core update for global custom WebApps.
     */
    void updateGlobalCustomWebApps();

    /**
     * Performs an update for all WebApps affected by the given modules.
     *
     * @param componentIds    names of modules which were affected by the batch installation
     * @param userWebapps     the user-defined {@link WebAppType}s
     * @param customWebapps   the global custom {@link WebAppType}s
     */
    void updateRelatedWebApps(Collection<String> componentIds, Collection<WebAppType> userWebapps,
            Collection<WebAppType> customWebapps);

    /**
     * Installs the currently missing webapps to the internal web service.
     */
    void installMissingWebAppsOnInternalWebserver();

    /**
     * Returns the webApp types considered outdated; the result type is the same one accepted by
     * deployWebApps, so it can be passed there directly.
     */
    Collection<WebAppType> findOutdatedWebApps();

    /**
     * Deploys the given Webapps.
     *
     * @param webAppsToDeploy the webApps to deploy.
     * @return Whether deployment started successfully
     */
    boolean deployWebApps(final Iterable<WebAppType> webAppsToDeploy);

    /**
     * Undeploys the given webApps.
     *
     * @param webAppsToUndeploy the webApps to undeploy
     * @return Whether undeployment started successfully
     */
    boolean undeployWebApps(final Iterable<WebAppType> webAppsToUndeploy);

    /**
     * Reloads a webserver configuration.
     *
     * @param serverHandler The server-handler instance to be used.
     */
    void reloadConfiguration(WebServerHandler serverHandler);
}
