package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.module.ComponentHandler;
import de.galbevo.firstspirit.module.WebAppDTO;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.server.module.ResourceConflictException;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The WebAppManager provides access to WebApps which are installed in the FirstSpirit server.
 * WebApps are provided by components of modules. Furthermore global WebApps can be managed.
 *
 * @see ModuleManager
 */
@PublicManager
public interface WebAppManager {
    /**
     * The name of this manager.<br>
     */
    String NAME = "WebAppManager";

    /**
     * Directory name for webApps; GLOBAL_WEBAPPS_DIR is built from it, so changing this value also
     * moves the global webApps folder.
     */
    String WEBAPPS_DIR = "webapps";
    /**
     * Derived from WEBAPPS_DIR: with the value "webapps" this resolves to "data/webapps", a
     * relative path.
     */
    String GLOBAL_WEBAPPS_DIR = "data/" + WEBAPPS_DIR;

    /**
     * Returns the descriptors of the existing webApps.
     *
     * @return an unordered set with the descriptors of the webApps.
     */
    Set<WebAppDescriptor> getWebAppDescriptors();

    /**
     * Returns the DTO of the webApp component with the given module and component name.
     *
     * @param moduleName    the name of the module that provides the webApp.
     * @param componentName the name of the webApp component.
     * @param webAppType    the webApp type.
     * @return the requested webApp, may be <code>null</code>.
     */
    WebAppDTO getWebAppDTO(String moduleName, String componentName, WebAppType webAppType);

    /**
     * Returns the handler of the webApp component with the given module and component name.
     *
     * @param moduleName    the name of the module that provides the webApp.
     * @param componentName the name of the webApp component.
     * @param webAppType    the webApp type.
     * @param connection    the connection to the server.
     * @return the requested WebAppHandler.
     */
    ComponentHandler<WebAppDescriptor, WebEnvironment> getWebAppHandlers(String moduleName, String componentName,
            WebAppType webAppType, Connection connection);

    /**
     * Returns the handler of the webApp component with the given module and component name.
     *
     * @param moduleName    the name of the module that provides the webApp.
     * @param componentName the name of the webApp component.
     * @param webAppType    the webApp type.
     * @param connection    the connection to the server.
     * @param delegate      the delegate to use for this WebApp-Handler
     * @return the requested WebAppHandler.
     */
    ComponentHandler<WebAppDescriptor, WebEnvironment> getWebAppHandlers(String moduleName, String componentName,
            WebAppType webAppType, Connection connection, SpecialistsBroker delegate);

    /**
     * Returns handlers for all webApp components of the given webApp type.
     *
     * @param webAppType     the webApp type.
     * @param connection     the connection to the server.
     * @param includeUnknown whether handlers of unknown components are initialized as well.
     * @return the requested WebAppHandlers.
     */
    Set<ComponentHandler<WebAppDescriptor, WebEnvironment>> getWebAppHandlers(WebAppType webAppType,
            Connection connection, boolean includeUnknown);

    /**
     * Returns handlers for all webApp components of the given webApp type.
     *
     * @param webAppType     the webApp type.
     * @param connection     the connection to the server.
     * @param includeUnknown whether handlers of unknown components are initialized as well.
     * @param delegate       the delegate to use for this WebApp-Handler
     * @return the requested WebAppHandlers.
     */
    Set<ComponentHandler<WebAppDescriptor, WebEnvironment>> getWebAppHandlers(WebAppType webAppType,
            Connection connection, boolean includeUnknown, SpecialistsBroker delegate);

    /**
     * Returns the usages of the given webApp component.
     *
     * @param moduleName    the name of the module that provides the webApp.
     * @param componentName the name of the webApp component.
     * @return a list of the usages of the webApp component.
     */
    List<WebAppDTO> getWebAppUsages(String moduleName, String componentName);

    /**
     * Installs the given webApp component.
     *
     * @param moduleName        the name of the module that provides the webApp.
     * @param componentName     the name of the webApp component.
     * @param webAppType        the webApp type.
     * @param forceUpdateWebXml whether the web.xml has to be updated.
     * @throws IOException When the installation failed.
     */
    void installWebApp(String moduleName, String componentName, WebAppType webAppType, boolean forceUpdateWebXml)
            throws IOException;

    /**
     * Updates a single WebApp.
     *
     * @param moduleName        the name of the module that provides the webApp.
     * @param componentName     the name of the webApp component.
     * @param webAppType        the webApp type.
     * @param forceUpdateWebXml whether the web.xml has to be updated.
     * @throws IOException when an error happens on updating
     * @see #installWebApp(String, String, WebAppType, boolean)
     */
    void updateWebApp(String moduleName, String componentName, WebAppType webAppType, boolean forceUpdateWebXml)
            throws IOException;

    /**
     * Updates the webApps related to the given modules.
     *
     * @param moduleNames names of the affected modules
     */
    void batchUpdate(Collection<String> moduleNames);

    /**
     * Returns the configuration folder of the given webApp component.
     *
     * @param moduleName      the name of the module that provides the webApp.
     * @param webAppComponent the name of the webApp component.
     * @param webAppType      the webApp type.
     * @return The configuration folder.
     */
    FileSystem<?> getConfDir(String moduleName, String webAppComponent, WebAppType webAppType);

    /**
     * Uninstalls the given webApp component.
     *
     * @param moduleName    the name of the module that provides the webApp.
     * @param componentName the name of the webApp component.
     * @param webAppType    the webApp type.
     */
    void uninstallWebApp(String moduleName, String componentName, WebAppType webAppType);

    /**
     * Checks for resource conflicts on the current system for the specified component.
     *
     * @param webAppComponent the descriptor of the WebApp component to check conflicts for
     * @param webAppType      the webApp type
     * @throws de.galbevo.firstspirit.server.module.ResourceConflictException
     *          when conflicts are detected
     */
    void checkWebAppComponentForResourceConflicts(WebAppDescriptor webAppComponent, WebAppType webAppType)
            throws ResourceConflictException;

    /**
     * Returns the scope of the component referenced by moduleName and componentName or
     * {@code null} if no such component exists.
     *
     * @param moduleName    the name of the module that provides the WebApp.
     * @param componentName the name of the component in the referenced module.
     * @return the scope of the WebApp component.
     */
    ComponentDescriptor.Scope getComponentScope(String moduleName, String componentName);

    /**
     * Returns whether the given component is installed.
     */
    boolean isComponentInstalled(String moduleName, String componentName);

    /**
     * Returns the global webApp types; the flag selects system ones, with its exact filtering
     * decided by the implementing side.
     */
    Collection<WebAppType> getGlobalWebApps(boolean system);

    /**
     * Returns the DTOs of all webApp components of the given type; includeUnknown controls whether
     * DTOs whose descriptor is unknown are part of the result. The proxy always requests them with
     * true and filters on its own.
     */
    Set<WebAppDTO> getWebAppDTOs(WebAppType webAppType, boolean includeUnknown);

    /**
     * Registers a global webApp under the given id, display name and context name and returns the
     * resulting type.
     */
    WebAppType addGlobalWebApp(String id, String name, String contextName);

    /**
     * Removes the global webApp registered under the given id.
     */
    void removeGlobalWebApp(String id);
}
