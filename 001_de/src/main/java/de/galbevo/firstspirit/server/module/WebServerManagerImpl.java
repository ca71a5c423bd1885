package de.galbevo.firstspirit.server.module;

import de.galbevo.common.StringUtil;
import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.impl.GenericClassFactoryImpl;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServerConfiguration;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.ServerWebServerManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.manager.WebServerManagerProxy;
import de.galbevo.firstspirit.module.ComponentHandler;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.WebApp;
import de.galbevo.firstspirit.module.WebAppDTO;
import de.galbevo.firstspirit.module.WebApplicationXmlMerge;
import de.galbevo.firstspirit.module.WebEnvImpl;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.WebServer;
import de.galbevo.firstspirit.module.WebServerEnvironment;
import de.galbevo.firstspirit.module.WebServerHandler;
import de.galbevo.firstspirit.module.WebServerNotFoundException;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebServerDescriptor;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.action.ServerActionManager;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ModuleEvent;
import de.galbevo.firstspirit.server.event.ModuleEventFilter;
import de.galbevo.firstspirit.server.event.ServerEvent;
import de.galbevo.firstspirit.server.event.ServerEventImpl;
import de.galbevo.firstspirit.server.io.NIOSocketServer;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.WebAppConfigContainer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Server implementation of the WebServerManager interface.
 */
public class WebServerManagerImpl extends AbstractManager implements EventListener<ModuleEvent>, ServerWebServerManager {

    private final static Class<?> LOGGER = WebServerManagerImpl.class;

    /**
     * The directory where web-server related files are stored.
     */
    private final static String WEBSERVER_DIR = "webserver";

    // special component ids used in updateCoreWebapps
    private final static String MODULE_WEBEDIT = "FirstSpirit WebEdit Plugins";
    private final static String COMPONENT_WEBEDIT = "ContentCreatorWebComponent";
    private final static String MODULE_WEBEDIT_CXT = "cxt-cc";
    private final static String COMPONENT_WEBEDIT_CXT = "ContentCreatorWebApp";
    private final static String MODULE_WEBAPPS = "FirstSpirit Webapps";
    private final static String COMPONENT_PREVIEW = "PreviewWebComponent";
    private final static String COMPONENT_STAGING = "StagingWebComponent";
    private final static String COMPONENT_ROOT = "RootWebComponent";
    private final static String COMPONENT_WEBMON = "WebmonWebComponent";
    private static final String COMPONENT_INTERNAL_WEBSERVER = "Internal";
    private static final String COMPONENT_JETTY_WEBSERVER = "Jetty Web Server";

    private static final String FACTORY_REGISTRY_ZIP_ENTRY = "META-INF/FactoryRegistry.properties";

    private static final String WEB_XML_ZIP_ENTRY = "WEB-INF/web.xml";

    /**
     * Keyed by component name; filled from installed modules at start-up and kept current by
     * module events, so a lookup can miss for a component whose module was deactivated.
     */
    private final ConcurrentMap<String, WebServerDescriptor> _descriptors = new ConcurrentHashMap<>();
    /**
     * Cache of live web-server instances keyed by "module.component.instance"; entries are dropped
     * on uninstall and on configuration reload so the next lookup creates and inits a fresh
     * instance.
     */
    private final ConcurrentMap<String, WebServer> _servers = new ConcurrentHashMap<>();
    /**
     * Handler cache keyed by instance name only, so two installations sharing an instance name
     * with different module or component would overwrite each other here.
     */
    private final ConcurrentMap<String, WebServerHandler> _handlers = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "WebServerManager";
    }

    @Override
    public Class<?> getManagerInterface() {
        return WebServerManager.class;
    }

    @Override
    public Class<? extends ManagerCallHandler> getClientHandler() {
        return WebServerManagerProxy.class;
    }

    @Override
    public void startManager() {
        // get all web-server installations
        final ServerModuleManager moduleManager = getModuleManager();

        // Every installed WebServer component is registered before any conf migration or install
        // below, because installWebServer and handler scans resolve descriptors through this map.
        final Collection<ComponentDescriptor> webServers = moduleManager.getComponents(WebServer.class);
        for (final ComponentDescriptor webServer : webServers) {
            _descriptors.put(webServer.getName(), (WebServerDescriptor) webServer);
        }

        ServerManager serverManager = getManager(ServerManager.class);

        // migrate web-server conf files
        if (serverManager.getBooleanProperty("webserver.conf-migration", true)) {
            final File dir = getWebServerDir();

            if (dir.exists()) {
                // listFiles returns null on an I/O error; this loop would then throw, unlike
                // getWebServerHandlers which guards that case.
                final File[] files = dir.listFiles();

                for (final File confNew : files) {
                    if (confNew.isDirectory()) {
                        final String key = confNew.getName();

                        // extract module, component and instance names
                        final String[] strings = key.split("\\.");

                        // Directory names are "module.component.instance"; any name with a dot
                        // inside a part yields a count other than 3 and is skipped here, while
                        // getWebServerHandlers deletes such directories.
                        if (strings.length != 3) {
                            // unexpected content => ignore
                            continue;
                        }

                        final String moduleName = strings[0];
                        final String componentName = strings[1];

                        // get old conf dir
                        final EnvironmentDescriptor env = new EnvironmentDescriptor(moduleName, componentName, -1, ComponentDescriptor.Scope.SERVER, null);
                        final FileSystem<?> confOld = moduleManager.getFileSystem(env, ModuleManager.DirType.CONF);

                        try {
                            // Copies old conf files over the new directory, overwriting files with
                            // the same name.
                            copy(confOld.obtain("/"), confNew);
                        } catch (final IOException e) {
                            Logging.logError("Failed to migrate conf files of webServer " + key, e, LOGGER);
                        }
                        finally {
                            // The old file system is always closed, also when the copy fails.
                            IoUtil.safeClose(confOld);
                        }
                    }
                }
            }

            serverManager.setProperty("webserver.conf-migration", false);
        }

        // first creation of internal web-server
        try {
            // Called on every start; installWebServer returns at once when the target directory
            // already exists, so this only creates the internal server once.
            installWebServer("System", COMPONENT_INTERNAL_WEBSERVER, "InternalJetty");
        } catch (final Exception e) {
            Logging.logError("couldn't install internal web-server!", e, LOGGER);
        }

        // only for first-start after installation
        if (getHost().isFirstStartAfterInstall()) {
            // install web-server
            try {
                installWebServer("FirstSpirit Jetty Server", COMPONENT_JETTY_WEBSERVER, "FirstSpiritJetty");
            } catch (final Exception e) {
                Logging.logError("couldn't install FirstSpirit Jetty Server!", e, LOGGER);
            }
        }

        // add module-event listener
        getManager(EventManager.class).addEventListener(new ModuleEventFilter(), this);

        super.startManager();
    }

    /**
     * Recursively mirrors a FileHandle tree into a local directory; handles that are neither file
     * nor directory are skipped silently.
     */
    private static void copy(final FileHandle src, final File target) throws IOException {
        if (src.isDirectory()) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Failed to create target directory! " + target.getPath());
            }

            // recursively copy all children
            for (final FileHandle srcChild : src.listFiles()) {
                copy(srcChild, new File(target, srcChild.getName()));
            }
        } else if (src.isFile()) {
            // The target file is truncated or created; the source stream from load() is passed to
            // copyStream and not closed here.
            final OutputStream out = new FileOutputStream(target);

            try {
                IoUtil.copyStream(src.load(), out);
            }
            finally {
                IoUtil.safeClose(out);
            }
        }
    }

    @Override
    public void stopManager() {
        // remove module-event listener
        getManager(EventManager.class).removeEventListener(this);

        super.stopManager();
    }

    @Override
    protected ManagerCallHandler _getServerHandler() {
        return new DefaultServerHandler(getHost(), this);
    }

    @Override
    public void onEvent(final ModuleEvent event) {
        final ModuleDescriptor moduleDescriptor = getModuleManager().getModule(event.getModuleName());
        if (moduleDescriptor != null) {
            for (final ComponentDescriptor componentDescriptor : moduleDescriptor.getComponents()) {
                if (componentDescriptor instanceof WebServerDescriptor) {
                    onEvent(event, (WebServerDescriptor) componentDescriptor);
                }
            }
        }
    }

    /**
     * Keeps the descriptor map in step with module installs, updates and deactivation; other
     * operations are ignored.
     */
    private void onEvent(final ModuleEvent event, final WebServerDescriptor descriptor) {
        switch (event.getOperation()) {
            case MODULE_INSTALLED: {
                // putIfAbsent keeps the first descriptor on a name clash and only logs; an update,
                // by contrast, always replaces.
                if (_descriptors.putIfAbsent(descriptor.getName(), descriptor) != null) {
                    Logging.logError("duplicate web-app '" + descriptor.getName() + '\'', WebAppManagerImpl.class);
                }
                break;
            }
            case MODULE_UPDATED: {
                _descriptors.put(descriptor.getName(), descriptor);
                break;
            }
            case MODULE_DEACTIVATING: {
                _descriptors.remove(descriptor.getName());
                break;
            }
        }
    }

    /**
     * Compares a given instance name with the project's active server for the scope; a null
     * instance means "InternalJetty", and a project without its own setting falls back to the
     * global server of that scope.
     */
    public boolean compareWebServer(final String webServerInstanceName, final long projectId, final WebEnvironment.WebScope webScope) {
        final Project project = getServerConnection().getProjectById(projectId);

        // we are allowed to read the web-server of the project and globally
        String left = webServerInstanceName;
        String right = project != null ? project.getActiveWebServer(webScope.toString()) : null;

        // default is internal
        left = left == null ? "InternalJetty" : left;
        // Right side may still be null if the global scope setting is null, in which case the
        // result is false rather than an exception because left is never null.
        right = right == null ? getConfiguredWebServer(webScope) : right;

        // compare
        return left.equals(right);
    }

    @Override
    public boolean compareWebServer(final WebAppType locationLeft, final WebAppType locationRight) {
        String left = getConfiguredWebServer(locationLeft);
        String right = getConfiguredWebServer(locationRight);

        // default is always internal (not null)
        left = left == null ? "InternalJetty" : left;
        right = right == null ? "InternalJetty" : right;

        // compare
        return left.equals(right);
    }

    @Override
    public boolean compareWebServer(final WebAppType locationLeft, final long projectId, final WebEnvironment.WebScope webScope) {
        final Project project = getServerConnection().getProjectById(projectId);

        // we are allowed to read the web-server of the project and globally
        String left = getConfiguredWebServer(locationLeft);
        String right = project != null ? project.getActiveWebServer(webScope.toString()) : null;

        // default is internal
        left = left == null ? "InternalJetty" : left;
        right = right == null ? getConfiguredWebServer(webScope) : right;

        // compare
        return left.equals(right);
    }


    @Override
    public FixedLengthInputStream createWar(WebAppType webAppType) throws WebApplicationXmlMerge.IllegalWebXmlDataException, ResourceConflictException {
        // Returns null when the war could not be built or the file is missing; the caller owns and
        // must close the returned stream.
        File file = createWarFileUsingCoreComponents(webAppType);
        if (file != null && file.isFile()) {
            try {
                // FixedLengthInputStream carries the file length so the receiver knows the exact
                // byte count.
                return new FixedLengthInputStream(file.length(), new BufferedInputStream(new FileInputStream(file)));
            }
            catch (FileNotFoundException e) {
                Logging.logError("Failed to read file '" + file.getAbsolutePath() + "'!", e, LOGGER);
                return null;
            }
        }

        return null;
    }

    /**
     * Creates a war-file.
     * <p>
     * Core components, e.g. "cxt-cc", will be used as base
     * of the new war-file. They won't be modified.
     * As source of the core component either a module or a directory in
     * the repository folder is used.
     * Then additional files will be added, in this order:
     * <ol>
     *   <li>mandatory meta data, e.g. the version</li>
     *   <li>web-app resources from their installation module</li>
     *   <li>referenced and installed web-apps</li>
     * </ol>
     * The contents of the web.xml files of the origin web-app and from all installed
     * add-on web-apps will be merged into one web.xml file.
     * The file will be added to the war-file.
     *
     * @param webAppType the target the web-app
     * @return the handle of an new created war-file
     * @throws WebApplicationXmlMerge.IllegalWebXmlDataException if the web.xml file is invalid or needed web.xml fragments do not exist
     */
    File createWarFileUsingCoreComponents(final WebAppType webAppType) throws WebApplicationXmlMerge.IllegalWebXmlDataException, ResourceConflictException {
        final String webAppVersionString = VersionManager.getVersionWithRevision();
        final WebAppDescriptor baseWebApp;
        final Path baseWebAppSource;

        // A non-null path means a local VCS working directory is used as base instead of the
        // module component, so baseWebApp stays null in that case.
        final CoreWebAppSource coreComponent = getCoreWebAppSource(webAppType);
        if (coreComponent != null) {
            baseWebAppSource = coreComponent.getPath();

            if (baseWebAppSource == null) {
                final ModuleDescriptor moduleFile = getModuleManager().getModule(coreComponent.getModuleName());
                if (moduleFile == null) {
                    Logging.logError("WebApp could not be created because module '" + coreComponent.getModuleName() + "' is not available!", LOGGER);
                    return null;
                }

                // May be null when the module lacks the component;
                // createWarFileUsingAdditionalWebComponent then builds the war without a base
                // web-app.
                baseWebApp = moduleFile.getComponentByName(WebAppDescriptor.class, coreComponent.getComponentName());
            } else {
                baseWebApp = null;
            }
        } else {
            baseWebApp = null;
            baseWebAppSource = null;
        }

        final String webAppName = WebAppUtil.getWebAppName(webAppType);
        final String warFilename = WebAppUtil.getWarFileName(webAppType);
        final File dir = getManager(ServerModuleManager.class).getWebAppsDir(webAppType);

        final Set<ComponentHandler<WebAppDescriptor, WebEnvironment>> installedWebApps;
        // if potentially configurable web-app create war with installed add-on web-apps
        if (webAppType.isConfigurable()) {
            installedWebApps = getWebAppManager().getWebAppHandlers(webAppType, getServerConnection(), false);
        } else {
            installedWebApps = null;
        }

        WebAppConfigContainer.PluggabilitySetting pluggabilitySetting;
        if (webAppType.isGlobal()) {
            final ServerManager serverManager = getManager(ServerManager.class);
            // The stored value must be a PluggabilitySetting constant name; any other value makes
            // valueOf throw IllegalArgumentException.
            final String settingValue = serverManager.getProperty(webAppType.getSelectedPluggabilitySettingPropertyKey(), WebAppConfigContainer.PluggabilitySetting.USE_GLOBAL_SETTING.name());
            pluggabilitySetting = WebAppConfigContainer.PluggabilitySetting.valueOf(settingValue);
        } else {
            final Project project = getServerConnection().getProjectById(webAppType.getProjectId());
            // Projects that do not implement WebAppConfigContainer (or a missing project) fall
            // back to the global setting with a warning.
            if (project instanceof WebAppConfigContainer) {
                pluggabilitySetting = ((WebAppConfigContainer) project).getPluggabilitySetting(webAppType.getWebScope());
            } else {
                Logging.logWarning("Could not retrieve pluggability setting for '" + webAppType + "' in project '" + webAppType.getProjectId() + "', using default.", LOGGER);
                pluggabilitySetting = WebAppConfigContainer.PluggabilitySetting.USE_GLOBAL_SETTING;
            }
        }

        ServerConfiguration.PluggabilityFeaturesConfiguration pluggabilityFeaturesConfiguration;
        switch (pluggabilitySetting) {
            case ACTIVE:
                pluggabilityFeaturesConfiguration = ServerConfiguration.PluggabilityFeaturesConfiguration.ENABLED;
                break;
            case INACTIVE:
                pluggabilityFeaturesConfiguration = ServerConfiguration.PluggabilityFeaturesConfiguration.DISABLED;
                break;
            case USE_GLOBAL_SETTING:
                // USE_GLOBAL_SETTING is resolved here to the server-wide ENABLED or DISABLED
                // value.
                pluggabilityFeaturesConfiguration = getServerConnection().getServerConfiguration().getPluggabilityFeaturesConfiguration();
                break;
            default:
                throw new IllegalArgumentException("Unknown configuration value '" + pluggabilitySetting.name() + "'.");
        }

        // always enable pluggability for the cxt-cc ContentCreator web-app
        if (coreComponent != null
                && MODULE_WEBEDIT_CXT.equals(coreComponent.getModuleName())
                && COMPONENT_WEBEDIT_CXT.equals(coreComponent.getComponentName())
                && pluggabilityFeaturesConfiguration == ServerConfiguration.PluggabilityFeaturesConfiguration.DISABLED) {
            Logging.logWarning("Force enabled pluggability for '" + webAppType + "' in project '" + webAppType.getProjectId() + "'.", LOGGER);
            pluggabilityFeaturesConfiguration = ServerConfiguration.PluggabilityFeaturesConfiguration.ENABLED;
        }

        return createWarFileUsingAdditionalWebComponent(webAppType, webAppName, warFilename, dir.toPath(), installedWebApps, baseWebApp, baseWebAppSource, webAppVersionString, pluggabilityFeaturesConfiguration);
    }

    /**
     * Takes a WebAppType and returns the core (base) web-application
     * which will be merged with installed add-on web-apps.
     * <p>This method determines which module and component is used.
     * <p>In local development mode, the VCS-managed directory of the related main web-app
     * may be used as source instead of the core component.
     *
     * @param webAppType the WebAppType which identifies the target the web-app
     * @return a CoreWebAppSource describing a webComponent or a filepath
     */
    private CoreWebAppSource getCoreWebAppSource(WebAppType webAppType) {
        //  this is used to force using installed modules rather than local paths.
        boolean allowLocalVCSLookup = true;
        Pair<String, String> coreComponent = null;

        if (webAppType.getWebScope() == WebEnvironment.WebScope.WEBEDIT) {

            coreComponent = Pair.create(MODULE_WEBEDIT, COMPONENT_WEBEDIT);
            ServerManager serverManager = getManager(ServerManager.class);

            // Per-project property wins over the global feature default; CORE_11784 forces cxt-cc
            // regardless of both.
            final boolean defaultValue = TsFeatures.CORE_11809.isEnabled();
            if (webAppType.isGlobal()) {
                if (TsFeatures.CORE_11784.isEnabled() || serverManager.getBooleanProperty("WEBAPP_WEBEDIT_USECXT", defaultValue)) {
                    coreComponent = Pair.create(MODULE_WEBEDIT_CXT, COMPONENT_WEBEDIT_CXT);
                    allowLocalVCSLookup = false;
                }
            } else {
                // Project web-apps read a property suffixed with the project id, e.g.
                // "WEBAPP_WEBEDIT_USECXT.42" for project 42.
                if (TsFeatures.CORE_11784.isEnabled() || serverManager.getBooleanProperty("WEBAPP_WEBEDIT_USECXT." + webAppType.getProjectId(), defaultValue)) {
                    coreComponent = Pair.create(MODULE_WEBEDIT_CXT, COMPONENT_WEBEDIT_CXT);
                    allowLocalVCSLookup = false;
                }
            }
        } else if (webAppType.getWebScope() == WebEnvironment.WebScope.PREVIEW) {
            coreComponent = Pair.create(MODULE_WEBAPPS, COMPONENT_PREVIEW);
        } else if (webAppType.getWebScope() == WebEnvironment.WebScope.STAGING) {
            coreComponent = Pair.create(MODULE_WEBAPPS, COMPONENT_STAGING);
        } else if (WebAppType.FS5ROOT.equals(webAppType)) {
            coreComponent = Pair.create( MODULE_WEBAPPS, COMPONENT_ROOT);
        } else if (WebAppType.FS5WEBMON.equals(webAppType)) {
            coreComponent = Pair.create(MODULE_WEBAPPS, COMPONENT_WEBMON);
        }

        // if the webapp does not support VCS, then it doesn't have a path
        if (coreComponent != null) {
            Path path = null;

            // only in local development mode, and only if we didn't opt-ing to use a module...
            if (allowLocalVCSLookup && WebAppUtil.isDevEnvironment(getManager(ServerManager.class))) {
                WebAppType baseWebAppType = null;

                // Project variants map to their global main type, whose configured path is the
                // shared source checkout.
                if (webAppType.isMainWebAppType()) {
                    baseWebAppType = webAppType;
                } else if (!webAppType.isGlobal()) {
                    // for project-variants, get main-web-app
                    if (webAppType.getWebScope() == WebEnvironment.WebScope.PREVIEW) {
                        baseWebAppType = WebAppType.FS5PREVIEW;
                    } else if (webAppType.getWebScope() == WebEnvironment.WebScope.STAGING) {
                        baseWebAppType = WebAppType.FS5STAGING;
                    } else if (webAppType.getWebScope() == WebEnvironment.WebScope.WEBEDIT) {
                        baseWebAppType = WebAppType.FS5WEBEDIT;
                    }
                }

                if (baseWebAppType != null) {
                    final String webAppPathString = getPathAbsoluteInternal(baseWebAppType);

                    final Path webAppPath = webAppPathString != null ? Paths.get(webAppPathString) : null;

                    // we only use the path if its actually a managed vc directory, check for this, and select the package...
                    if (webAppPath != null && Files.isDirectory(webAppPath) && WebAppUtil.detectVCS(webAppPath.toFile())) {
                        path = webAppPath;
                    }
                }
            }

            final String moduleName = coreComponent.getKey();
            final String componentName = coreComponent.getValue();

            return new CoreWebAppSource(moduleName, componentName, path);
        }

        return null;
    }

    @Override
    public void startWebAppDeployment(final WebAppType type, final WebServerHandler undeployWebServer, final WebServerHandler deployWebServer) {
        // start server-action
        final ServerActionManager serverActionManager = getManager(ServerActionManager.class);
        // Deployment runs asynchronously as a server action; this method returns before undeploy
        // or deploy finish.
        final ServerDeployWebAppAction serverAction = new ServerDeployWebAppAction(getHost(), type);
        serverAction.setUndeployWebServer(undeployWebServer);
        serverAction.setDeployWebServer(deployWebServer);
        serverActionManager.startServerAction(serverAction);
    }

    @Override
    public void deployWar(WebAppType webAppType, final WebServerHandler webServerHandler, String webAppName, String contextName, String contextPath, final boolean undeploy) throws WebApplicationXmlMerge.IllegalWebXmlDataException, ResourceConflictException {
        File warFile = createWarFileUsingCoreComponents(webAppType);
        if (warFile != null) {
            // undeploy and deploy the war
            final Optional<WebServer> webServer = getWebServer(webServerHandler);
            if (webServer.isPresent()) {
                final boolean deployOnInternalWebserver;

                // With TS_201109 disabled the extra internal deploy also needs the internal
                // servlet engine enabled; with it enabled any non-internal target also triggers
                // the internal deploy check.
                if (TsFeatures.TS_201109.isDisabled()) {
                    deployOnInternalWebserver = !webServerHandler.isInternal() && internalWebserverEnabled();
                } else {
                    deployOnInternalWebserver = !webServerHandler.isInternal();
                }

                if (deployOnInternalWebserver) {
                    // deploy on internal server if not active configured
                    final WebServer internal = getWebServer("System", COMPONENT_INTERNAL_WEBSERVER, "InternalJetty");
                    final WebServerHandler internalHandler = getWebServerHandler(getServerConnection(), "InternalJetty");
                    // The internal copy is only refreshed when its installed version differs or is
                    // missing, unlike the configured server which is always redeployed.
                    if (internal != null && internalHandler != null && shouldBeDeployed(webAppType, internalHandler)) {
                        if (undeploy) {
                            internal.undeploy(webAppName, contextName, contextPath);
                        }
                        internal.deploy(webAppName, contextName, contextPath, warFile.getAbsolutePath());
                    }
                }

                // deploy on configured web-server
                if (undeploy) {
                    webServer.get().undeploy(webAppName, contextName, contextPath);
                }
                webServer.get().deploy(webAppName, contextName, contextPath, warFile.getAbsolutePath());
            }
        }
    }

    /**
     * @return {@code true} if the server has enabled an internal web server.
     */
    private boolean internalWebserverEnabled() {
        // A non-positive or unset INTERNAL_SERVLET_ENGINE property counts as disabled.
        return getManager(ServerManager.class).getIntProperty("INTERNAL_SERVLET_ENGINE") > 0;
    }

    @Override
    public void undeployWar(final WebServerHandler webServerHandler,
                            final String webAppName,
                            final String contextName,
                            final String targetPath) {
        // Throws WebServerNotFoundException when the handler's server cannot be created.
        getWebServer(webServerHandler)
                .orElseThrow(() -> new WebServerNotFoundException(webServerHandler.getInstanceName()))
                .undeploy(webAppName, contextName, targetPath);

        // undeploy on internal server
        for (final WebAppType mainWebAppType : WebAppType.values()) {
            if (WebAppUtil.getWebAppName(mainWebAppType).equals(webAppName)) {
                // main web-app => already undeploy on internal server
                return;
            }
        }

        final WebServer internal = getWebServer("System", COMPONENT_INTERNAL_WEBSERVER, "InternalJetty");
        final WebServerHandler internalHandler = getWebServerHandler(getServerConnection(), "InternalJetty");
        if (internal != null && internalHandler != null) {
            // undeploy on internal server if not active configured
            internal.undeploy(webAppName, contextName, targetPath);
        }
    }

    @Override
    public void installWebServer(String moduleName, String componentName, String instanceName) throws IOException {
        // The key matches the "module.component.instance" directory name parsed in
        // getWebServerHandlers.
        final String key = WebAppUtil.getComponentId(moduleName, componentName, instanceName);

        final File targetDir = new File(getWebServerDir(), key);
        // An existing directory means already installed; the method then does nothing, not even
        // the installed-hook.
        if (!targetDir.isDirectory()) {
            final ServerModuleManager moduleManager = getModuleManager();

            // get descriptor of web-server
            final ModuleDescriptor moduleDescriptor = moduleManager.getModule(moduleName);

            if (moduleDescriptor == null) {
                throw new ModuleException("The module '" + moduleName + "' could not be found.");
            }
            WebServerDescriptor serverDescriptor = moduleDescriptor.getComponentByName(WebServerDescriptor.class, componentName);

            if (serverDescriptor == null) {
                throw new IllegalStateException("expected component '" + componentName + "' does not exist.");
            }

            // create server folder
            targetDir.mkdirs();
            final File targetLibDir = new File(targetDir, "lib");
            targetLibDir.mkdirs();

            // copy resources
            if (!moduleName.equals("System")) // not needed for the internal jetty
            {
                final ZipFile zipFile = moduleManager.getModuleZip(moduleName);
                try {
                    for (final AbstractDescriptor.ResourceDescriptor resourceDescriptor : serverDescriptor.getResources()) {
                        String resource = resourceDescriptor.getResource();

                        final ZipEntry zipEntry = zipFile.getEntry(resource);

                        if (zipEntry == null) {
                            // Thrown after the directories are created, leaving a partial install
                            // that later calls treat as installed.
                            throw new IOException("zip file entry " + resource + " does not exist!");
                        }

                        // extract resources to new web-server conf folder
                        if (resource.contains("/")) {
                            // Only the file name is kept, so resources with the same name in
                            // different zip folders overwrite each other.
                            resource = resource.substring(resource.lastIndexOf('/') + 1);
                        }

                        final InputStream inputStream = zipFile.getInputStream(zipEntry);

                        final File targetFile;
                        // Jars go to lib/, everything else flat into the server directory.
                        if (resource.endsWith(".jar")) {
                            targetFile = new File(targetLibDir, resource);
                        } else {
                            targetFile = new File(targetDir, resource);
                        }

                        FileUtilities.copyStream(inputStream, new FileOutputStream(targetFile));
                    }
                }
                finally {
                    IoUtil.safeClose(zipFile);
                }
            }

            // initialize web-server lazily
            final WebServer server = getWebServer(moduleName, componentName, instanceName);

            // trigger the installed-hook
            server.installed();
        }
    }

    @Override
    public boolean checkVersion(long projectId, WebEnvironment.WebScope webScope) {
        final WebAppType webAppType;

        switch (webScope) {
            case WEBEDIT:
                webAppType = WebAppType.FS5WEBEDIT;
                break;

            default:
                // don't know => ignore
                webAppType = null;
                break;
        }

        if (webAppType != null) {
            // Looked up in the web-server descriptor map by the web-app type id; null when no
            // descriptor has that name.
            final String webeditVersion = getVersion(webAppType);

            final String path = getAbsolutePath(projectId, webScope, false);
            if (path != null) {
                final File webDir = new File(path);
                if (webDir.isDirectory()) {
                    final File versionFile = new File(webDir, "version.txt");

                    if (versionFile.isFile()) {
                        final String installedVersion = readVersion(versionFile);

                        // compare and check if installed version is older
                        final int compareResult = AbstractDescriptor.compareVersion(installedVersion, webeditVersion);
                        // compareVersion result 1 or 0 means installed is newer or equal, so no
                        // update is needed.
                        if (compareResult == 1 || compareResult == 0) {
                            return false;
                        }
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private String readVersion(final File versionFile) {
        // Strips line breaks and NUL characters so that a trailing newline does not affect the
        // version comparison.
        return FileUtilities.fileToString(versionFile).replaceAll("\n", "").replaceAll("\r", "").replaceAll("\0", "");
    }

    @Override
    public void removeWebServerUsages(final String instanceName) {
        // remove usages in projects
        for (final Project project : getServerConnection().getProjects()) {
            for (final WebEnvironment.WebScope scope : WebEnvironment.WebScope.values()) {
                if (instanceName.equals(project.getActiveWebServer(scope.toString()))) {
                    // set active web-sever to null
                    Logging.logWarning("remove active webserver configuration for project: " + project.getName(), LOGGER);
                    // unlock runs in finally even when lock failed with a LockException.
                    try {
                        project.lock();
                        project.setActiveWebServer(scope.toString(), null);
                        project.save();
                    } catch (LockException e) {
                        Logging.logError("cant lock project: " + project.getName(), LOGGER);
                    } finally {
                        project.unlock();
                    }
                }
            }
        }

        // remove usages in global settings
        for (final WebAppType type : WebAppType.values()) {
            if (instanceName.equals(getActiveWebServer(type))) {
                // set active web-sever to InternalJetty
                setActiveWebserver(type, "InternalJetty");
            }
        }
    }

    @Override
    public void uninstallWebServer(final String moduleName, final String componentName, final String instanceName) {
        final String key = getWebServerKey(moduleName, componentName, instanceName);

        // first test if web-server is used and only delete the server folder on success
        final File webServerDir = new File(getWebServerDir(), key);

        // get web-server
        final WebServer server = getWebServer(moduleName, componentName, instanceName);

        // search for usages of the web-server in web-apps and projects
        final StringBuilder buf = new StringBuilder();

        // search usages in projects
        for (final Project project : getServerConnection().getProjects()) {
            for (final WebEnvironment.WebScope scope : WebEnvironment.WebScope.values()) {
                if (instanceName.equals(project.getActiveWebServer(scope.toString()))) {
                    buf.append(project.getName()).append('\n');
                }
            }

        }

        // search usages in global settings
        for (final WebAppType type : WebAppType.values()) {
            if (instanceName.equals(getActiveWebServer(type))) {
                buf.append(type.getId()).append('\n');
            }
        }

        if (buf.length() > 0) {
            throw new IllegalStateException(buf.toString());
        }

        // remove module-usages
        server.uninstalling();

        // delete log dir
        final File logDir = new File(getWebServerLogDir(), key);
        if (logDir.exists() && logDir.isDirectory()) {
            FileUtilities.deleteTree(logDir);
        }

        if (webServerDir.exists() && webServerDir.isDirectory()) {
            FileUtilities.deleteTree(webServerDir);
            // Cache entries are only dropped when the server directory existed, so a missing
            // directory leaves stale cache entries.
            _servers.remove(key);
            _handlers.remove(instanceName);
        } else {
            Logging.logError("target webserver " + componentName + " is not installed", LOGGER);
        }
    }

    public int getPreviewServerCount() {
        return getManager(NIOSocketServer.class).getPreviewServerCount();
    }

    @Override
    public boolean isDeployed(final WebServerHandler webServerHandler,
                              final String webAppName,
                              final String contextName,
                              final String targetPath) {
        return getWebServer(webServerHandler).orElseThrow(() -> new WebServerNotFoundException(webServerHandler.getInstanceName())).isDeployed(webAppName, contextName, targetPath);
    }

    @Override
    public WebServerHandler getWebServerHandler(Connection connection, final String instanceName) {
        // Scans the server directory each call; returns null when no installed instance has that
        // name. The connection argument is not used.
        final List<WebServerHandler> list = getWebServerHandlers((Predicate<String>) s -> s.equals(instanceName));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return a list consisting of all installed web server instances.
     */
    @Override
    public List<WebServerHandler> getWebServerHandlers(Connection connection) {
        return getWebServerHandlers(s -> true);
    }

    /**
     * @return a list consisting of all installed web server instances with a name that does {@code
     * includeHandlerWithName.test(...)}.
     */
    private List<WebServerHandler> getWebServerHandlers(final Predicate<String> includeHandlerWithName) {
        final File dir = getWebServerDir();

        if (dir.exists()) {
            List<WebServerHandler> results = new ArrayList<>();

            final File[] files = dir.listFiles();
            // listFiles returns null on an I/O error; an empty list is returned then.
            if (files == null) {
                return results;
            }

            // scan all web-server installations and get the handlers
            for (final File subEntry : files) {
                if (subEntry.isDirectory()) {
                    // get the module-name, component-name and instance-name
                    final String[] strings = subEntry.getName().split("\\.");

                    if (strings.length == 3) {
                        final String moduleName = strings[0];
                        final String componentName = strings[1];
                        final String instanceName = strings[2];

                        if (includeHandlerWithName.test(instanceName)) {
                            // fetch handler
                            WebServerHandler cachedHandler = _handlers.get(instanceName);

                            if (cachedHandler == null) {
                                // Looked up by component name alone; a directory whose component
                                // is not installed is logged and left out.
                                final WebServerDescriptor webServerDescriptor = _descriptors.get(componentName);
                                if (webServerDescriptor != null) {
                                    try {
                                        // get web-server version

                                        final EnvironmentDescriptor envDescriptor = EnvironmentDescriptor.create(webServerDescriptor);
                                        final String version = getModuleManager().getInstalledVersion(envDescriptor);

                                        // create new handler
                                        final ServerEnvironment environment = new WebServerEnvironment(getServerConnection(), moduleName, componentName, instanceName, version);
                                        final WebServer server = getWebServer(moduleName, componentName, instanceName, environment);
                                        WebServerHandler handler = new WebServerHandler(instanceName, server);

                                        // initialize the handler, i.e. obtain cached flags
                                        handler.init(webServerDescriptor, environment);
                                        // Cached flags are refreshed on every scan, for new and
                                        // cached handlers alike.
                                        handler.updateCachedFlags();

                                        _handlers.put(instanceName, handler);
                                        results.add(handler);
                                    } catch (final ModuleException e) {
                                        Logging.logError("couldn't scan web-server directory '" + subEntry + "': " + e, LOGGER);
                                    }

                                } else {
                                    Logging.logError("web-server '" + componentName + "' was not installed", LOGGER);
                                }

                            } else {
                                cachedHandler.updateCachedFlags();
                                results.add(cachedHandler);
                            }
                        }
                    } else {
                        // Directories whose names do not split into three dot-separated parts are
                        // deleted, including their contents.
                        FileUtilities.deleteTree(subEntry);
                    }
                }
            }
            results.sort(WebServerHandlerComparator.INSTANCE);
            return results;
        }

        return Collections.emptyList();
    }

    @Override
    public void forceNextUpdateMainWebApps() {
        ServerManager serverManager = getManager(ServerManager.class);
        // Makes shouldBeDeployed return true for every web-app until this property is reset.
        serverManager.setProperty("webserver.forceWebAppsUpdate", true);
    }

    @Override
    public String getConfiguredWebServer(WebAppType type) {
        if (type.isGlobal()) {
            return getActiveWebServer(type);
        } else {
            Project project = getServerConnection().getProjectById(type.getProjectId());

            if (project != null) {
                return project.getActiveWebServer(type.getWebScope().toString());
            }
        }

        return null;
    }

    private String getActiveWebServer(final WebAppType type) {
        final ServerManager serverManager = getManager(ServerManager.class);

        // Defaults to "InternalJetty" when no server is set for the type.
        return serverManager.getProperty(type.getActiveWebServerPropertyKey(), "InternalJetty");
    }

    private void setActiveWebserver(final WebAppType type, final String name) {
        final ServerManager serverManager = getManager(ServerManager.class);

        serverManager.setProperty(type.getActiveWebServerPropertyKey(), name);
    }

    @Override
    public String getContextPath(final WebAppType type) {
        return type.getId();
    }

    @Override
    public String getAbsolutePath(final WebAppType type, final boolean useInternalIfEmpty) {
        // are we allowed to read the web-server?
        final String activeWebServer = getActiveWebServer(type);

        // The module Jetty resolves paths through the resolver, which asks the server for its
        // context path.
        if (isModuleJetty(activeWebServer)) {
            final WebServerHandler handler = getWebServerHandler(null, activeWebServer);
            return new WebAppPathResolver().getWebAppPath(type, handler);
        }

        if (!type.isGlobal()) {
            // get absolute path of project-related web-apps
            return getAbsolutePath(type.getProjectId(), type.getWebScope(), useInternalIfEmpty);
        }

        // no project
        if (!"InternalJetty".equals(activeWebServer)) {
            // web-server set => try to use the configured folder
            final String webDirPath = getWebServerWebAppDirectoryPath(activeWebServer);

            if (webDirPath != null) {
                // Avoids a double slash, e.g. "/srv/webapps/" + "fs5root" and "/srv/webapps" +
                // "/fs5root" both give "/srv/webapps/fs5root".
                if (!webDirPath.isEmpty() && webDirPath.charAt(webDirPath.length() - 1) == '/') {
                    return webDirPath + type.getId();
                } else {
                    return webDirPath + '/' + type.getId();
                }
            }
        }

        if ("InternalJetty".equals(activeWebServer) || useInternalIfEmpty) {
            // else or if web-server could'nt be accessed or no dir is set => use internal
            return getPathAbsoluteInternal(type);
        } else {
            return null;
        }
    }

    private String getWebServerWebAppDirectoryPath(String webServerInstanceName) {
        // Returns null for unknown instances and for servers reporting an empty directory.
        final WebServerHandler handler = getWebServerHandler(null, webServerInstanceName);
        if (handler != null) {
            final String path = getWebServerWebAppDirectoryPath(handler);
            if (path != null && !path.isEmpty()) {
                return path;
            }
        }
        return null;
    }

    boolean isModuleJetty(String webServerInstanceName) {
        final WebServerHandler handler = getWebServerHandler(null, webServerInstanceName);
        // Identified by descriptor component name, not by instance name, so every instance of that
        // component counts.
        return handler != null && handler.getDescriptor().getName().equals(COMPONENT_JETTY_WEBSERVER);
    }

    public String getWebServerWebAppDirectoryPath(final WebServerHandler webServerHandler) {
        return getWebServer(webServerHandler).orElseThrow(() -> new WebServerNotFoundException(webServerHandler.getInstanceName())).getWebAppDir();
    }

    // automatic deployment

    @Override
    public void updateCoreWebApps() {
        // deploy/update missing/outdated fs5root, fs5webedit, preview, staging, ...
        final Collection<WebAppType> deployList = new LinkedList<>();

        deployList.add(WebAppType.FS5ROOT);
        deployList.add(WebAppType.FS5WEBMON);
        deployList.add(WebAppType.FS5WEBEDIT);

        for (final Project project : getServerConnection().getProjects()) {
            // Only projects with their own active server for the scope get a separate project
            // web-app.
            if (project.getActiveWebServer(WebEnvironment.WebScope.WEBEDIT.toString()) != null) {
                deployList.add(new WebAppType(project.getId(), WebEnvironment.WebScope.WEBEDIT));
            }
        }

        deployList.add(WebAppType.FS5PREVIEW);
        deployList.add(WebAppType.FS5STAGING);

        for (final Project project : getServerConnection().getProjects()) {
            if (project.getActiveWebServer(WebEnvironment.WebScope.STAGING.toString()) != null) {
                deployList.add(new WebAppType(project.getId(), WebEnvironment.WebScope.STAGING));
            }

            if (project.getActiveWebServer(WebEnvironment.WebScope.PREVIEW.toString()) != null) {
                deployList.add(new WebAppType(project.getId(), WebEnvironment.WebScope.PREVIEW));
            }
        }

        deployWebAppsIfMissingOrOutdated(deployList);
    }

    @Override
    public void updateGlobalCustomWebApps() {
        // deploy/update global web-apps
        deployWebAppsIfMissingOrOutdated(getManager(WebAppManager.class).getGlobalWebApps(false));
    }

    /**
     * Deploys list of web apps on their configured web servers if they are missing
     * or the installed web app is older than the FirstSpirit server.
     *
     * @param deployList web apps to be checked and deployed
     */
    private void deployWebAppsIfMissingOrOutdated(Collection<WebAppType> deployList) {
        // The internal handler is only looked up when the internal servlet engine is enabled.
        final boolean jettyActive = internalWebserverEnabled();
        final WebServerHandler internalWebServer;

        if (jettyActive) {
            internalWebServer = getWebServerHandler(null, "InternalJetty");
        } else {
            internalWebServer = null;
        }

        for (WebAppType webApp : deployList) {
            // get active web-server
            WebServerHandler deployWebServer = getWebServerHandler(null, getConfiguredWebServer(webApp));

            if (deployWebServer != null) {
                // Up-to-date web-apps on deploy-capable servers are skipped; null ends the attempt
                // for this entry.
                if (deployWebServer.supportsDeploy() && !shouldBeDeployed(webApp, deployWebServer)) {
                    Logging.logInfo("updating skipped for web-app '" + WebAppUtil.getWebAppName(webApp) + "' installed on" +
                            " web-server '" + deployWebServer.getInstanceName() + "'.", LOGGER);
                    deployWebServer = null;
                } else if (!deployWebServer.supportsDeploy() && internalWebServer != null &&
                        // we need to hook 'up to date' checks at the internal web-server.
                        shouldBeDeployed(webApp, internalWebServer)) {
                    deployWebServer = internalWebServer;
                }
            }

            if (deployWebServer != null) {
                deployWebApp(webApp, deployWebServer);
            }
        }
    }

    /**
     * Checks whether a web-app should be deployed by comparing the version of the currently installed web-app with the version of the active FirstSpirit server instance.
     * If both versions match, the web-app must not be deployed.
     * If the versions differ or the web-app is not installed yet, the method returns true.
     * If the "forceWebAppsUpdate"-property is set, the method return value is always true.
     *
     * @param webAppType the type of web-app whose version should be compared with the active server version
     * @param webServer  the web server the web-app type is installed on. Needed to get the path of the webapp directory
     * @return a boolean flag that indicates if the web-app related to the passed webAppType should be deployed.
     */
    boolean shouldBeDeployed(final WebAppType webAppType, final WebServerHandler webServer) {
        final ServerManager manager = getManager(ServerManager.class);

        // Unset property reads as false.
        final boolean forceUpdate = manager.getBooleanProperty("webserver.forceWebAppsUpdate");
        if (forceUpdate) {
            return true;
        }

        final String webDirPath = new WebAppPathResolver().getWebAppPath(webAppType, webServer);

        // A missing web-app directory or WEB-INF subdirectory always forces deployment.
        if (webDirPath != null && missingWebDirs(Paths.get(webDirPath))) {
            return true;
        }

        final String installedVersion;
        if (webDirPath != null) {
            installedVersion = fetchInstalledVersionFromFileSystem(Paths.get(webDirPath));
        } else {
            installedVersion = retrieveInstalledVersionFromUrl(webAppType);
        }

        final boolean devWithVCS = WebAppUtil.isDevEnvironment(manager) && webDirPath != null && WebAppUtil.detectVCS(new File(webDirPath));

        // we had no version and are internal, but still we are in a local development environment => just assume it's ok
        if (installedVersion == null && devWithVCS && webServer.isInternal()) {
            return false;
        }

        if (installedVersion != null && !installedVersion.isEmpty()) {
            if (!devWithVCS) {
                final String serverVersion = VersionManager.getVersionWithRevision();
                // Any difference counts, so an installed version newer than the server is also
                // redeployed.
                return AbstractDescriptor.compareVersion(installedVersion, serverVersion) != 0;
            } else {
                return false;
            }
        }

        // No version, or an empty one, means deploy.
        return true;
    }

    private boolean missingWebDirs(final Path webDir) {
        if (!Files.isDirectory(webDir))
            return true;
        final Path webInfDirectory = webDir.resolve("WEB-INF");
        return !Files.isDirectory(webInfDirectory);
    }

    private String fetchInstalledVersionFromFileSystem(final Path webDir) {
        final Path versionFile = webDir.resolve("version.txt");
        if (Files.isRegularFile(versionFile)) {
            try {
                // The file content is compared as read, including any trailing newline, unlike
                // readVersion.
                return new String(Files.readAllBytes(versionFile), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Logging.logWarning("Could not read version from file '" + versionFile + "'.", LOGGER);
            }
        }

        return null;
    }

    private String retrieveInstalledVersionFromUrl(final WebAppType webAppType) {
        // Marker default: if the prefix still starts with it, no real server URL was resolvable
        // and no request is made.
        final String invalidProtocol = "invalid://";
        final String webAppPrefix = getInternalUrlPrefix(webAppType, invalidProtocol);
        if (webAppPrefix.isEmpty() || webAppPrefix.startsWith(invalidProtocol)) {
            return null;
        }

        final URL versionFileUrl;
        try {
            versionFileUrl = new URL(webAppPrefix + '/' + "version.txt");
        } catch (MalformedURLException e) {
            Logging.logWarning("Malformed URL for version file of webapp '" + webAppType + "'.", e, LOGGER);
            return null;
        }

        // temporarily use a cookie manager accepting all cookies while reading the version file
        final CookieHandler originalCookieHandler = CookieHandler.getDefault();
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        try (BufferedReader in = new BufferedReader(new InputStreamReader(versionFileUrl.openStream()))) {
            String inputLine;
            // Only the first line is used; an empty body yields null.
            if ((inputLine = in.readLine()) != null) {
                return inputLine;
            }
        } catch (IOException e) {
            Logging.logWarning("Could not read version from '" + versionFileUrl + "'.", e, LOGGER);
            return null;
        } finally {
            CookieHandler.setDefault(originalCookieHandler);
        }

        return null;
    }

    @Override
    public void updateRelatedWebApps(Collection<String> updatedModuleNames, Collection<WebAppType> updatedMainWebApps, Collection<WebAppType> webAppsToSkip) {
        final List<WebAppType> updatedWebApps = new ArrayList<>(updatedMainWebApps);

        final ModuleManager moduleManager = getManager(ModuleManager.class);
        final WebAppManagerImpl webAppManager = getWebAppManager();
        final WebServerManager webServerManager = getManager(WebServerManager.class);

        // set of deployed web-app types to prevent duplicates
        final Collection<WebAppType> deployList = new HashSet<>();

        // deploy selected web-apps
        final List<ProjectDTO> projects = getManager(ProjectManager.class).getProjects();
        for (final WebAppType mainWebApp : updatedWebApps) {
            // custom web-apps
            if (webServerManager.getConfiguredWebServer(mainWebApp) != null) {
                deployList.add(mainWebApp);
            }

            for (final ProjectDTO project : projects) {
                final WebEnvironment.WebScope webScope = mainWebApp.getWebScope();

                // project-related web-apps
                if (project.getActiveWebServer(webScope.toString()) != null) {
                    deployList.add(new WebAppType(project.getID(), webScope));
                }
            }
        }

        // find added or updated add-on web-apps
        for (final String moduleName : updatedModuleNames) {
            final ModuleDescriptor module = moduleManager.getModule(moduleName);
            if (module != null) {
                for (final ComponentDescriptor component : module.getComponents()) {
                    if (component instanceof WebAppDescriptor) {

                        /* all the web-apps of the updated module are updated, because updated
                         * metadata (e.g. dependencies) can cause a new merged web.xml file.
                         */
                        for (final WebAppDTO webAppDTO : webAppManager.getWebAppUsages(moduleName, component.getName())) {
                            // deploy related web-apps
                            deployList.add(webAppDTO.getType());
                        }
                    }
                }
            }
        }

        for (Iterator<WebAppType> iterator = deployList.iterator(); iterator.hasNext(); ) {
            final WebAppType webAppType = iterator.next();

            final ComponentHandler<WebAppDescriptor, WebEnvironment> handler = customizedWebAppHandler(webAppType);
            // A component with a custom web.xml on a main web-app excludes that web-app from
            // automatic redeploy.
            if (handler != null) {
                iterator.remove();

                final String webAppName = WebAppUtil.getWebAppName(webAppType);
                final WebAppDescriptor descriptor = handler.getDescriptor();
                final String componentName = descriptor.getModuleName() + '.' + descriptor.getName();

                Logging.logWarning("ignoring web-app '" + webAppName + "', due to a customized web.xml of installed component '" + componentName + "'!", LOGGER);
            }
        }

        // do not deploy web-apps that where already deployed (e.g. during this transaction)
        if (TsFeatures.TS_201109.isEnabled()) {
            deployList.removeAll(webAppsToSkip);
        }

        // (re-)deploy them
        deployWebApps(deployList);
    }

    /**
     * Returns the first installed add-on with a custom web.xml for a configurable main web-app,
     * else null.
     */
    private ComponentHandler<WebAppDescriptor, WebEnvironment> customizedWebAppHandler(final WebAppType webApp) {
        if (!webApp.isConfigurable()) {
            return null;
        }

        if (!webApp.isMainWebAppType()) {
            return null;
        }

        final WebAppManager webAppManager = getWebAppManager();
        for (ComponentHandler<WebAppDescriptor, WebEnvironment> webAppHandler : webAppManager.getWebAppHandlers(webApp, getServerConnection(), false)) {
            if (webAppHandler.getEnvironment().hasCustomWebXml()) {
                return webAppHandler;
            }
        }

        return null;
    }

    /**
     * Installs missing web-apps on internal Web-Server, if internal Web-Server exist.
     */
    @Override
    public void installMissingWebAppsOnInternalWebserver() {
        final ServerManager serverManager = getManager(ServerManager.class);
        final WebServerHandler internalWebServer = getWebServerHandler(null, "InternalJetty");

        if (internalWebServer != null) {
            final List<ProjectDTO> projects = getManager(ProjectManager.class).getProjects();
            final List<WebAppType> allWebApps = new LinkedList<>(getWebAppManager().getGlobalWebApps(true));

            // add project-related web-app types
            for (final ProjectDTO project : projects) {
                for (final WebEnvironment.WebScope webScope : WebEnvironment.WebScope.values()) {
                    if (project.getActiveWebServer(webScope.name()) != null) {
                        allWebApps.add(new WebAppType(project.getID(), webScope));
                    }
                }
            }

            for (final WebAppType webApp : allWebApps) {
                // is web-app deployed on internal jetty?
                final String contextPath = serverManager.getProperty(webApp.getContextPathPropertyKey(), "");
                // Global types are looked up by id, project types by web-app name.
                final String webAppName = webApp.isGlobal() ? webApp.getId() : WebAppUtil.getWebAppName(webApp);
                if (!internalWebServer.isDeployed(webAppName, contextPath, contextPath)) {
                    // no => deploy web-app on internal jetty
                    Logging.logInfo("web-app '" + WebAppUtil.getWebAppName(webApp) + "' not found on internal Jetty server, deploying...'.", LOGGER);
                    deployWebApp(webApp, internalWebServer);
                }
            }
        } else {
            Logging.logWarning("Internal Jetty enabled not found!", WebServerManagerImpl.class);
        }
    }

    @Override
    public Collection<WebAppType> findOutdatedWebApps() {
        // deploy/update missing/outdated fs5root, fs5webedit, preview, staging, ...
        final Collection<WebAppType> outdatedWebApps = new LinkedList<>();

        final boolean internalWebserverEnabled = internalWebserverEnabled();
        final WebServerHandler internalWebServer;

        if (internalWebserverEnabled) {
            internalWebServer = getWebServerHandler(null, "InternalJetty");
        } else {
            internalWebServer = null;
        }

        final Collection<WebAppType> allWebApps = new LinkedList<>(getWebAppManager().getGlobalWebApps(true));

        // add project-related web-app types
        for (final ProjectDTO project : getManager(ProjectManager.class).getProjects()) {
            for (final WebEnvironment.WebScope webScope : WebEnvironment.WebScope.values()) {
                if (project.getActiveWebServer(webScope.name()) != null) {
                    allWebApps.add(new WebAppType(project.getID(), webScope));
                }
            }
        }

        for (final WebAppType webApp : allWebApps) {
            // get active web-server
            final WebServerHandler webServer = getWebServerHandler(null, getConfiguredWebServer(webApp));

            if (webServer != null) {
                if (webServer.supportsDeploy()) {
                    if (shouldBeDeployed(webApp, webServer)) {
                        outdatedWebApps.add(webApp);
                    } else {
                        Logging.logInfo("updating skipped for web-app '" + WebAppUtil.getWebAppName(webApp) + "' installed on" +
                                " web-server '" + webServer.getInstanceName() + "' because it is up-to-date.", LOGGER);
                    }
                } else if (!webServer.supportsDeploy() && internalWebServer != null &&
                        // we need to hook 'up to date' checks at the internal web-server.
                        shouldBeDeployed(webApp, internalWebServer)) {
                    outdatedWebApps.add(webApp);
                }
            }
        }

        return outdatedWebApps;
    }

    @Override
    public boolean deployWebApps(Iterable<WebAppType> deployList) {
        // Stays null until a server is found, so an empty list or no resolvable servers returns
        // false.
        Boolean result = null;

        for (final WebAppType webApp : deployList) {
            final String serverInstance = getConfiguredWebServer(webApp);
            final WebServerHandler webServer = getWebServerHandler(null, serverInstance);

            if (webServer != null) {
                // deploy web-app

                final boolean deployed = deployWebApp(webApp, webServer);

                // One failure makes the result false for good; later successes cannot reset it.
                result = deployed ? NullSafe.nvl(result, true) : false;
            }
        }

        // return value for now is just boolean, maybe this should become String or subtype of Exception
        return result != null && result;
    }

    /**
     * Returns true only when a war was deployed; all Throwables are logged and give false.
     */
    private boolean deployWebApp(final WebAppType webApp, final WebServerHandler webServer) {
        final String webAppName = WebAppUtil.getWebAppName(webApp);

        if (webServer.supportsDeploy()) {
            Logging.logInfo("deploying web-app '" + webAppName + "' installed on web-server '" + webServer.getInstanceName() + "' ...", LOGGER);

            try {
                final String contextName = getWebAppContextName(webApp);
                final String contextPath;

                // determine context-path for deployment
                if (webApp.isGlobal()) {
                    contextPath = getContextPath(webApp);
                } else {
                    contextPath = getContextPath(webApp.getProjectId(), webApp.getWebScope());
                }

                // run deployment
                deployWar(webApp, webServer, webAppName, contextName, contextPath, true);

                // deployed (successful)
                Logging.logInfo("web-app '" + webAppName + "' deployed on web-server '" + webServer.getInstanceName() + "'.", LOGGER);

                return true;
            }

            catch (Throwable t) {
                Logging.logError("error deploying web-app '" + webAppName + "'!", t, LOGGER);
            }
        } else {
            Logging.logInfo("deploying not supported for web-app '" + webAppName + "' installed on web-server '" + webServer.getInstanceName() + "'.", LOGGER);

            // For non-deploying servers the war goes to the internal server when TS_201109 and the
            // internal engine are on.
            if (TsFeatures.TS_201109.isEnabled() && internalWebserverEnabled()) {
                final WebServerHandler internalWebServer = getWebServerHandler(null, "InternalJetty");
                if (internalWebServer == null) {
                    Logging.logError("Could not find internal web server.", LOGGER);
                    return false;
                }

                try {
                    final String contextName = getWebAppContextName(webApp);
                    final String contextPath;

                    // determine context-path for deployment
                    if (webApp.isGlobal()) {
                        contextPath = getContextPath(webApp);
                    } else {
                        contextPath = getContextPath(webApp.getProjectId(), webApp.getWebScope());
                    }

                    deployWar(webApp, internalWebServer, webAppName, contextName, contextPath, true);

                    Logging.logInfo("web-app '" + webAppName + "' deployed on web-server '" + internalWebServer.getInstanceName() + "'.", LOGGER);
                    return true;
                } catch (Throwable t) {
                    Logging.logError("error deploying web-app '" + webAppName + "'!", t, LOGGER);
                }
            }
        }

        return false;
    }

    @Override
    public boolean undeployWebApps(final Iterable<WebAppType> undeployList) {
        // undeploy web-apps
        Boolean result = null;

        for (final WebAppType webApp : undeployList) {
            final String serverInstance = getConfiguredWebServer(webApp);
            final WebServerHandler webServer = getWebServerHandler(null, serverInstance);

            final String webAppName = WebAppUtil.getWebAppName(webApp);

            if (webServer != null && webServer.supportsUndeploy()) {
                final String contextName = getWebAppContextName(webApp);
                final String contextPath;

                // determine context-path for deployment
                if (webApp.isGlobal()) {
                    contextPath = getContextPath(webApp);
                } else {
                    contextPath = getContextPath(webApp.getProjectId(), webApp.getWebScope());
                }

                Logging.logInfo("undeploying web-app '" + webAppName + "' installed on web-server '" + serverInstance + "' ...", LOGGER);

                // undeploy it
                try {
                    undeployWar(webServer, webAppName, contextName, contextPath);

                    // Any failure sets the result to false permanently, matching deployWebApps.
                    result = result == null ? true : result;
                    Logging.logInfo("web-app '" + webAppName + "' undeployed from web-server '" + serverInstance + "'.", LOGGER);
                } catch (final Exception e) {
                    result = false;
                    Logging.logError("error deploying web-app '" + webAppName + "'!", e, LOGGER);
                }
            } else {
                Logging.logInfo("ignore updated web-app '" + webAppName + "' installed on web-server '" + serverInstance + "'.", LOGGER);
            }
        }

        // return value for now is just boolean, maybe this should become String or subtype of Exception
        return result != null && result;
    }

    /**
     * Dropping both caches makes the next access create a new server instance that reads the new
     * configuration.
     */
    public void reloadConfiguration(final WebServerHandler handler) {
        // remove from cache
        final String key = getWebServerKey(handler.getDescriptor().getModuleName(), handler.getDescriptor().getName(), handler.getInstanceName());
        _servers.remove(key);
        _handlers.remove(handler.getInstanceName());

        final ServerManager serverManager = getManager(ServerManager.class);
        serverManager.reloadAllowedRedirectHosts();

        // fire server-configuration changed event
        final EventManager eventManager = getManager(EventManager.class);
        eventManager.fireEvent(new ServerEventImpl(ServerEvent.Operation.CONFIGURATION_CHANGED));
    }

    private String getPathAbsoluteInternal(final WebAppType type) {
        final ServerManager serverManager = getManager(ServerManager.class);

        return serverManager.getProperty(type.getPathPropertyKey(), null);
    }

    @Override
    public String getContextPath(final long projectId, final WebEnvironment.WebScope webScope) {
        if (webScope == WebEnvironment.WebScope.PREVIEW) {
            // E.g. preview for project 42 gives the id of FS5PREVIEW followed by "_42"; other
            // scopes give null.
            return WebAppType.FS5PREVIEW.getId() + '_' + projectId;
        } else if (webScope == WebEnvironment.WebScope.WEBEDIT) {
            return WebAppType.FS5WEBEDIT.getId() + '_' + projectId;
        } else if (webScope == WebEnvironment.WebScope.STAGING) {
            return WebAppType.FS5STAGING.getId() + '_' + projectId;
        } else {
            return null;
        }
    }

    public String getAbsolutePath(final long projectId, final WebEnvironment.WebScope webScope, final boolean useInternalIfEmpty) {
        // get path
        final Project project = getServerConnection().getProjectById(projectId);
        if (project != null) {
            // are we allowed to read the web-server?
            final String webServer = project.getActiveWebServer(webScope.toString());

            String webDirPath = null;

            if (webServer != null) {
                webDirPath = getWebServerWebAppDirectoryPath(webServer);
            }

            // && binds before ||, so this reads as: no server, or (no directory and fallback
            // wanted).
            if (webServer == null || webDirPath == null && useInternalIfEmpty) {
                // else or if web-server could'nt be accessed or no dir is set => use internal
                webDirPath = getWebServerWebAppDirectoryPath("InternalJetty");
            }

            if (webDirPath != null) {

                if (!webDirPath.isEmpty() && webDirPath.charAt(webDirPath.length() - 1) != '/') {
                    webDirPath = webDirPath + '/';
                }

                String contextPath = getContextPath(projectId, webScope);

                // With a null server the check is false, since no handler has a null instance
                // name.
                if (isModuleJetty(webServer)) {
                    contextPath = getContextPath(projectId, webScope, webServer, contextPath);
                }

                return webDirPath + contextPath;
            }
        } else {
            // Unknown project ids throw instead of returning null.
            throw new IllegalArgumentException("invalid project id " + String.valueOf(projectId));
        }

        return null;
    }

    private String getContextPath(final long projectId, final WebEnvironment.WebScope webScope, final String webServer, final String targetPath) {
        final WebServerHandler handler = getWebServerHandler(null, webServer);

        String contextPath = targetPath;
        try {
            // A missing handler throws NullPointerException, caught below; the unmodified target
            // path is returned then.
            final Optional<WebServer> server = getWebServer(Objects.requireNonNull(handler));
            if (server.isPresent()) {
                final String contextName = getContextPath(projectId, webScope);
                contextPath = server.get().getContextPath(contextName, targetPath);
            }
        } catch (final Throwable e) {
            Logging.logWarning("Evaluation of context path failed for webapp '" + contextPath + "' on webserver '" + webServer + "': " + e.toString(), LOGGER);
        }

        return contextPath;
    }

    // URL route information

    @Override
    public String getUrlPrefix(final long projectId, final WebEnvironment.WebScope webScope, final String defaultBaseUrl, final boolean includeServer) {
        if (includeServer) {
            return getUrlPrefix(projectId, webScope, defaultBaseUrl);
        } else {
            String webServer;
            final Project project = getServerConnection().getProjectById(projectId);
            if (project != null) {
                webServer = project.getActiveWebServer(webScope.toString());
                WebAppType webAppType = new WebAppType(projectId, webScope);

                final String contextName;
                // Without a project server, the context comes from server properties; otherwise
                // from the fixed project naming scheme.
                if (webServer == null) {
                    // this path is only evaluated for correct well-known web-app deployments
                    contextName = getContextName(webAppType);
                } else {
                    contextName = getWebAppContextName(webAppType);
                }

                return contextName;
            } else {
                throw new IllegalStateException("project for id " + String.valueOf(projectId) + " not found");
            }
        }
    }

    @Override
    public String getUrlPrefix(final WebAppType type, final String defaultValue) {
        final String activeWebServer = getActiveWebServer(type);
        final String webServerInstanceName = !StringUtil.isEmpty(activeWebServer) ? activeWebServer : "InternalJetty";
        String serverUrl = getWebServerURL(webServerInstanceName);

        String contextName;
        // the used webServer parameter is of no interest, it only defines which path to use
        final Project project = getServerConnection().getProjectById(type.getProjectId());
        if (project != null && !StringUtil.isEmpty(project.getActiveWebServer(type.getWebScope().toString()))) {
            contextName = getWebAppContextName(type);
        } else {
            contextName = getContextName(type);
        }

        return getUrl(serverUrl, defaultValue, contextName);
    }

    private String getInternalUrlPrefix(final WebAppType webAppType, final String defaultValue) {
        // global value for active web-server
        final String activeWebServer = getActiveWebServer(webAppType);
        final String webServerInstanceName = !StringUtil.isEmpty(activeWebServer) ? activeWebServer : "InternalJetty";
        final String internalServerUrl = getWebServerInternalURL(webServerInstanceName);

        if (internalServerUrl == null) {
            // Servers without an internal URL fall back to the public URL prefix.
            return getUrlPrefix(webAppType, defaultValue);
        }

        String contextName;
        // the used webServer parameter is of no interest, it only defines which path to use
        final Project project = getServerConnection().getProjectById(webAppType.getProjectId());
        if (project != null && !StringUtil.isEmpty(project.getActiveWebServer(webAppType.getWebScope().toString()))) {
            contextName = getWebAppContextName(webAppType);
        } else {
            contextName = getContextName(webAppType);
        }

        // track usage of webapplications that should use the internal web server
        TrackingUtil.track(getServerConnection(), UsageTrackingPoint.WEBAPP_USE_INTERNAL_URL, HitCategory.SRV, contextName);
        return getUrl(internalServerUrl, defaultValue, contextName);
    }

    private String getUrl(final String serverUrl, final String serverFallbackUrl, final String contextName) {
        final StringBuilder buf = new StringBuilder();

        if (serverUrl != null && !serverUrl.isEmpty()) {
            buf.append(serverUrl);
        } else if (serverFallbackUrl != null) {
            buf.append(serverFallbackUrl);
        }

        if (buf.length() > 0 && "/".equals(contextName)) {
            return buf.toString();
        }

        if (!buf.toString().endsWith("/")) {
            buf.append('/');
        }

        if (contextName.startsWith("/")) {
            buf.append(contextName.substring(1));
        } else {
            buf.append(contextName);
        }

        return buf.toString();
    }

    private String getWebServerURL(final String webServerInstanceName) {
        final WebServerHandler handler = getWebServerHandler(null, webServerInstanceName);
        if (handler != null) {
            return getWebServerURL(handler);
        }

        return null;
    }

    private String getWebServerInternalURL(final String webServerInstanceName) {
        final WebServerHandler handler = getWebServerHandler(null, webServerInstanceName);
        if (handler != null) {
            try {
                return getWebServerInternalURL(handler);
            } catch (final Throwable t) {
                // Any failure, including WebServerNotFoundException, is logged and gives null.
                Logging.logWarning("Evaluation of internal URL failed for web server'" + webServerInstanceName + "'': " + t.getMessage(), LOGGER);
            }
        }

        return null;
    }

    public String getWebServerURL(final WebServerHandler webServerHandler) {
        return getWebServer(webServerHandler).orElseThrow(() -> new WebServerNotFoundException(webServerHandler.getInstanceName())).getURL();
    }

    public String getWebServerInternalURL(final WebServerHandler webServerHandler) {
        return getWebServer(webServerHandler).orElseThrow(() -> new WebServerNotFoundException(webServerHandler.getInstanceName())).getInternalURL();
    }

    @Override
    public String getUrlPrefix(final long projectId, final WebEnvironment.WebScope webScope, final String defaultUrl) {
        final Project project = getServerConnection().getProjectById(projectId);
        if (project != null) {
            // are we allowed to read the web-server?
            String webServer = project.getActiveWebServer(webScope.toString());
            final WebAppType webAppType = new WebAppType(projectId, webScope);

            final String contextName;
            if (webServer == null) {
                // we try only main web-server and use the context path of the project
                webServer = getConfiguredWebServer(webScope);
                contextName = getContextName(webAppType);
            } else {
                contextName = getWebAppContextName(webAppType);
            }

            final String serverUrl = getWebServerURL(webServer);

            // create URL
            return getUrl(serverUrl, defaultUrl, contextName);
        } else {
            throw new IllegalStateException("project for id " + String.valueOf(projectId) + " not found");
        }
    }

    @Override
    public String getWebAppContextName(WebAppType webAppType) {
        if (webAppType.isGlobal()) {
            return getManager(ServerManager.class).getProperty(webAppType.getContextPathPropertyKey());
        } else {
            switch (webAppType.getWebScope()) {
                case WEBEDIT:
                    // E.g. project 42 in WEBEDIT gives "/" + FS5WEBEDIT id + "_42".
                    return '/' + WebAppType.FS5WEBEDIT.getId() + '_' + webAppType.getProjectId();

                case PREVIEW:
                    return '/' + WebAppType.FS5PREVIEW.getId() + '_' + webAppType.getProjectId();

                case STAGING:
                    return '/' + WebAppType.FS5STAGING.getId() + '_' + webAppType.getProjectId();

                default:
                    return "/";
            }
        }
    }

    @Override
    public String getContextName(final WebAppType type) {
        // get context path from the server properties
        final String contextName = getManager(ServerManager.class).getProperty(type.getContextPathPropertyKey());

        // project-related staging web-apps get the project id appended
        if (type.getWebScope() == WebEnvironment.WebScope.STAGING && type.getProjectId() != -1) {
            return contextName + '/' + type.getProjectId();
        } else {
            return contextName;
        }
    }

    // web-servers

    public FileSystem<?> getFileSystem(String moduleName, String componentName, String instanceName, ModuleManager.DirType type) {
        // LOG goes under log/webserver, every other type under conf/webserver; the directory is
        // created on demand.
        final String key = getWebServerKey(moduleName, componentName, instanceName);

        final File dir;
        if (type == ModuleManager.DirType.LOG) {
            dir = new File(getWebServerLogDir(), key);
        } else {
            dir = new File(getWebServerDir(), key);
        }

        if (!dir.exists() && !dir.mkdirs()) {
            throw new ModuleException("couldn't create folder " + dir + " for file-system use");
        }

        try {
            return new FileFileSystem(dir);
        } catch (final IOException e) {
            throw new ModuleException("couldn't get file-system of " + dir);
        }
    }

    /**
     * Creates a war-file.
     * <p>
     * The resources of the base web-app (from its module or its source directory) will
     * be copied into the new war file. Additionally the web.xml files of all installed add-on web-apps will
     * be merged and added into the war file.
     *
     * @param webAppType      the target web app
     * @param webAppName      the name of the web-app which is used for web.xml creation
     * @param warFilename     the target filename of the war-file
     * @param webAppsDir      location of installed web-apps for recursive import
     * @param installedWebApps the list of installed add-on web-apps
     * @return a handle for the created war-file
     */
    private File createWarFileUsingAdditionalWebComponent(final WebAppType webAppType,
                                                          final String webAppName,
                                                          final String warFilename,
                                                          final Path webAppsDir,
                                                          final Set<ComponentHandler<WebAppDescriptor, WebEnvironment>> installedWebApps,
                                                          final WebAppDescriptor baseWebApp,
                                                          final Path baseWebAppSource,
                                                          final String versionString,
                                                          final ServerConfiguration.PluggabilityFeaturesConfiguration pluggabilityFeaturesConfiguration)
            throws WebApplicationXmlMerge.IllegalWebXmlDataException, ResourceConflictException {
        // used to check whether a resource has already been imported into the war-file to avoid duplicate resources
        final Set<Path> alreadyAddedFiles = new HashSet<>();

        try {
            // The war is always written to the same export file for a given name, replacing
            // earlier builds.
            final File warFile = getWarExportFile(warFilename);

            // determine whether the base is a developer work-directory or a binary installation component
            final boolean isDevelopment = baseWebApp == null && baseWebAppSource != null;

            // make patched copy of existing persistent test war file if it exists and no webserver is active
            // this original-copy is used later to refresh the testonly-war file, if there is no internal server
            // this is also *really* test-only :)
            if (!internalWebserverEnabled() && isDevelopment && _testOnlyPersistentWarFileExists(baseWebAppSource, warFile)) {
                File orig = new File(baseWebAppSource.toFile(), warFile.getName());
                return patchTestOnlyWarFile(orig, null);
            }

            // make sure the export directory exists
            //noinspection ResultOfMethodCallIgnored
            warFile.getParentFile().mkdirs();

            // The flag is never set here, so close behaves normally in this method.
            final AtomicBoolean disableZipCloseTemporary = new AtomicBoolean(false);
            final ZipOutputStream zipOut = new WarFileZipOutputStream(warFile, disableZipCloseTemporary);
            zipOut.setMethod(ZipOutputStream.DEFLATED);

            // create version information
            if (versionString != null) {
                // In development the version entry is reserved but not written, so the installed
                // web-app has no version file.
                if (!isDevelopment) {
                    zipOut.putNextEntry(new ZipEntry("version.txt"));
                    FileUtilities.copyStream(new ByteArrayInputStream(versionString.getBytes()), zipOut, false);
                    zipOut.closeEntry();
                }

                alreadyAddedFiles.add(Paths.get("version.txt"));
            }

            // reserved entries which are written separately later on
            final Path webXmlRelative = Paths.get(WEB_XML_ZIP_ENTRY);
            alreadyAddedFiles.add(webXmlRelative);
            alreadyAddedFiles.add(Paths.get(FACTORY_REGISTRY_ZIP_ENTRY));
            final File webrtJar = getWebrtJar();
            alreadyAddedFiles.add(Paths.get("WEB-INF/lib/" + webrtJar.getName()));

            // check path conflicts in web-apps, in case we have more than one source/jar
            Set<Path> filesToSkip = findDuplicatedResourcesAndCheckForConflicts(baseWebApp, installedWebApps, webAppsDir);

            // the WebApplicationXmlMerge-object will handle all the web.xml merging related operations.
            final WebApplicationXmlMerge merger = WebApplicationXmlMerge.create(getModuleManager());

            // The new web.xml will be based on the following file in the following ways:
            // - if a core-module was found which implements a WebAppDescriptor, this descriptor
            //   and its underlying resources and web.xml will be processed.
            // - Otherwise, if core-sources (i.e. a repository) are used instead, then
            //   the web.xml will be copied, later merged with all related web.xml fragments.
            String baseWebXml = null;

            if (baseWebApp != null) {
                // extract resources of base web-app
                try (final ZipFile zip = getModuleManager().getModuleZip(baseWebApp.getModuleName())) {
                    final ZipEntry webXmlEntry = zip.getEntry(baseWebApp.getWebXml());
                    if (webXmlEntry != null) {
                        final InputStream stream = zip.getInputStream(webXmlEntry);
                        baseWebXml = FileUtilities.inputStreamToString(stream, "UTF-8");
                    }

                    // copy web-app resources from its module to the target war-file
                    for (final AbstractDescriptor.ResourceDescriptor resourceDescriptor : baseWebApp.getWebResources()) {
                        final String resource = resourceDescriptor.getResource();
                        final ZipEntry zipEntry = zip.getEntry(resource);
                        if (zipEntry == null) {
                            Logging.logError("web-resource entry '" + resource + "' of module '" + baseWebApp.getModuleName() + "' does not exist!", LOGGER);
                        } else if (zipEntry.isDirectory()) {
                            importToWar(zip, zipEntry, zipOut, alreadyAddedFiles);
                        } else {
                            String target = resourceDescriptor.getTarget();
                            if (target == null) {
                                target = "WEB-INF/";
                                // Untargeted jars go to WEB-INF/lib/, other files to WEB-INF/.
                                if (resource.toLowerCase(Locale.ENGLISH).endsWith(".jar")) {
                                    target += "lib/";
                                }
                            }

                            if (!filesToSkip.contains(Paths.get(zipEntry.getName()))) {
                                importToWar(zip, zipEntry, zipOut, target, alreadyAddedFiles);
                            }
                        }
                    }
                }

                // the merging of the web.xml will be done after the addition of web-app fragments,
                // duplicated resources may occur.

                // process the base web.xml of non-system modules
                if (baseWebXml != null && !"System".equals(baseWebApp.getModuleName())) {
                    final ComponentHandler<WebAppDescriptor, WebEnvironment> handler = getWebAppManager().getWebAppHandlers(baseWebApp.getModuleName(), baseWebApp.getName(), webAppType, getServerConnection());
                    baseWebXml = merger.processWebXml(handler, new StringReader(baseWebXml));
                }
            } else if (baseWebAppSource != null) {
                final Path baseWebAppSourceWebXml = baseWebAppSource.resolve(webXmlRelative);
                if (Files.isRegularFile(baseWebAppSourceWebXml)) {
                    Logging.logDebug("Building '" + webAppName + "' based on its source path '" + baseWebAppSource.toString() + "'.", LOGGER);
                    baseWebXml = new String(Files.readAllBytes(baseWebAppSourceWebXml), StandardCharsets.UTF_8);

                    // Imported with an empty prefix, so the source tree maps onto the war root;
                    // web.xml and version.txt files are skipped by name.
                    importToWar(baseWebAppSource.toFile(), null, zipOut, "", alreadyAddedFiles, filesToSkip);
                }
            }

            final String webXml;

            // integrate installed web-apps
            if (installedWebApps != null) {
                importInstalledWebApps(webAppsDir, installedWebApps, alreadyAddedFiles, filesToSkip, zipOut);

                final Map<String, String> payload = new HashMap<>();
                payload.put(UsageTrackingPoint.PluggabilitySettingPayload.SETTING.key(), pluggabilityFeaturesConfiguration.name());
                payload.put(UsageTrackingPoint.PluggabilitySettingPayload.WEB_APP.key(), webAppName);
                TrackingUtil.track(getServerConnection(), UsageTrackingPoint.PLUGGABILITY_FEATURES_SETTING_USED, HitCategory.SRV, payload);

                // Base web.xml may be null when the base has none; behaviour then depends on the
                // merger.
                webXml = merger.mergeWebXmls(webAppName, baseWebXml, installedWebApps, pluggabilityFeaturesConfiguration);
            } else {
                webXml = baseWebXml;
            }

            // replace host and port
            final ServerManager serverManager = getHost().getManager(ServerManager.class);

            // regardless if there are addon web-components, put together the final web.xml
            String finalWebXml = WebApplicationXmlMerge.replaceHostAndPort(webXml, serverManager);
            // Host and port are replaced before the generic property replacement.
            finalWebXml = serverManager.replaceProperties(finalWebXml);

            finalWebXml = WebAppUtil.insertRemoteLoggingServletDefinition(finalWebXml);

            // pack the final web.xml into the zip file
            putStringEntryInZip(WEB_XML_ZIP_ENTRY, finalWebXml, zipOut);

            // mandatory auxiliary data
            final String factoryRegistryProperties =
                    "de.galbevo.common.GenericClassFactory="+ GenericClassFactoryImpl.class.getCanonicalName();
            putStringEntryInZip(FACTORY_REGISTRY_ZIP_ENTRY, factoryRegistryProperties, zipOut);

            // In development mode the runtime jar is left out; its reserved name still blocks
            // imports of that entry.
            if (WebAppUtil.isDevEnvironment(serverManager)) {
                Logging.logDebug("Skipped " + webrtJar.getName() + " for '" + webAppName + "', due to local development mode", LOGGER);
            } else {
                try {
                    final FileInputStream webrtJarStream = new FileInputStream(webrtJar);
                    zipOut.putNextEntry(new ZipEntry("WEB-INF/lib/" + webrtJar.getName()));
                    FileUtilities.copyStream(webrtJarStream, zipOut, false);
                    zipOut.closeEntry();
                    webrtJarStream.close();
                } catch (final IOException e) {
                    Logging.logWarning("couldn't pack " + webrtJar.getName() + " into war-file: " + e, LOGGER);
                }
            }

            // finished
            zipOut.close();

            // store the testonly war file so later restarts start as fast as possible
            if (!internalWebserverEnabled() && baseWebAppSource != null && !_testOnlyPersistentWarFileExists(baseWebAppSource, warFile)) {
                // works, but does not ensure no error...
                FileUtilities.copyFile(warFile, new File(baseWebAppSource.toFile(), warFile.getName()));
            }

            return warFile;
        } catch (final IOException e) {
            Logging.logError("error during creation of war-file", e, LOGGER);
        }

        return null;
    }

    private boolean _testOnlyPersistentWarFileExists(final Path baseWebAppSource, final File warFile) {
        return new File(baseWebAppSource.toFile(), warFile.getName()).exists();
    }

    /**
     * Patches a copy of a test war file, so that the web.xml has the currently
     * configured value for the firstspirit.port property.
     *
     * @param orig    the origin copy to work on ({@link #_testOnlyPersistentWarFileExists(Path, File)} should be true)
     * @param webXml  the web-xml to use ("WEB-INF/web.xml" if null)
     * @return a temporary created war file that has already been patched
     * @throws IOException if somethings goes wrong
     */
    File patchTestOnlyWarFile(final File orig, final String webXml) throws IOException {
        // create the "result"
        final File tempFile = FileUtilities.createTempFile("fs-junit-" + System.currentTimeMillis() + '-' + orig.getName());

        // first copy the original file to our final result path
        IoUtil.copyFile(orig, tempFile);
        String web_xml = webXml == null ? WEB_XML_ZIP_ENTRY : webXml;

        // patch the web.xml
        final Path zipFilePath = Paths.get(tempFile.getPath());
        // Opens the war copy as a zip file system so web.xml can be rewritten in place.
        try (final java.nio.file.FileSystem fs = FileSystems.newFileSystem(zipFilePath, (ClassLoader) null)) {
            final Path source = fs.getPath(web_xml);
            final Path temp = fs.getPath("WEB-INF/fs-junit-" + System.currentTimeMillis() + '-' + "web.xml");

            if (Files.exists(temp)) {
                throw new IOException("temp file (" + temp.toString() + ") exists, generate another name");
            }

            try (final BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(source)))) {
                try (final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(temp)))) {
                    final String pattern = "<param-name>firstspirit.port</param-name>";
                    final String replacement = "<param-value>" +
                            getHost().getManager(ServerManager.class).getProperty(ServerManager.PROP_SOCKET_PORT) +
                            "</param-value>";

                    String line;
                    String lastLine = null;
                    while ((line = br.readLine()) != null) {
                        // Replaces the line right after the firstspirit.port param-name line,
                        // whatever it held, with a param-value holding the current socket port.
                        if (lastLine != null && pattern.equals(lastLine.trim().replaceAll("\t", ""))) {
                            line = replacement;
                        }
                        lastLine = line;
                        bw.write(line);
                        bw.newLine();
                    }
                }
            }

            // Delete then move, because the zip file system cannot overwrite the entry during the
            // read.
            Files.delete(source);
            Files.move(temp, source);
        }

        return tempFile;
    }

    /**
     * Zip entry names must use "/" separators on every OS.
     */
    private static ZipEntry zipEntryFromPath(final Path path) {
        // replace "\" with "/" on Windows; other OS will always be "/"
        if (OsUtil.isWindows())
            return new ZipEntry(path.toString().replaceAll("\\\\", "/"));
        else
            return new ZipEntry(path.toString());
    }

    /**
     * Writes a stream (in our case an ByteArrayInputStream) into a zip file, adding a new File in the zip
     * containing the stream's content.
     *
     * @param filename  the filename that will be in the zip
     * @param content   the content that will be added as file
     * @param zipOut    the zip stream
     * @throws IOException if something goes wrong
     */
    private void putStringEntryInZip(final String filename, final String content, final ZipOutputStream zipOut) throws IOException {
        final ZipEntry entry = new ZipEntry(filename);
        // Uses the platform default charset for the bytes.
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes());
        zipOut.putNextEntry(entry);
        FileUtilities.copyStream(inputStream, zipOut, false);
        zipOut.closeEntry();
        inputStream.close();
    }

    private void importInstalledWebApps(final Path webAppsDir,
                                        final Set<ComponentHandler<WebAppDescriptor, WebEnvironment>> installedWebApps,
                                        final Set<Path> alreadyAddedFiles,
                                        final Set<Path> filesToSkip,
                                        final ZipOutputStream zipOut) throws IOException {
        // add the add-on web-apps
        for (final ComponentHandler<WebAppDescriptor, WebEnvironment> webApp : installedWebApps) {
            // get webapp name from descriptor
            final WebAppDescriptor descriptor = webApp.getDescriptor();
            final String componentId = WebAppUtil.getComponentId(descriptor.getModuleName(), descriptor.getName());

            // call the createWar hook of the web-app component
            try {
                WebEnvironment webEnvironment = webApp.getEnvironment();
                WebApp webAppComponent = getWebAppManager().getWebApp(descriptor.getModuleName(), descriptor.getName(), ((WebEnvImpl) webEnvironment).getWebAppType(), getServerConnection());
                if (webAppComponent != null) {
                    webAppComponent.createWar();
                }
            } catch (final Exception e) {
                Logging.logError("could not call hook method for component " + componentId, e, LOGGER);
            } catch (final AbstractMethodError e) {
                Logging.logError("could not call hook method for component " + componentId + " (component does not implement method createWar())", e, LOGGER);
            }

            // import web-app resources and WEB-INF
            final Path webAppDir = webAppsDir.resolve(componentId);
            // the web.xml and version.txt will be excluded by the import method, due to
            // reserved web-app files.

            // files of the .ROOT folder go directly into the document-root folder
            importToWar(webAppDir.toFile(), null, zipOut, "WEB-INF/", alreadyAddedFiles, filesToSkip);
            importToWar(webAppDir.resolve(".ROOT").toFile(), null, zipOut, "", alreadyAddedFiles, filesToSkip);
        }
    }

    /**
     * Iterates over all involved core web-app (there can only be one),
     * over all its dependencies (which might be included in other modules) and
     * checks if there are any resource collisions.
     *
     * @param baseWebApp the core-webapp which is the base of the war file
     * @param installedWebApps the list of installed add-on web-apps
     * @param webAppsDir the directory of add-on web-apps
     * @return A list of files which shall not be copied into the war
     */
    private Set<Path> findDuplicatedResourcesAndCheckForConflicts(WebAppDescriptor baseWebApp,
                                                                  Set<ComponentHandler<WebAppDescriptor, WebEnvironment>> installedWebApps,
                                                                  final Path webAppsDir) throws ResourceConflictException
    {
        // come up with a set of files which will be skipped
        Set<Path> resourcesToSkip = new HashSet<>();

        // mapping "resource to target entry" helps to find the duplicate entries
        Map<String, Collection<AbstractDescriptor.ResourceDescriptor>> webResources = new HashMap<>();

        // governing which files are used in which resource is necessary to calculate the sets of files which have to be skipped
        Map<AbstractDescriptor.ResourceDescriptor, Collection<Path>> filesForResource = new HashMap<>();

        // list to handle base and additional web-apps in one loop
        List<WebAppDescriptor> webAppDescriptors = new LinkedList<>();
        if (baseWebApp != null) {
            webAppDescriptors.add(baseWebApp);
        }
        if (installedWebApps != null) {

            for (ComponentHandler<WebAppDescriptor, WebEnvironment> webApp : installedWebApps) {
                webAppDescriptors.add(webApp.getDescriptor());
            }

        }

        for (WebAppDescriptor webAppDescriptor : webAppDescriptors) {
            // put every resource from every descriptor into a map with the resource id as key to check
            // if resources are included multiple times
            for (AbstractDescriptor.ResourceDescriptor resourceDescriptor : webAppDescriptor.getWebResources()) {
                String resourceId = resourceDescriptor.getId();

                if(!webResources.containsKey(resourceId)) {
                    webResources.put(resourceId, new LinkedList<>());
                }

                webResources.get(resourceId).add(resourceDescriptor);

                if (!filesForResource.containsKey(resourceDescriptor)) {
                    filesForResource.put(resourceDescriptor, new HashSet<>());
                }
                // getting the files for a resource is a little more tricky, because we have to differ between BaseWebApp and Module
                final String webAppComponentId = WebAppUtil.getComponentId(webAppDescriptor.getModuleName(), webAppDescriptor.getName());
                if (webAppComponentId == null) {
                    Logging.logWarning("Could not determine component id for '" + webAppDescriptor + '\'', WebServerManagerImpl.class);
                } else if (webAppDescriptor.equals(baseWebApp)) {
                    // BaseWebApp has no rel. path
                    filesForResource.get(resourceDescriptor).add(Paths.get(resourceDescriptor.getResource()));
                }
                else {
                    Path componentDir = webAppsDir.resolve(webAppComponentId);
                    Path resourceFile = componentDir.resolve(resourceDescriptor.getResource());

                    filesForResource.get(resourceDescriptor).add(resourceFile);
                }

            }
        }

        for(Map.Entry<String, Collection<AbstractDescriptor.ResourceDescriptor>> entry : webResources.entrySet()){
            String resourceId = entry.getKey();
            Collection<AbstractDescriptor.ResourceDescriptor> descriptors = entry.getValue();

            // if this resource is included only once, there is nothing to check
            if(descriptors.size() < 2) {
                continue;
            }
            
            // now its about time to check weather this is an conflict or not; this is controlled by the ResourceInfo-class
            ResourceInfo<String> resourceInfo = new ResourceInfo<>();

            // iterate over resources and add the resource; this will implicitly determine the resource to keep
            for (final AbstractDescriptor.ResourceDescriptor descriptor : descriptors) {
                try {
                    resourceInfo.addResource("", descriptor);
                } catch (ResourceConflictException e) {
                    // re-throw exception
                    throw e;
                }
            }


            // resolve the best candidate of ResourceDescriptors
            AbstractDescriptor.ResourceDescriptor resourceToKeep = resourceInfo.getResource(resourceId).getValue();

            // iterate over all and add remaining items to remove
            for (final AbstractDescriptor.ResourceDescriptor descriptor : descriptors) {
                if (!descriptor.equals(resourceToKeep)) {
                    // add mapped files to files-to-skip
                    for (final Path path : filesForResource.get(descriptor)) {
                        resourcesToSkip.add(path);
                    }
                }
            }

        }

        return resourcesToSkip;
    }


    /**
     * Maps a scope to its global main type; other scopes return "InternalJetty".
     */
    private String getConfiguredWebServer(WebEnvironment.WebScope webScope) {
        switch (webScope) {
            case WEBEDIT:
                return getConfiguredWebServer(WebAppType.FS5WEBEDIT);
            case PREVIEW:
                return getConfiguredWebServer(WebAppType.FS5PREVIEW);
            case STAGING:
                return getConfiguredWebServer(WebAppType.FS5STAGING);
            default:
                return "InternalJetty";
        }
    }

    @Override
    public Optional<WebServer> getWebServer(final WebServerHandler handler) {
        // Empty when the handler has a blank instance name; other failures throw ModuleException.
        return Optional.ofNullable(getWebServer(handler.getDescriptor().getModuleName(), handler.getDescriptor().getName(), handler.getInstanceName()));
    }

    @Override
    public void moveFsRootOnStartup() {
        final ServerManager serverManager = getManager(ServerManager.class);
        // Runs only when a move was requested by setting this property.
        if (!serverManager.hasProperty("webserver.moveFsRootOnNextStart")) {
            return;
        }

        final String instanceName = serverManager.getProperty("webserver.moveFsRootOnNextStart", "");

        final String previouslyActiveServer = serverManager.getProperty(WebAppType.FS5ROOT.getActiveWebServerPropertyKey());

        Logging.logInfo("Moving root web application as requested to '" + instanceName + "'.", LOGGER);

        List<WebServerHandler> sourceHandler = getWebServerHandlers(s -> s.equals(previouslyActiveServer));
        List<WebServerHandler> targetHandler = getWebServerHandlers(instanceName::equals);

        // The property is removed at the end in every branch, so a failed or refused move is not
        // retried.
        if (instanceName.equals(previouslyActiveServer)) {
            Logging.logWarning("Will not move root web application to '" + instanceName + "' because it is already active there.", LOGGER);
        } else if (targetHandler.isEmpty()) {
            Logging.logError("Unable to move root web application to '" + instanceName + "' because this web server does not " +
                    "exist.", LOGGER);
        } else {
            String webAppName = serverManager.getProperty(WebAppType.FS5ROOT.getNamePropertyKey());
            String contextPath = serverManager.getProperty(WebAppType.FS5ROOT.getContextPathPropertyKey());
            String targetPath = serverManager.getProperty(WebAppType.FS5ROOT.getPathPropertyKey());

            try {
                deployWar(WebAppType.FS5ROOT, targetHandler.iterator().next(), webAppName, contextPath, targetPath, true);
            } catch (WebApplicationXmlMerge.IllegalWebXmlDataException | ResourceConflictException e) {
                Logging.logError("Moving the root web application failed.", e, LOGGER);
                // remove the property eagerly to make sure that the server can always be started
                serverManager.removeProperty("webserver.moveFsRootOnNextStart");
                return;
            }

            serverManager.setProperty(WebAppType.FS5ROOT.getActiveWebServerPropertyKey(), instanceName);
            serverManager.removeProperty("webserver.moveFsRootOnNextStart");

            // only undeploy webapp if it has previously been moved properly e.g. an active web server has been set
            if (!sourceHandler.isEmpty()) {
                undeployWar(sourceHandler.iterator().next(), webAppName, contextPath, targetPath);
            }
        }

        serverManager.removeProperty("webserver.moveFsRootOnNextStart");
    }

    private WebServer getWebServer(String moduleName, String componentName, String instanceName) {
        // Blank instance names give null rather than an exception.
        if (instanceName == null || instanceName.trim().isEmpty()) {
            return null;
        }
        // get web-server version
        final EnvironmentDescriptor envDescriptor = new EnvironmentDescriptor(moduleName, componentName, ComponentDescriptor.Scope.SERVER, -1, null);
        final String version = getModuleManager().getInstalledVersion(envDescriptor);

        // create web-server environment
        ServerEnvironment environment = new WebServerEnvironment(getServerConnection(), moduleName, componentName, instanceName, version);

        return getWebServer(moduleName, componentName, instanceName, environment);
    }

    /**
     * Creates, inits and caches a server on first use; missing components or classes throw
     * ModuleException.
     */
    private WebServer getWebServer(final String moduleName, final String componentName, final String instanceName, final ServerEnvironment environment) {
        final String serverKey = getWebServerKey(moduleName, componentName, instanceName);

        final WebServer cachedServer = _servers.get(serverKey);
        if (cachedServer == null) {
            // web-handler was not used so far, get module and descriptor
            try {
                final ModuleDescriptor module = getModuleManager().getModule(moduleName);
                final WebServerDescriptor component = module != null ? module.getComponentByName(WebServerDescriptor.class, componentName) : null;
                if (component == null) {
                    throw new ModuleException("web-server component '" + componentName + "' not found!");
                } else {
                    // initialize web-server
                    final Class<? extends WebServer> controlClass = (Class<? extends WebServer>) getModuleManager().getClassLoader(moduleName)
                            .loadClass(component.getComponentClass());

                    // newInstance needs an accessible no-arg constructor in the component class.
                    final WebServer server = controlClass.newInstance();

                    // initialize handler to access web-server
                    server.init(component, environment);

                    // cache web-server
                    _servers.put(serverKey, server);

                    return server;
                }
            } catch (final ClassNotFoundException e) {
                throw new ModuleException("web-server class not found!", e);
            } catch (final InstantiationException | IllegalAccessException e) {
                throw new ModuleException("web-server couldn't be instantiated!", e);
            }
        } else {
            return cachedServer;
        }
    }

    private String getWebServerKey(final String moduleName, final String componentName, final String instanceName) {
        return WebAppUtil.getComponentId(moduleName, componentName, instanceName);
    }

    // util methods

    /**
     * Imports a directory into the given parameter zipOut, using a fileFilter and a prefix for
     * the entries when putting them into the zip file.
     *
     * Calls itself recursively if there are subdirectory which are not excluded by the ignoredDirectories
     * list and not manually excluded via the fileFilter.
     *
     * There can be files which should be excluded or directories which should not be imported;
     * This is specified in the lists ignoredDirectories and ignoredFiles.
     * If ignoredFiles.contains(fileName) OR filesToSkip.contains(filePath), the file will not be put into the zip.
     *
     * @param directory the directory to import
     * @param fileFilter a fileFilter
     * @param zipOut the ZipOutputStream
     * @param prefix the path prefix when importing files in a zip, outcome would be prefix/filename
     * @param alreadyAddedFiles a set of files which have already been added, to avoid duplicate entry exceptions
     * @param filesToSkip a set of files which have to be always skipped
     * @throws IOException if something wrong happens
     */
    static void importToWar(File directory, final FileFilter fileFilter, ZipOutputStream zipOut, String prefix, final Set<Path> alreadyAddedFiles, final Set<Path> filesToSkip) throws IOException {
        // excluded directories
        final List<String> ignoredDirectories = Arrays.asList(".ROOT", ".svn", "preview_cache");
        // excluded files with special handling
        final List<String> ignoredFiles = Arrays.asList("web.xml", "version.txt");

        final File[] files = fileFilter != null ? directory.listFiles(fileFilter) : directory.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isFile() && !ignoredFiles.contains(file.getName()) && !filesToSkip.contains(file.toPath())) {
                    // Path from the prefix and file name, e.g. prefix "WEB-INF/" and "a.jar" give
                    // "WEB-INF/a.jar".
                    final Path zipEntryPath = Paths.get(prefix + file.getName());
                    // First writer wins; later duplicates only log a warning.
                    if (alreadyAddedFiles.contains(zipEntryPath)) {
                        Logging.logWarning(zipEntryPath + " already contained in zipfile. ignore duplicate", LOGGER);
                    } else {
                        final ZipEntry entry = zipEntryFromPath(zipEntryPath);

                        final FileInputStream inputStream = new FileInputStream(file);

                        try {
                            zipOut.putNextEntry(entry);
                            FileUtilities.copyStream(inputStream, zipOut, false);
                        } finally {
                            zipOut.closeEntry();
                            IoUtil.safeClose(inputStream);
                        }

                        alreadyAddedFiles.add(zipEntryPath);
                    }
                } else if (file.isDirectory() && !ignoredDirectories.contains(file.getName())) {
                    importToWar(file, fileFilter, zipOut, prefix + file.getName() + '/', alreadyAddedFiles, filesToSkip);
                }
            }
        }
    }

    private static void importToWar(final ZipFile zipFile, final ZipEntry fileEntry, final ZipOutputStream zipOut, String prefix, final Set<Path> alreadyAddedFiles) throws IOException {
        // Keeps only the entry's file name, dropping its folders in the module zip.
        final String fileName = fileEntry.getName().substring(fileEntry.getName().lastIndexOf('/') + 1);

        final Path newEntryPath = Paths.get(prefix + fileName);
        if (!alreadyAddedFiles.contains(newEntryPath)) {
            final ZipEntry newEntry = zipEntryFromPath(newEntryPath);

            zipOut.putNextEntry(newEntry);

            final InputStream stream = zipFile.getInputStream(fileEntry);
            try {
                FileUtilities.copyStream(stream, zipOut, false);
            } finally {
                IoUtil.safeClose(stream);
            }
            zipOut.closeEntry();

            alreadyAddedFiles.add(newEntryPath);
        }
    }

    /**
     * Copies every entry under the directory with the directory prefix stripped, so its contents
     * land at the war root.
     */
    private static void importToWar(final ZipFile zipFile, final ZipEntry dirEntry, final ZipOutputStream zipOut, final Set<Path> alreadyAddedFiles) throws IOException {
        final Enumeration<? extends ZipEntry> entries = zipFile.entries();

        while (entries.hasMoreElements()) {
            final ZipEntry nextEntry = entries.nextElement();

            // Prefix match on names, so a sibling like "webx" also matches a directory entry "web"
            // without a trailing slash.
            if (nextEntry.getName().startsWith(dirEntry.getName())) {
                final Path pathToAdd = Paths.get(nextEntry.getName().substring(dirEntry.getName().length()));
                if (!alreadyAddedFiles.contains(pathToAdd) && !nextEntry.isDirectory()) {
                    zipOut.putNextEntry(zipEntryFromPath(pathToAdd));
                    final InputStream stream = zipFile.getInputStream(nextEntry);
                    try {
                        FileUtilities.copyStream(stream, zipOut, false);
                    } finally {
                        IoUtil.safeClose(stream);
                    }
                    zipOut.closeEntry();

                    alreadyAddedFiles.add(pathToAdd);
                }
            }
        }
    }

    private String getVersion(WebAppType appType) {
        // Looks up a web-server descriptor under the web-app type id; null when none matches.
        final WebServerDescriptor descriptor = _descriptors.get(appType.getId());

        return descriptor != null ? descriptor.getVersion() : null;
    }

    /**
     * Creates the file handle for a war-file in the export directory.
     *
     * @param fileName the file name
     * @return the handle of the war-file
     */
    private File getWarExportFile(final String fileName) {
        return new File(getHost().getBaseDir(), "export" + File.separatorChar + fileName);
    }

    /**
     * Gets the jar-file to add webrt in the web-app.
     *
     * @return a file handle to the expected jar or a non existing file
     */
    private File getWebrtJar() {
        final String jarName;

        // if risoMode, use "fs-isolated-webrt.jar" instead of "fs-webrt.jar"
        if (getManager(ServerManager.class).isRisoMode()) {
            jarName = "fs-isolated-webrt.jar";
        } else {
            jarName = "fs-webrt.jar";
        }

        return new File(getHost().getBaseDir(), "data" + File.separatorChar + "fslib" + File.separatorChar + jarName);
    }

    // dirs

    private File getWebServerDir() {
        // Each installed instance lives in conf/webserver/<module.component.instance>.
        return new File(getHost().getBaseDir(), "conf" + File.separatorChar + WEBSERVER_DIR);
    }

    private File getWebServerLogDir() {
        return new File(getHost().getBaseDir(), "log" + File.separatorChar + WEBSERVER_DIR);
    }

    // managers

    private ServerModuleManager getModuleManager() {
        return getManager(ServerModuleManager.class);
    }

    private ServerConnection getServerConnection() {
        return getModuleManager().getServerConnection();
    }

    private WebAppManagerImpl getWebAppManager() {
        return (WebAppManagerImpl) getManager(WebAppManager.class);
    }

    private static class WebServerHandlerComparator implements Comparator<WebServerHandler>, Serializable {
        private static final long serialVersionUID = 1L;

        public static final Comparator<WebServerHandler> INSTANCE = new WebServerHandlerComparator();

        @Override
        public int compare(final WebServerHandler left, final WebServerHandler right) {
            // "InternalJetty" sorts before everything, then names are compared case-insensitively.
            if ("InternalJetty".equals(left.getInstanceName())) {
                return -1;
            } else if ("InternalJetty".equals(right.getInstanceName())) {
                return 1;
            } else {
                return String.CASE_INSENSITIVE_ORDER.compare(left.getInstanceName(), right.getInstanceName());
            }
        }
    }

    /**
     * ZipOutputStream for war-files whose closing can be temporarily disabled via a shared flag.
     */
    private static class WarFileZipOutputStream extends ZipOutputStream {

        private final AtomicBoolean _disableZipCloseTemporary;

        private WarFileZipOutputStream(File warFile, AtomicBoolean disableZipCloseTemporary) throws FileNotFoundException {
            super(new FileOutputStream(warFile));
            _disableZipCloseTemporary = disableZipCloseTemporary;
        }

        @Override
        public void close() throws IOException {
            if (!_disableZipCloseTemporary.get()) {
                super.close();
            }
        }
    }

    private static class CoreWebAppSource {
        private final String _moduleName;
        private final String _componentName;
        private final Path _path; // May be null

        CoreWebAppSource(String moduleName, String componentName, Path path) {
            _moduleName = moduleName;
            _componentName = componentName;
            _path = path;
        }

        public String getModuleName() {
            return _moduleName;
        }

        public String getComponentName() {
            return _componentName;
        }

        public Path getPath() {
            return _path;
        }
    }

    private class WebAppPathResolver {
        // resolves the directory of a web-app on a web-server

        private String getWebAppPath(final WebAppType type, final WebServerHandler webServer) {
            if (webServer != null) {
                // global main web-apps on the internal web-server use their configured path
                if (WebAppType.values().contains(type) && type.isGlobal() && webServer.isInternal()) {
                    return getManager(ServerManager.class).getProperty(type.getPathPropertyKey());
                } else {
                    String webDirPath = webServer.getWebAppDir();

                    if (webDirPath != null && !webDirPath.isEmpty()) {
                        if (webDirPath.charAt(webDirPath.length() - 1) != '/') {
                            webDirPath = webDirPath + '/';
                        }

                        return webDirPath + getWebAppPathElement(type, webServer);
                    }
                }
            }

            return null;
        }

        private String getWebAppPathElement(WebAppType type, WebServerHandler webServer) {
            final String contextPath;
            if (type.isGlobal()) {
                contextPath = getContextPath(type);
            } else {
                contextPath = getContextPath(type.getProjectId(), type.getWebScope());
            }

            // Any failure asking the server falls back to the default context path.
            try {
                final Optional<WebServer> server = getWebServer(webServer);
                if (server.isPresent()) {
                    final String contextName = getWebAppContextName(type);
                    return server.get().getContextPath(contextName, contextPath);
                }
            } catch (final Throwable e) {
                Logging.logWarning("Evaluation of context path failed for webapp '" + contextPath + "' on webserver '" + webServer.getInstanceName() + "': " + e.toString(), WebAppPathResolver.class);
            }

            return contextPath;
        }
    }
}
