/*
 * Keeps track of the web-app components that installed modules provide, and installs, updates and
 * uninstalls them in per-web-app directories. On start it subscribes to module events and fills a
 * map keyed by component name from the module manager, leaving out the "System" module. Later
 * install, update and deactivate events add, replace or drop entries in that map. Installing
 * unpacks a component's web resources from its module zip into "lib" and ".ROOT" below a component
 * directory, then writes web.xml and version.txt and records a usage dependency. Global web-apps
 * live in server properties: a comma-separated GLOBAL_WEBAPPS list plus keys for each id.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.manager.WebAppManagerProxy;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.ComponentHandler;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.WebApp;
import de.galbevo.firstspirit.module.WebAppDTO;
import de.galbevo.firstspirit.module.WebEnvImpl;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.WebServerHandler;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ModuleEvent;
import de.galbevo.firstspirit.server.event.ModuleEventFilter;
import de.galbevo.firstspirit.server.io.ServerFileSystemManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Acts as the manager behind the WebAppManager interface and as the listener for the module events
 * that keep _webApps current.
 */
public class WebAppManagerImpl extends AbstractManager implements EventListener<ModuleEvent>, WebAppManager {

    /**
     * Not a logger: this class object is passed to the Logging calls as their category.
     */
    private static final Class<WebAppManagerImpl> LOGGER = WebAppManagerImpl.class;
    /**
     * The presence of this file in a component directory is what marks that directory as
     * installed. Its content is the installed version that getWebApp and updateWebApp read back.
     */
    static final String INSTALLED_VERSION_FILENAME = "version.txt";
    /**
     * Unpacked web resources go below this subdirectory of the component directory. Jar files
     * without an explicit target go to "lib" instead.
     */
    static final String WEBAPP_ROOT_DIR = ".ROOT";

    /**
     * Keyed by component name only, not by module. Components with the same name in different
     * modules therefore share one slot, which is why MODULE_INSTALLED uses putIfAbsent and logs a
     * duplicate.
     */
    private final ConcurrentMap<String, WebAppDescriptor> _webApps = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "WebAppManager";
    }

    @Override
    public Class<?> getManagerInterface() {
        return WebAppManager.class;
    }

    @Override
    public Class<? extends ManagerCallHandler> getClientHandler() {
        return WebAppManagerProxy.class;
    }

    @Override
    public ManagerCallHandler _getServerHandler() {
        // Builds a new handler on each call, bound to the host and to this manager.
        return new DefaultServerHandler(getHost(), this);
    }

    @Override
    public void startManager() {
        // The base class starts first, then the event listener is added, then the map is seeded,
        // and last the conflict scan runs. That scan only logs warnings, so conflicts never stop
        // startup.
        super.startManager();
        getManager(EventManager.class).addEventListener(new ModuleEventFilter(), this);

        final Collection<ComponentDescriptor> webApps = getModuleManager().getComponents(WebAppDescriptor.class);
        for (final ComponentDescriptor webApp : webApps) {
            // Web-apps of the module named "System" never enter the map, so the name-based
            // getWebAppHandlers rejects them as unknown.
            if (!"System".equals(webApp.getModuleName())) {
                _webApps.put(webApp.getName(), (WebAppDescriptor) webApp);
            }
        }

        scanForResourceConflicts();
    }

    @Override
    public void stopManager() {
        // The listener is removed before the base class stops, so no module event reaches a
        // manager that is shutting down.
        getManager(EventManager.class).removeEventListener(this);
        super.stopManager();
    }

    @Override
    public void onEvent(final ModuleEvent event) {
        // If the module can no longer be found, the event is ignored. Otherwise each web-app
        // component of the module is handled on its own.
        final ModuleDescriptor moduleDescriptor = getModuleManager().getModule(event.getModuleName());
        if (moduleDescriptor != null) {
            for (final ComponentDescriptor componentDescriptor : moduleDescriptor.getComponents()) {
                if (componentDescriptor instanceof WebAppDescriptor) {
                    onEvent(event, (WebAppDescriptor) componentDescriptor);
                }
            }
        }
    }

    private void onEvent(final ModuleEvent event, final WebAppDescriptor descriptor) {
        // MODULE_INSTALLED keeps the first descriptor under a name and only logs a later one.
        // MODULE_UPDATED overwrites the entry, and MODULE_DEACTIVATING removes it. Any other
        // operation leaves the map as it is.
        switch (event.getOperation()) {
            case MODULE_INSTALLED: {
                if (_webApps.putIfAbsent(descriptor.getName(), descriptor) != null) {
                    Logging.logError("duplicate web-app '" + descriptor.getName() + '\'', WebAppManagerImpl.class);
                }
                break;
            }
            case MODULE_UPDATED: {
                _webApps.put(descriptor.getName(), descriptor);
                break;
            }
            case MODULE_DEACTIVATING: {
                _webApps.remove(descriptor.getName());
                break;
            }
        }
    }

    @Override
    public Set<WebAppDescriptor> getWebAppDescriptors() {
        // Returns a copy, so callers can change the set without touching the map.
        return new HashSet<>(_webApps.values());
    }

    @Override
    public ComponentHandler<WebAppDescriptor, WebEnvironment> getWebAppHandlers(final String moduleName, final String
        componentName, final WebAppType webAppType, final Connection connection) {

        return getWebAppHandlers(moduleName, componentName, webAppType, connection, null);
    }

    @Override
    public ComponentHandler<WebAppDescriptor, WebEnvironment> getWebAppHandlers(final String moduleName, final String
            componentName, final WebAppType webAppType, final Connection connection,
                                                                                final SpecialistsBroker delegate) {

        // The lookup uses componentName alone; moduleName only appears in the exception text. An
        // unknown descriptor gets a handler with a null environment, and every other descriptor
        // gets an environment built for the given web-app type.
        final ComponentHandler<WebAppDescriptor, WebEnvironment> componentHandler = new ComponentHandler<>();
        final WebAppDescriptor descriptor = _webApps.get(componentName);
        if (descriptor == null) {
            throw new IllegalArgumentException("Unknown WebApp " + moduleName + '.' + componentName);
        }
        if (descriptor.isUnknown()) {
            componentHandler.init(descriptor, null);
        } else {
            WebEnvironment webEnvironment = getEnvironment(descriptor, connection, webAppType);
            componentHandler.init(descriptor, webEnvironment);
        }
        return componentHandler;
    }

    @Override
    public Set<ComponentHandler<WebAppDescriptor, WebEnvironment>> getWebAppHandlers(WebAppType webAppType, Connection
        connection, boolean includeUnknown) {

        return getWebAppHandlers(webAppType, connection, includeUnknown, null);
    }

    @Override
    public Set<ComponentHandler<WebAppDescriptor, WebEnvironment>> getWebAppHandlers(WebAppType webAppType, Connection
            connection, boolean includeUnknown, SpecialistsBroker delegate) {

        // The descriptors come from the web-app's directory on disk, not from _webApps. Known ones
        // get an environment, and unknown ones get a null environment when includeUnknown is set.
        final Set<ComponentHandler<WebAppDescriptor, WebEnvironment>> result = new HashSet<>();
        final Set<WebAppDescriptor> webAppDescriptors = getWebAppDescriptors(webAppType, includeUnknown);
        for (WebAppDescriptor descriptor : webAppDescriptors) {
            final ComponentHandler<WebAppDescriptor, WebEnvironment> componentHandler = new ComponentHandler<>();
            if (!descriptor.isUnknown()) {
                WebEnvironment webEnvironment = getEnvironment(descriptor, connection, webAppType);
                componentHandler.init(descriptor, webEnvironment);
                result.add(componentHandler);
            } else if (includeUnknown) {
                componentHandler.init(descriptor, null);
                result.add(componentHandler);
            }
        }
        return result;
    }

    private Set<WebAppDescriptor> getWebAppDescriptors(final WebAppType webAppType, final boolean includeUnknown) {
        // What a web-app contains is read from its directory: each installed component has a
        // subdirectory there.
        return getInstalledVersionedDescriptors(getModuleManager().getWebAppsDir(webAppType),
                WebAppDescriptor.class, includeUnknown);
    }

    /**
     * Returns the set of modules/components contained in a given <b>searchDirectory</b>.
     * Components without module descriptor are only returned if <b>includeUnknown</b> is set.
     *
     * @return set of modules/components contained in directory
     */
    private <D extends ComponentDescriptor> Set<D> getInstalledVersionedDescriptors(
            final File searchDirectory, final Class<D> descriptorClass, final boolean includeUnknown) {

        // A subdirectory counts only if it holds version.txt and its name splits on "." into
        // exactly two parts, module and component. For example "shop.search" gives module "shop"
        // and component "search". "my.shop.search" has three parts, so it is logged as illegal and
        // skipped. Plain files and directories without version.txt are skipped silently. A missing
        // search directory gives an empty set.
        final Set<D> relevantApplications = new HashSet<>();
        if (searchDirectory.exists()) {
            // listFiles returns null when the path cannot be listed, for example because it is not
            // a directory.
            File[] files = searchDirectory.listFiles();
            if (files == null) {
                // nothing to process
                return relevantApplications;
            }
            for (final File subEntry : files) {
                if (subEntry.isDirectory()) {
                    File versionFile = new File(subEntry, INSTALLED_VERSION_FILENAME);
                    if (versionFile.exists()) {
                        final String directoryName = subEntry.getName();
                        final String[] strings = directoryName.split("\\.");
                        if (strings.length == 2) {
                            final ModuleDescriptor module = getModuleManager().getModule(strings[0]);
                            if (module != null) {
                                // A component that the module still declares is used as it is, and
                                // continue skips the unknown-descriptor fallback.
                                final D component = module.getComponentByName(descriptorClass, strings[1]);
                                if (component != null) {
                                    relevantApplications.add(component);
                                    continue;
                                }
                            }

                            // This point is reached when the module or the component is not
                            // registered. Such a directory is reported as an unknown descriptor
                            // only on request, carrying the version found in its version.txt.
                            if (includeUnknown) {
                                final String version = FileUtilities.fileToString(versionFile);
                                final D unknown = getUnknownDescriptor(descriptorClass, strings[0], strings[1],
                                        version);
                                if (unknown != null) {
                                    relevantApplications.add(unknown);
                                }
                            }
                        } else {
                            Logging.logWarning("modules directory contains directory with illegal name '"
                                    + directoryName + "'.", LOGGER);
                        }
                    }
                }
            }
        }
        return relevantApplications;
    }

    /**
     * Builds an unknown descriptor by reflection. The class needs a public constructor taking
     * three Strings, and the arguments are passed as component name, module name, version, which
     * is not the order of this method's parameters. A missing constructor yields null silently,
     * and any other failure is logged at debug level and also yields null.
     */
    private static <D extends ComponentDescriptor> D getUnknownDescriptor(final Class<D> descriptorClass,
                                                                          final String moduleName, final String
                                                                                  componentName, final String
                                                                                  version) {
        try {
            final Constructor<D> constructor = descriptorClass.getConstructor(String.class, String.class, String
                    .class);
            return constructor.newInstance(componentName, moduleName, version);
        } catch (final NoSuchMethodException ignored) {
            // cannot create unknown descriptor
        } catch (final Exception e) {
            Logging.logDebug("cannot create unknown descriptor for " + descriptorClass, e, LOGGER);
        }
        return null;
    }

    private void scanForResourceConflicts() {
        // The built-in global web-apps are scanned first, together with every valid custom one,
        // and then four scopes for each project.
        for (final WebAppType globalWebApp : getGlobalWebApps(true)) {
            scanForResourceConflictsInWebApp(globalWebApp);
        }
        for (ProjectDTO projectDTO : getManager(ProjectManager.class).getProjects()) {
            scanForResourceConflictsInWebApp(new WebAppType(projectDTO.getID(), WebEnvironment.WebScope.PREVIEW));
            scanForResourceConflictsInWebApp(new WebAppType(projectDTO.getID(), WebEnvironment.WebScope.STAGING));
            scanForResourceConflictsInWebApp(new WebAppType(projectDTO.getID(), WebEnvironment.WebScope.LIVE));
            scanForResourceConflictsInWebApp(new WebAppType(projectDTO.getID(), WebEnvironment.WebScope.WEBEDIT));
        }
    }

    private void scanForResourceConflictsInWebApp(final WebAppType webAppToScan) {
        // Each web-app gets its own ResourceInfo, so conflicts are only detected among components
        // of the same web-app. Unknown components are left out of the scan.
        final ResourceInfo<WebAppDescriptor> resourceInfo = new ResourceInfo<>();
        for (final WebAppDescriptor webAppDescriptor : getWebAppDescriptors(webAppToScan, false)) {
            for (final AbstractDescriptor.ResourceDescriptor resourceDescriptor : webAppDescriptor.getWebResources()) {
                try {
                    resourceInfo.addResource(webAppDescriptor, resourceDescriptor);
                } catch (final ResourceConflictException e) {
                    // A conflict is logged and the scan goes on with the next resource, so one
                    // conflict does not hide the ones after it.
                    Logging.logWarning("Detected conflict for web component '" + webAppDescriptor.getName()
                        + "' in webapp '" + webAppToScan.getId() + "'.", e, LOGGER);
                }
            }
        }
    }

    @Override
    public List<WebAppDTO> getWebAppUsages(final String moduleName, final String componentName) {
        final List<WebAppDTO> result = new ArrayList<>();
        // A dependency matches only when both module and component names are equal. Its info holds
        // either a WebScope, for a project web-app, or a String id, for a global web-app, which
        // mirrors what installWebApp records. Info of any other type is skipped.
        for (final ModuleDependency dependency : getModuleManager().getModuleDependencies()) {
            if (moduleName.equals(dependency.getModuleName())
                && componentName.equals(dependency.getComponentName())) {

                final Object depInfo = dependency.getInfo();
                if (depInfo instanceof WebEnvironment.WebScope) {
                    // getWebAppDTO returns null when the module or component is gone, so the list
                    // can contain null entries.
                    result.add(getWebAppDTO(moduleName, componentName, new WebAppType(dependency.getProjectId(),
                            (WebEnvironment.WebScope) depInfo)));
                } else if (depInfo instanceof String) {
                    result.add(getWebAppDTO(moduleName, componentName, WebAppType.fromId((String) depInfo)));
                }
            }
        }
        return result;
    }

    public WebAppDTO getWebAppDTO(final String moduleName, final String name, final WebAppType webAppType) {
        // Goes from module to component, so this method and getWebAppHandlers can disagree about
        // which descriptor a name refers to.
        final ModuleDescriptor module = getModuleManager().getModule(moduleName);
        final WebAppDescriptor descriptor = module != null ? module.getComponentByName(WebAppDescriptor.class, name) : null;
        if (descriptor != null) {
            final WebEnvironment webEnvironment = getEnvironment(descriptor, getServerConnection(), webAppType);
            return getWebAppDTO(descriptor, webEnvironment);
        }
        return null;
    }

    public Set<WebAppDTO> getWebAppDTOs(final WebAppType webAppType, boolean includeUnknown) {
        final Set<WebAppDTO> result = new HashSet<>();
        // Like getWebAppHandlers for a type, but it produces DTOs built with the server's own
        // connection.
        final Set<WebAppDescriptor> webAppDescriptors = getWebAppDescriptors(webAppType, includeUnknown);
        for (final WebAppDescriptor descriptor : webAppDescriptors) {
            if (descriptor.isUnknown()) {
                result.add(getWebAppDTO(descriptor, null));
            } else {
                WebEnvironment webEnvironment = getEnvironment(descriptor, getServerConnection(), webAppType);
                result.add(getWebAppDTO(descriptor, webEnvironment));
            }
        }
        return result;
    }

    @Override
    public WebAppType addGlobalWebApp(final String id, final String name, final String contextName) {
        // An id that already names a global web-app is rejected, including the built-in ones,
        // because getGlobalWebApps(true) also returns them.
        final WebAppType webAppType = WebAppType.fromId(id);
        final Collection<WebAppType> globalWebApps = getGlobalWebApps(true);
        if (globalWebApps.contains(webAppType)) {
            throw new IllegalArgumentException("global web-app with id '" + id + "' already exists!");
        }

        // check if a web-app with the same context already exists
        final ServerManager srvMgr = getManager(ServerManager.class);
        for (final WebAppType globalWebApp : globalWebApps) {
            // The stored context path defaults to "". A contextName of "" therefore also clashes
            // with any global web-app that has no context path property.
            if (contextName.equals(srvMgr.getProperty(globalWebApp.getContextPathPropertyKey(), ""))) {
                throw new IllegalArgumentException("global web-app '" + globalWebApp.getId()
                    + "' has same context '" + contextName + "'!");
            }
        }

        // The directory is created before the properties are written. The result of mkdirs is not
        // checked.
        final File webAppDir = getModuleManager().getWebAppsDir(webAppType);
        webAppDir.mkdirs();

        // register global web-app in server properties
        srvMgr.setProperty(webAppType.getNamePropertyKey(), name);
        srvMgr.setProperty(webAppType.getContextPathPropertyKey(), contextName);
        // The active web server starts as "", not missing. isCustomGlobalWebAppValid does not need
        // this key.
        srvMgr.setProperty(webAppType.getActiveWebServerPropertyKey(), "");
        srvMgr.setProperty("WEBAPP_" + id + "_CONFIG_CHANGED", "false");

        // add new webApp to GLOBAL_WEBAPPS list
        final LinkedHashSet<String> global_webapps = new LinkedHashSet<>(
                Arrays.asList(srvMgr.getProperty("GLOBAL_WEBAPPS").split(",")));
        global_webapps.remove(""); // remove empty dummy
        global_webapps.add(id);
        srvMgr.setProperty("GLOBAL_WEBAPPS", StringUtil.toString(",", global_webapps));

        return webAppType;
    }

    @Override
    public void removeGlobalWebApp(final String id) {
        // Runs in this order: check the id, undeploy it from its active web server, remove the
        // properties, drop its usage dependencies, and delete its directory. A failed undeploy is
        // logged and the removal still goes on.
        final ServerManager srvMgr = getManager(ServerManager.class);
        final LinkedHashSet<String> globalWebApps = new LinkedHashSet<>(
                Arrays.asList(srvMgr.getProperty("GLOBAL_WEBAPPS").split(",")));

        // Only custom ids from GLOBAL_WEBAPPS are accepted, so the built-in global web-apps cannot
        // be removed here.
        if (!globalWebApps.contains(id)) {
            throw new IllegalArgumentException("unknown global web-app id: " + id);
        }

        final WebAppType webAppType = WebAppType.fromId(id);
        final String activeWebServer = srvMgr.getProperty(webAppType.getActiveWebServerPropertyKey(), null);

        final WebServerManager webSrvMgr = getManager(WebServerManager.class);
        // null means no active web server key is stored. The "" that addGlobalWebApp writes is not
        // null, so a lookup with an empty name happens, and a null handler simply skips the
        // undeploy.
        if (activeWebServer != null) {
            final WebServerHandler webSrvHandler = webSrvMgr.getWebServerHandler(null, activeWebServer);
            if (webSrvHandler != null) {
                final String contextPath = srvMgr.getProperty(webAppType.getContextPathPropertyKey(), "");
                // A handler that cannot report deploy state is asked to undeploy anyway. Otherwise
                // it undeploys only when the id is deployed at the context path, which is passed
                // for both path arguments.
                if (!webSrvHandler.supportsDeployState()
                        || webSrvHandler.isDeployed(id, contextPath, contextPath)) {
                    if (webSrvHandler.supportsUndeploy()) {
                        try {
                            webSrvHandler.undeploy(id, contextPath, contextPath);
                        } catch (Exception e) {
                            Logging.logError("Global web-app '" + id + "' could not be undeployed from web-server '"
                                    + webSrvHandler.getInstanceName() + "' !", e, LOGGER);
                        }
                    }
                }
            }
        }//end if activeWebServer

        // Drops the empty entry left by splitting an empty property, the same way addGlobalWebApp
        // does.
        globalWebApps.remove("");
        globalWebApps.remove(id);
        srvMgr.setProperty("GLOBAL_WEBAPPS", StringUtil.toString(",", globalWebApps));
        srvMgr.removeProperty(webAppType.getNamePropertyKey());
        srvMgr.removeProperty(webAppType.getContextPathPropertyKey());
        srvMgr.removeProperty(webAppType.getActiveWebServerPropertyKey());
        srvMgr.removeProperty(webAppType.getUrlPropertyKey());
        srvMgr.removeProperty("WEBAPP_" + id + "_CONFIG_CHANGED");

        // remove all module dependencies
        final ServerModuleManager moduleMgr = getModuleManager();
        for (ModuleDependency dependency : moduleMgr.getModuleDependencies()) {
            // Only dependencies with project id -1 whose info equals this id are removed. Project
            // usages of the same component stay.
            if (dependency.getProjectId() == -1L
                && id.equals(dependency.getInfo())) {
                moduleMgr.removeUsageDependency(dependency);
            }
        }

        // cleanup files
        final File webAppDir = moduleMgr.getWebAppsDir(webAppType);
        // The files are deleted last, after the undeploy, the properties and the dependencies have
        // been handled.
        FileUtilities.deleteTree(webAppDir);
    }

    /**
     * Converts a WebAppDescriptor and its environment to a WebAppDTO object.
     */
    private WebAppDTO getWebAppDTO(final WebAppDescriptor descriptor, final WebEnvironment environment) {
        // An unknown descriptor gets a DTO that carries only the descriptor, and its environment
        // may be null. For the others, the configuration file system is registered with
        // ServerFileSystemManager on every call, and the returned handle goes into the DTO. The
        // cast requires an environment built by getEnvironment. An IOException is logged and
        // yields null.
        try {
            WebAppDTO appDTO = new WebAppDTO();
            appDTO.setDescriptor(descriptor);
            if (!descriptor.isUnknown()) {
                appDTO.setProjectId(environment.getProjectId());
                FileSystem<?> fileSystem = environment.getConfDir();
                int handle = getHost().getManager(ServerFileSystemManager.class).register
                    (fileSystem);
                appDTO.setFileSystemHandle(handle);
                appDTO.setInstalledVersion(environment.getInstalledVersion());
                appDTO.setType(((WebEnvImpl) environment).getWebAppType());
            }
            return appDTO;
        } catch (IOException e) {
            Logging.logError("error occured during creation of WebAppDTO object for WebApp " + descriptor.getName(), e,
                    LOGGER);
            return null;
        }
    }

    public WebEnvironment getEnvironment(final WebAppDescriptor webApp, final Connection connection,
                                         final WebAppType webAppType) {

        // The installed version comes from the module manager for this component and web-app type,
        // not from reading version.txt directly.
        final EnvironmentDescriptor descriptor = EnvironmentDescriptor.create(webApp, webAppType);
        return new WebEnvImpl((ServerConnection) connection, descriptor,
            getModuleManager().getInstalledVersion(descriptor));
    }

    @Override
    public void installWebApp(final String moduleName, final String componentName,
                              final WebAppType webAppType, final boolean forceUpdateWebXml) throws IOException {
        getHost().signalStarting(180);
        // The component directory lies below the web-app's directory and is named by
        // WebAppUtil.getComponentId.
        final File targetDir = new File(getModuleManager().getWebAppsDir(webAppType),
                WebAppUtil.getComponentId(moduleName, componentName));
        if (webAppType.isGlobal()) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("installing web-component '" + moduleName + '/' + componentName
                    + "' to global web-app '" + webAppType.getId() + "' ...", LOGGER);
            }
        } else {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("installing web-app '" + moduleName + '/' + componentName + "' to project "
                    + webAppType.getProjectId() + ", " + webAppType.getWebScope() + "-scope ...", LOGGER);
            }
        }

        // prepare relevant directories
        boolean callHookMethod = false;
        // The installed hook runs only when this call creates the component directory. Reinstalls
        // and updates keep the directory and skip the hook.
        if (!targetDir.isDirectory()) {
            callHookMethod = true;
            targetDir.mkdirs();
        }

        final ModuleDescriptor module = getModuleManager().getModule(moduleName);
        final WebAppDescriptor webAppDescriptor = module != null
                ? module.getComponentByName(WebAppDescriptor.class, componentName) : null;
        // The descriptor is looked up after the directory has been created, so this exception can
        // leave an empty component directory behind.
        if (webAppDescriptor == null) {
            throw new IllegalStateException("expected component " + componentName + " does not exists");
        }

        final ResourceInfo<WebAppDescriptor> resourceInfo = new ResourceInfo<>();
        final ServerManager serverManager = getManager(ServerManager.class);

        // reset library and resource directories
        final File targetLibDir = new File(targetDir, "lib");
        // lib and .ROOT are emptied, or created, so files from an earlier version do not survive.
        // web.xml and version.txt sit one level up and are not reset.
        resetDirectory(targetLibDir.toPath());
        final File targetRoot = new File(targetDir, WEBAPP_ROOT_DIR);
        resetDirectory(targetRoot.toPath());

        // unpack jar/zip for web-app(s)
        try (ZipFile zipFile = getModuleManager().getModuleZip(moduleName)) {
            // Every declared resource must exist in the module zip. A missing one throws
            // FileNotFoundException after the directories have already been reset.
            for (final AbstractDescriptor.ResourceDescriptor resourceDescriptor : webAppDescriptor.getWebResources()) {
                String resource = resourceDescriptor.getResource();
            	final ZipEntry zipEntry = zipFile.getEntry(resource);
                if (zipEntry == null) {
                    throw new FileNotFoundException("web-resource entry " + resource + " does not exist!");
                }

            	final String resTarget = resourceDescriptor.getTarget();
                if (zipEntry.isDirectory()) {
                    // A directory entry is unpacked below .ROOT, into its target if one is set and
                    // otherwise under the entry's own name.
                    FileUtilities.unzipDirectory(zipFile, zipEntry, new File(targetRoot,
                        resTarget != null ? resTarget : zipEntry.getName()));
                } else {
                    // ensure target name does not contain any paths
                    if (resource.contains("/")) {
                        // Keeps only the file name. For example "files/lib/search.jar" with no
                        // target becomes lib/search.jar, "web/index.html" becomes
                        // .ROOT/index.html, and with target "static" it becomes
                        // .ROOT/static/index.html.
                        resource = resource.substring(resource.lastIndexOf('/') + 1);
                    }

                    // write file to root directory or 'lib' subdirectory (if it's a jar file)
                    // or to user defined directory
                    final File target;
                    // Placement rule: an explicit target goes below .ROOT, otherwise jars go to
                    // "lib" and every other file goes directly into .ROOT.
                    if (resTarget != null) {
                        target = new File(targetRoot, resTarget);
                    } else {
                        if (resource.endsWith(".jar")) {
                            target = targetLibDir;
                        } else {
                            target = targetRoot;
                        }
                    }

                    // perform unzipping
                    FileUtilities.unzipFile(zipFile, zipEntry, new File(target, resource));
                }
            }

            // try to unpack web.xml
            final WebEnvironment environment = getEnvironment(webAppDescriptor, getServerConnection(), webAppType);
            // An existing custom web.xml is kept unless the caller forces the update. After a
            // forced or default write it is marked as not custom, so later installs overwrite it
            // again.
            if (forceUpdateWebXml || !environment.hasCustomWebXml()) {
                final ZipEntry webXmlEntry = zipFile.getEntry(webAppDescriptor.getWebXml());
                if (webXmlEntry == null) {
                    throw new FileNotFoundException("web-xml entry '" + webAppDescriptor.getWebXml() + "' not " +
                        "found!");
                }

                // Unlike the resources, web.xml goes directly into the component directory, next
                // to version.txt.
                FileUtilities.unzipFile(zipFile, webXmlEntry, new File(targetDir, "web.xml"));
                environment.setCustomWebXml(false);
            }

            // write version to file
            FileUtilities.saveStringToFile(new File(targetDir, INSTALLED_VERSION_FILENAME), webAppDescriptor.getVersion());

            // installed function should only be called if target directory does not exist
            final WebApp webApp = getWebApp(moduleName, componentName, webAppType, getServerConnection());
            // getWebApp instantiates the control class on every install, even when the hook will
            // not run.
            if (callHookMethod && webApp != null) {
                webApp.installed();
            }

            // The dependency's info is the global web-app id or the project scope, which is what
            // getWebAppUsages and removeGlobalWebApp match against later.
            getModuleManager().addUsageDependency(
                    new ModuleDependency(moduleName, componentName, webAppType.getProjectId(),
                            webAppDescriptor.getVersion(), webAppType.isGlobal() ? webAppType.getId() :
                                    webAppType.getWebScope()));
        }
    }

    public WebApp getWebApp(final String moduleName, final String componentName, final WebAppType webAppType, final Connection connection) {
        // Unknown module or component throws IllegalArgumentException. A component without a
        // control class yields null.
        ModuleDescriptor moduleFile = getModuleManager().getModule(moduleName);
        WebAppDescriptor webAppDescriptor = moduleFile != null
                ? moduleFile.getComponentByName(WebAppDescriptor.class, componentName) : null;
        if (webAppDescriptor != null) {
            String appClass = webAppDescriptor.getComponentClass();
            if (appClass != null) {
                //create new instance of control-class
                try {
                    // The class is loaded with the module's class loader and cast without a check.
                    // Each call builds and inits a new instance.
                    final Class<? extends WebApp> controlClass = (Class<? extends WebApp>) getModuleManager().getClassLoader(moduleName)
                            .loadClass(appClass);
                    final WebApp webApp = controlClass.newInstance();
                    final File targetDir = new File(getModuleManager().getWebAppsDir(webAppType),
                            WebAppUtil.getComponentId(moduleName, componentName));
                    // The version is read from version.txt, so the component is expected to be
                    // installed in this web-app already.
                    final String version = FileUtilities.fileToString(new File(targetDir, INSTALLED_VERSION_FILENAME));
                    WebEnvironment webEnvironment = new WebEnvImpl((ServerConnection) connection,
                            EnvironmentDescriptor.create(webAppDescriptor, webAppType), version);
                    webApp.init(webAppDescriptor, webEnvironment);
                    return webApp;
                } catch (final IllegalAccessException e) {
                    throw new IllegalStateException("Can't access configuration directory for WebApplication " + componentName
                            + ", project id " + webAppType.getProjectId() + " and scope " + webAppType.getId(), e);
                } catch (final InstantiationException e) {
                    throw new IllegalStateException("Error during Instantiation of Control class "
                            + appClass + " for WebApplication " + componentName, e);
                } catch (final ClassNotFoundException e) {
                    throw new IllegalStateException("Control class " + appClass
                            + " for WebApplication " + componentName + " not found", e);
                }
            }
        } else {
            throw new IllegalArgumentException("Component " + componentName + " does not exists");
        }
        return null;
    }

    @Override
    public void updateWebApp(final String moduleName, final String componentName, final WebAppType webAppType,
                             final boolean forceUpdateWebXml) throws IOException {
        final File targetDir = new File(getModuleManager().getWebAppsDir(webAppType),
                WebAppUtil.getComponentId(moduleName, componentName));
        // The old version has to be read before installWebApp overwrites version.txt, so it can be
        // handed to the updated hook.
        final String oldVersion = FileUtilities.fileToString(new File(targetDir, INSTALLED_VERSION_FILENAME));

        // update environment
        installWebApp(moduleName, componentName, webAppType, forceUpdateWebXml);

        // call 'updated' hook, if implemented
        WebApp webApp = getWebApp(moduleName, componentName, webAppType, getServerConnection());
        if (webApp != null) {
        	webApp.updated(oldVersion);
        }
    }

    @Override
    public void batchUpdate(Collection<String> moduleNames) {
        // Each recorded usage of each web-app component in the named modules is reinstalled
        // without forcing web.xml. An IOException for one usage is logged and the loop continues,
        // and an unknown module name is logged as a warning.
        for (final String moduleName : moduleNames) {
            final ModuleDescriptor module = getManager(ModuleManager.class).getModule(moduleName);
            if (module != null) {
                for (final ComponentDescriptor component : module.getComponents()) {
                    if (component instanceof WebAppDescriptor) {
                        // Usages come from the recorded dependencies, so a web-app where the
                        // component was never installed through installWebApp is not updated.
                        final List<WebAppDTO> usages = getWebAppUsages(moduleName, component.getName());
                        for (final WebAppDTO webAppDTO : usages) {
                            try {
                                Logging.logInfo("update web-app '" + moduleName + '.' + component.getName()
                                    + "' ...", LOGGER);
                                updateWebApp(moduleName, component.getName(), webAppDTO.getType(), false);
                            } catch (IOException e) {
                                Logging.logError("couldn't update web-app '" + moduleName + '.' + component.getName()
                                    + "'!", e, LOGGER);
                            }
                        }
                    }
                }
            } else {
                Logging.logWarning("couldn't update module '" + moduleName + "', module not found!", LOGGER);
            }
        }
    }

    public FileSystem<?> getConfDir(final String moduleName, final String webAppComponent, final WebAppType webAppType) {
        // The configuration directory is addressed by an environment descriptor with WEB scope,
        // for the web-app's project id and type.
        return getModuleManager().getFileSystem(new EnvironmentDescriptor(moduleName, webAppComponent, ComponentDescriptor.Scope.WEB,
                webAppType.getProjectId(), webAppType), ModuleManager.DirType.CONF);
    }

    @Override
    public void uninstallWebApp(final String moduleName, final String componentName, final WebAppType webAppType) {
        // The hook and the dependency removal happen only while the module still declares the
        // component. The finally block removes the dependency even when uninstalling() throws. The
        // environment cleanup below always runs.
        if (isComponentInstalled(moduleName, componentName)) {
            try {
                WebApp webApp = getWebApp(moduleName, componentName, webAppType, getServerConnection());
                if (webApp != null) {
                    webApp.uninstalling();
                }
            } finally {
                getModuleManager().removeUsageDependency(
                        new ModuleDependency(moduleName, componentName, webAppType.getProjectId(),
                                null, webAppType.isGlobal() ? webAppType.getId() :
                                        webAppType.getWebScope()));
            }
        }

        getManager(ServerModuleManager.class)
                .cleanupEnvironment(new EnvironmentDescriptor(moduleName, componentName, ComponentDescriptor.Scope.WEB,
                        webAppType.getProjectId(), webAppType));
    }

    @Override
    public void checkWebAppComponentForResourceConflicts(WebAppDescriptor webAppComponent,
                                                         WebAppType webAppType) throws ResourceConflictException {
        // Unknown components are included as well. An older copy of the candidate, matched by
        // module and name, is dropped, and the candidate is put first. The first
        // ResourceConflictException from addResource propagates, and the method returns normally
        // when no conflict exists.
        final ResourceInfo<WebAppDescriptor> resourceInfo = new ResourceInfo<>();
        // get installed web components
        final List<WebAppDescriptor> installedWebAppComponents = new ArrayList<>(getWebAppDescriptors(webAppType, true));
        // remove possible duplicate
        final Predicate<WebAppDescriptor> sameComponent =
                component -> component.getModuleName().equals(webAppComponent.getModuleName())
                                && component.getName().equals(webAppComponent.getName());
        installedWebAppComponents.removeIf(sameComponent);
        // add requested component first
        installedWebAppComponents.add(0, webAppComponent);
        // scan resources
        for (final WebAppDescriptor component : installedWebAppComponents) {
            for (final AbstractDescriptor.ResourceDescriptor resourceDescriptor : component.getWebResources()) {
                resourceInfo.addResource(component, resourceDescriptor);
            }
        }

    }

    @Override
    public boolean isComponentInstalled(String moduleName, String componentName) {
        // Checks only the module descriptor, for a component of any type with that name, not
        // whether it is installed on disk.
        ModuleDescriptor moduleDescriptor = getModuleManager().getModule(moduleName);
        if (moduleDescriptor != null) {
            ComponentDescriptor byName = moduleDescriptor.getComponentByName(componentName);
            if (byName != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Collection<WebAppType> getGlobalWebApps(final boolean system) {
        // With system set, every built-in WebAppType comes first. Custom ids follow in property
        // order.
        final List<WebAppType> all = new ArrayList<>();
        if (system) {
            all.addAll(WebAppType.values());
        }

        for (final String webAppId : getManager(ServerManager.class).getProperty("GLOBAL_WEBAPPS").split(",")) {
            // Empty ids, which come from an empty property or stray commas, are skipped. Ids
            // missing their name or context path property are logged and left out.
            if (!webAppId.isEmpty()) {
                if (isCustomGlobalWebAppValid(webAppId)) {
                    all.add(WebAppType.fromId(webAppId));
                } else {
                    Logging.logWarning("ignoring global web-app '" + webAppId + "' due to missing properties!",
                        LOGGER);
                }
            }
        }
        return all;
    }

    private boolean isCustomGlobalWebAppValid(final String webAppId) {
        // Valid means both the name and the context path property are set. The active web server
        // key is not required.
        final WebAppType wat = WebAppType.fromId(webAppId);
        final ServerManager srvMgr = getManager(ServerManager.class);
        return (srvMgr.getProperty(wat.getNamePropertyKey(), null) != null
                && srvMgr.getProperty(wat.getContextPathPropertyKey(), null) != null);
    }

    @Override
    public ComponentDescriptor.Scope getComponentScope(String moduleName, String componentName) {
        // Returns the component's scope, or null when the module or component is not known.
        ModuleDescriptor moduleDescriptor = getModuleManager().getModule(moduleName);
        if (moduleDescriptor != null) {
            ComponentDescriptor byName = moduleDescriptor.getComponentByName(componentName);
            if (byName != null) {
                return byName.getScope();
            }
        }
        return null;
    }

    private ServerModuleManager getModuleManager() {
        // The manager is fetched from the host on each call rather than cached.
        return getManager(ServerModuleManager.class);
    }

    private ServerConnection getServerConnection() {
        // Installs, DTOs and lifecycle hooks run with this server-side connection, not with a
        // caller's connection.
        return getModuleManager().getServerConnection();
    }

    /**
     * Recursively delete the contents of a directory and create the directory, if it does not exist.
     *
     * @param directory the directory to be reset
     * @throws IOException if the directory cannot be read or created
     */
    private static void resetDirectory(final Path directory) throws IOException {
        // An existing directory keeps its own entry and loses all of its children. A missing one
        // is created together with its parents. A path that is a plain file makes
        // newDirectoryStream throw NotDirectoryException.
        if (Files.exists(directory)) {
            // try-with-resources closes the directory stream even when deleting a child fails.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
                files.forEach(IoUtil::deleteTree);
            }
        } else {
            Files.createDirectories(directory);
        }
    }
}
