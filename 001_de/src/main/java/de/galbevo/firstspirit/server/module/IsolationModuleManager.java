/*
 * Manages the server's installed modules. At start it loads module archives from the data modules
 * directory and registers each module's global and private resources with a class-loader handler.
 * It then adds the built-in system module and restores, or rebuilds by scanning projects, the
 * record of which projects use which module components. An install copies the incoming stream to a
 * temp file, validates it, removes any active older version and installs through the module
 * handler. It then refreshes class-loader resources, calls module lifecycle hooks and fires module
 * events. Most other calls delegate to the handler, class-loader handler or usage holder, all
 * created in startManager, so startManager must run before anything else.
 */
package de.galbevo.firstspirit.server.module;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.LogLevel;
import de.galbevo.common.NotAuthorized;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.logging.LogListener;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectAppManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.Module;
import de.galbevo.firstspirit.module.ResourceVersionInfo;
import de.galbevo.firstspirit.module.ServerEnvironmentImpl;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.PublicClassDescriptor;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.ServerManagerImpl;
import de.galbevo.firstspirit.server.ServerServerManager;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ModuleEvent;
import de.galbevo.firstspirit.server.event.ModuleEventImpl;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.ProjectEventFilter;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.zip.ZipFile;

/**
 * Implementation of the ModuleManager with separation of classloaders and components.
 */
public class IsolationModuleManager extends AbstractManager implements ServerModuleManager, EventListener<ProjectEvent> {

  /**
   * Holds installed-module state and is the source of descriptors, activity and trust flags. It is
   * null until startManager runs.
   */
  private ModuleHandler _moduleHandler;
  /**
   * Records which projects use which module components. It is persisted in the data modules
   * directory, loaded at start and saved at stop.
   */
  private ModuleUsageHolder _moduleUsageHolder;
  /**
   * Receives each module's resources after install and drops them on uninstall. Module hooks and
   * public-class lookups load classes through it.
   */
  private ClassLoaderHandler _classLoaderHandler;
  /**
   * Connection bound to a dummy session; it is passed to module environments in hooks and to usage
   * tracking.
   */
  private ServerConnection _serverConnection;

  /**
   * Subdirectory name inside a project directory that holds web app component directories, one per
   * web scope.
   */
  static final String WEB_APPS_DIR = "webapps";
  /**
   * Subdirectory name used both for the global data modules directory and for project app
   * directories inside a project.
   */
  static final String MODULES_DIRECTORY = "modules";

  /**
   * Class used as the logging source by the dependency scan.
   */
  private static final Class<?> LOGGER = IsolationModuleManager.class;


  @Override
  public String getName() {
    return "ModuleManager";
  }


  @Override
  public Class<?> getManagerInterface() {
    return ModuleManager.class;
  }

  @Override
  public void startManager() {
    // The dummy session is named after this class's simple name; the connection is created before
    // anything else so later hooks and tracking calls have it.
    _serverConnection = new ServerModuleConnection(getHost(),
        getHost().getManager(SessionManager.class).getDummySession(null, getClass()
            .getSimpleName()),
        true);

    _moduleHandler = new ModuleHandlerImpl(getManager(ServerManager.class),
        getManager(EventManager.class));
    _classLoaderHandler = new ServerClassLoaderHandler(this);

    // Extraction directory is the server work directory plus a folder named after this class.
    Path baseExtractionDirectory = getManager(ServerManager.class).getWorkDir().toPath()
        .resolve(IsolationModuleManager.class.getSimpleName());
    // initialize returns the names of the modules it loaded from disk; each one still has to be
    // registered with the class-loader handler below.
    Set<String> loadedModules = _moduleHandler.initialize(getHost().getBaseDir().toPath(),
        getModulesDirectory(), baseExtractionDirectory);

    // Each module's resources are registered with that module's own trust flag, so the flag must
    // be read per module.
    for (String loadedModule : loadedModules) {
      boolean trusted = _moduleHandler.isModuleTrusted(loadedModule);
      _classLoaderHandler.addGlobalResources(_moduleHandler.getModuleInfo(loadedModule)
          .getDescriptor(), _moduleHandler.getGlobalResourcesForModule(loadedModule), trusted);
      _classLoaderHandler.addPrivateResources(loadedModule, _moduleHandler
              .getModulePrivateResourcesForModule(loadedModule),
          trusted);
    }

    // Refreshed once after all modules are added, instead of after each one.
    _classLoaderHandler.refreshAvailableGlobalResources();

    // Created only after the class loaders are set up; it reads and writes its data in the modules
    // directory.
    _moduleUsageHolder = new ModuleUsageHolder(getModulesDirectory());
    try {
      // The system module is added after the disk modules; failure to find or read it aborts
      // startup as a ModuleException.
      loadSystemModule();
    }
    catch (final IOException | SystemModule.SystemModuleNotFoundException e) {
      throw new ModuleException("Unable to load system module", e);
    }

    // When stored usages cannot be loaded, they are rebuilt by scanning every project's
    // directories and then saved, so the next start can load them.
    boolean usageLoadSuccess = _moduleUsageHolder.loadUsages();
    if (!usageLoadSuccess) {
      final ProjectManager projectManager = getManager(ProjectManager.class);
      for (final ProjectDTO project : projectManager.getProjects()) {
        scanForDependencies(project.getID());
      }
      _moduleUsageHolder.saveUsages();
    }
    // Registered last, because onEvent relies on the usage holder being ready.
    getManager(EventManager.class).addEventListener(new ProjectEventFilter(), this);
    super.startManager();
  }

  /**
   * Installs the system module from its built-in descriptor and registers its resources the same
   * way disk modules are. The ModuleInfo is closed at the end because its resources have already
   * been handed over.
   */
  private void loadSystemModule() throws SystemModule.SystemModuleNotFoundException, IOException {
    final ModuleDescriptor descriptor = SystemModule.loadDescriptor();

    ModuleInfo moduleInfo = new ModuleInfo(descriptor);
    _moduleHandler.installModule(moduleInfo);

    final String moduleName = descriptor.getName();
    boolean trusted = _moduleHandler.isModuleTrusted(moduleName);
    _classLoaderHandler.addGlobalResources(moduleInfo.getDescriptor(),
        _moduleHandler.getGlobalResourcesForModule(moduleName), trusted);
    _classLoaderHandler.addPrivateResources(moduleName, _moduleHandler
            .getModulePrivateResourcesForModule(moduleName),
        trusted);

    _classLoaderHandler.refreshAvailableGlobalResources();
    moduleInfo.close();
  }

  /**
   * Disposes this singleton and all resources handled by this manager.
   */
  @Override
  public void stopManager() {
    // The superclass stops first; usages are then saved so dependencies added while running
    // survive a restart. A failed disconnect is only logged at debug level.
    super.stopManager();

    _moduleUsageHolder.saveUsages();
    _moduleHandler.dispose();
    try {
      _serverConnection.disconnect();
    }
    catch (final IOException ignored) {
      Logging.logDebug("Unable to disconnect server connection", IsolationModuleManager.class);
    }
  }

  /**
   * Compares the version of the specified module descriptor with the currently installed one.
   *
   * @param moduleDescriptor The descriptor to check.
   * @return <b>true</b>, if no module with same name is currently installed or the specified
   *         module has a newer version; <b>false</b> otherwise.
   */
  public boolean checkModuleVersion(final ModuleDescriptor moduleDescriptor) {
    // getModule returns null for a missing or inactive module, so an installed but inactive module
    // counts as absent and any version passes.
    final ModuleDescriptor oldModule = getModule(moduleDescriptor.getName());
    if (oldModule == null) {
      return true;
    }

    // Example: installed "1.2" and candidate "1.3" give a negative comparison, so true; equal
    // versions give zero, so false and no update.
    final String oldModuleVersion = oldModule.getVersion();
    //execute update, if the descriptorsVersion is greater than the current version
    return AbstractDescriptor.compareVersion(oldModuleVersion, moduleDescriptor.getVersion()) < 0;
  }

  /**
   * A null module name selects the global resources; otherwise the lookup is limited to that
   * module's own resources.
   */
  @NotAuthorized
  public ResourceFileInfo getResourceFileInfo(final String path, final String moduleName) {
    // Retrieve the ResourceFileInfo from the global resources
    if (moduleName == null) {
      return _moduleHandler.getGlobalResourceFileInfo(path);
    }

    return _moduleHandler.getModuleResourceFileInfo(moduleName, path);
  }

  /**
   * Same null-means-global rule as getResourceFileInfo, but returns every match for the part name.
   */
  public Collection<ResourceFileInfo> getResourceFileInfos(String partName, String moduleName) {
    if (moduleName == null) {
      return _moduleHandler.getAllGlobalResourceFileInfo(partName);
    }

    return _moduleHandler.getAllModuleResourceFileInfo(moduleName, partName);
  }

  /**
   * Opens the file named by the info's path after ServerManagerImpl validates it. The caller owns
   * and must close the returned stream. IO errors come out unchecked.
   */
  @NotAuthorized
  public InputStream getResourceFileContent(final ResourceFileInfo info) {
    try {
      final String path = info.getPath();
      ServerManagerImpl.validatePath(path);
      return new BufferedInputStream(Files.newInputStream(Paths.get(path)));
    }
    catch (final IOException e) {
      // Convert to unchecked
      throw new RuntimeException(e);
    }
  }

  @Override
  protected ManagerCallHandler _getServerHandler() {
    return new DefaultServerHandler(getHost(), this);
  }

  @NotAuthorized
  public byte[] getSystemResource(final String path) {
    // Looks up the resource on the class loader that loaded this class, not on any module loader.
    InputStream stream = getClass().getClassLoader().getResourceAsStream(path);
    if (stream == null) {
      // A missing resource gives null, not an empty array.
      return null;
    }
    return FileUtilities.inputStreamToByteArray(stream);
  }

  @NotAuthorized
  public byte[] getSystemResources() {
    // Returns the serialized factory resources index.
    return FactoryRegistry.getResourcesIndex().toByteArray();
  }

  /**
   * Looks up components by class name; the handler gets the class-loader handler to resolve the
   * types.
   */
  public Collection<ComponentDescriptor> getComponents(final String componentClass) {
    return _moduleHandler.getComponentsForClass(componentClass, _classLoaderHandler);
  }

  @Override
  public ModuleInfo getModuleInfo(final String moduleName) {
    return _moduleHandler.getModuleInfo(moduleName);
  }

  /**
   * Opens a new read-only ZipFile on the module's file on each call; the caller must close it.
   */
  @Override
  public ZipFile getModuleZip(final String moduleName) throws IOException, ModuleException {
    final ModuleInfo moduleInfo = _moduleHandler.getModuleInfo(moduleName);
    return new ZipFile(moduleInfo.getFile().toFile(), ZipFile.OPEN_READ);
  }

  @Override
  public ServerConnection getServerConnection() {
    return _serverConnection;
  }

  @Override
  public void addUsageDependency(final ModuleDependency dependency) {
    _moduleUsageHolder.addModuleDependency(dependency);
  }

  @Override
  public void removeUsageDependency(final ModuleDependency dependency) {
    _moduleUsageHolder.removeModuleDependency(dependency);
  }

  /**
   * Tries every directory type of the component. Only existing directories that lie inside the
   * host base directory are deleted. Path.startsWith compares whole name elements, so "/base2/x"
   * does not count as inside "/base".
   */
  @Override
  public void cleanupEnvironment(final EnvironmentDescriptor descriptor) {
    for (final ModuleManager.DirType dirType : ModuleManager.DirType.values()) {
      final Path componentDir = getComponentDir(descriptor, dirType);
      if (Files.isDirectory(componentDir)) {
        // do not delete directories outside of the base directory
        if (componentDir.startsWith(getHost().getBaseDir().toPath())) {
          FileUtilities.deleteTree(componentDir);
        }
        else {
          Logging.logWarning(
              "Not deleting '" + componentDir + "' because it is outside of the base directory",
              getClass());
        }
      }
    }
  }

  /**
   * Global web apps resolve to base/data/webapps/<id>; project web apps resolve to <project
   * dir>/webapps/<scope name in lower case>.
   */
  @Override
  public File getWebAppsDir(final WebAppType webAppType) {
    Path p;
    // global webapps: data/webapps
    // project webapps: (project dir)/webapps
    if (webAppType.isGlobal()) {
      p = getHost().getBaseDir().toPath().resolve("data/webapps").resolve(webAppType.getId());
    }
    else {
      final Path projectDir = getManager(ProjectManager.class).getProjectDir(webAppType.getProjectId()).toPath();
      // Locale.ENGLISH keeps the lower-casing independent of the server locale; for example a
      // scope printed as "Preview" always becomes "preview".
      final String scopeName = webAppType.getWebScope().toString().toLowerCase(Locale.ENGLISH);
      p = projectDir.resolve(WEB_APPS_DIR).resolve(scopeName);
    }
    return p.toFile();
  }

  /**
   * Plain module updates and core module updates each go to both the project-app and web-app
   * managers. The web server then updates its web apps in one of two ways chosen by the TS_201109
   * feature flag.
   */
  @Override
  public void batchUpdate(final List<String> updatedModules, final List<WebAppType> updatedMainWebApps,
                          final List<String> updatedCoreModules) {
    // updatedModules or updatedCoreModules may contain a module with appType Project and Global!
    final List<String> updatedModuleNames = updatedModules;
    // Each list is passed on only when it is non-empty, so a batch with no changes does not reach
    // those managers.
    if (!updatedModuleNames.isEmpty()) {
      getManager(ProjectAppManager.class).batchUpdate(updatedModuleNames);
      getManager(WebAppManager.class).batchUpdate(updatedModuleNames);
    }
    if (!updatedCoreModules.isEmpty()) {
      getManager(ProjectAppManager.class).batchUpdate(updatedCoreModules);
      getManager(WebAppManager.class).batchUpdate(updatedCoreModules);
    }

    final WebServerManager webServerManager = getManager(WebServerManager.class);

    // With the flag disabled, related web apps are updated only when some module or main web app
    // changed, and no outdated web apps are passed.
    if (TsFeatures.TS_201109.isDisabled() && (!updatedModuleNames.isEmpty() || !updatedMainWebApps.isEmpty())) {
      //This should only be called when we detect an actual update
      webServerManager.updateRelatedWebApps(updatedModuleNames, updatedMainWebApps,
              Collections.<WebAppType>emptyList());
    }
    else if (TsFeatures.TS_201109.isEnabled()) {
      // With the flag enabled this branch runs even when both lists are empty. Missing web apps
      // are installed, outdated ones found, stopped and redeployed, and the related update is told
      // which ones were redeployed.
      webServerManager.installMissingWebAppsOnInternalWebserver();
      // calculate the webapps that need to be redeployed
      Collection<WebAppType> outdatedWebApps = webServerManager.findOutdatedWebApps();
      // ensure that all outdated webapps are stopped
      getManager(ServerServerManager.class).removeStartedWebApps(outdatedWebApps);
      // Deployment comes after the outdated web apps are removed from the started set by the
      // server manager.
      webServerManager.deployWebApps(outdatedWebApps);
      //This should only be called when we detect an actual update
      webServerManager.updateRelatedWebApps(updatedModuleNames, updatedMainWebApps, outdatedWebApps);
    }

  }

  /**
   * Filters the installed module names by the handler's trust flag and returns a new set on each
   * call.
   */
  @NotAuthorized
  public Set<String> getTrustedModules() {
    final Set<String> trustedModuleNames = Sets.newHashSet();
    for (final String moduleName : _moduleHandler.getInstalledModuleNames()) {
      if (_moduleHandler.isModuleTrusted(moduleName)) {
        trustedModuleNames.add(moduleName);
      }
    }
    return trustedModuleNames;
  }

  @NotAuthorized
  public List<ResourceFileInfo> getGlobalJars() {
    // Delegates to the handler, which keeps the list of global JARs.
    return _moduleHandler.getGlobalJars();
  }

  public long getResourcesStamp() {
    // Delegates to the handler's current stamp for the resources.
    return _moduleHandler.getResourcesStamp();
  }

  /**
   * Both the call parameters and the result are sent deflate-compressed, tuned for speed.
   */
  @ServerCallCompression(
      parameters = ServerCallCompression.Compression.DEFLATE_SPEED,
      result = ServerCallCompression.Compression.DEFLATE_SPEED
  )
  @Override
  public Map<String, Set<String>> getAvailableGlobalResources() {
    // resource entry name to the names of the modules providing it, both modes
    final Map<String, Set<String>> result = new HashMap<>();
    // Entries from every mode are merged. Example: "lib.jar" offered by module A in one mode and
    // by module B in another gives "lib.jar" mapped to {A, B}.
    for (final ModuleInfo.Mode mode : ModuleInfo.Mode.values()) {
      for (final Map.Entry<String, SortedSet<ResourceVersionInfo>> entry : getAvailableGlobalResourceEntries(mode).entrySet()) {
        // computeIfAbsent creates the module set once per entry name, so later modes add to the
        // same set.
        final Set<String> modules = result.computeIfAbsent(entry.getKey(), k -> new HashSet<>());
        for (final ResourceVersionInfo info : entry.getValue()) {
          modules.add(info.getModuleName());
        }
      }
    }
    return result;
  }

  @Override
  public Map<String, SortedSet<ResourceVersionInfo>> getAvailableGlobalResourceEntries(
      final ModuleInfo.Mode mode) {
    return _moduleHandler.getAvailableGlobalResourceEntries(mode);
  }

  @ServerCallCompression(
      parameters = ServerCallCompression.Compression.DEFLATE_SPEED,
      result = ServerCallCompression.Compression.DEFLATE_SPEED
  )
  public Map<AbstractDescriptor.ResourceDescriptor, Set<String>> getResourceContents() {
    // Uses the same compressed transfer as getAvailableGlobalResources; the handler supplies the
    // content per resource descriptor.
    return _moduleHandler.getResourceContents();
  }

  /**
   * Installs the module contained in the specified input stream.
   *
   * @param in The Inputstream to install.
   * @return Pair&lt;String,String&gt;, first String is the moduleName, second String is the
   *   installationlog
   */
  @Override
  public Pair<String, String> install(final InputStream in) throws IOException, ModuleException {
    // copy input stream to temp file in order to being able to read it multiple times
    final Path tempFile = Files.createTempFile(IsolationModuleManager.class.getSimpleName(), ".fsm");
    // If the copy fails, the half-written temp file is deleted and the error rethrown. The input
    // stream is closed in every case.
    try {
      Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e) {
      IoUtil.deleteTree(tempFile, Logger.LogLevel.DEBUG);
      throw e;
    }
    finally {
      IoUtil.safeClose(in);
    }

    // Every log line accepted during installation is collected here and returned as the second
    // element of the pair. The listener is registered before installFile so it captures the
    // messages logged while installing.
    StringBuffer logs = new StringBuffer();
    final LogListener logListener = registerLogListener(logs);

    try {
      final ModuleDescriptor descriptor = installFile(tempFile);
      return new Pair<String, String>(descriptor.getName(), logs.toString());
    }
    finally {
      // The temp file and the listener are both removed whatever the outcome. Without the removal,
      // the listener would keep collecting every later server log line into this buffer.
      if (Files.exists(tempFile)) {
        IoUtil.deleteTree(tempFile, Logger.LogLevel.DEBUG);
      }
      ServerLogging.removeLogListener(logListener);
    }
  }

  /**
   * Adds a listener to the server-wide logging, so while registered it receives messages from any
   * source, not just this install. Only levels accepted by INFO.includes are kept.
   */
  private LogListener registerLogListener(final StringBuffer logs) {
    final LogListener logListener = new LogListener() {
      @Override
      public void addLogText(final LogLevel logLevel, final String source, final String message,
                             final String[] stackTrace) {
        if (LogLevel.INFO.includes(logLevel)) {
          // Each line has the form "<level> <date> (<source>): <message>". It is followed by the
          // first stack frame on a tab-indented line when a stack trace is present.
          String line = logLevel.getLogName() + ' ' + StringUtil.getDateString() + " (" + source + "): " +
                  message + '\n';
          if (stackTrace != null && stackTrace.length > 0) {
            line = line + '\t' + stackTrace[0] + '\n';
          }
          logs.append(line);
        }
      }
    };
    ServerLogging.addLogListener(logListener);
    return logListener;
  }

  /**
   * Steps run in a fixed order: parse and validate, remove the active old version, snapshot the
   * active modules, install, register resources, call hooks, track, then fire events.
   */
  private ModuleDescriptor installFile(final Path moduleFile) throws IOException {
    final ModuleDescriptor moduleDescriptor = ModuleInfo.parseDescriptor(moduleFile);

    final String moduleName = moduleDescriptor.getName();
    // Validation runs before the old version is removed, so a rejected module leaves the installed
    // one untouched.
    validateModule(moduleDescriptor);
    // Returns the removed version, or null when the module was not active. From here on a failed
    // install leaves no version of the module installed.
    String oldVersion = uninstallIfActive(moduleName, ModuleHandler.UninstallReason.UPDATE);

    // Snapshot taken before installing, so the modules that become active as a side effect of this
    // install can be found afterwards.
    final Set<String> previouslyActiveModules = _moduleHandler.getActiveModuleNames();

    final ModuleDescriptor descriptor;
    try {
      descriptor = _moduleHandler.installModule(moduleFile, oldVersion);
    }
    catch (final CircularDependencyException e) {
      Logging.logWarning("Unable to install module '" + moduleName + "': " + e,
          IsolationModuleManager.class);
      if (oldVersion != null) {
        throw new ModuleException("Unable to update module '" + moduleName + "', version " +
            oldVersion + " has already been uninstalled", e);
      }
      // return existing module without actually doing anything
      return _moduleHandler.getModuleInfo(moduleName).getDescriptor();
    }
    catch (final ModuleException e) {
      Logging.logWarning("Unable to install module '" + moduleName + "': " + e,
          IsolationModuleManager.class);
      throw e;
    }

    // The new module's resources are registered with its trust flag as stored after install, then
    // the global resources are refreshed.
    final boolean trusted = _moduleHandler.isModuleTrusted(moduleName);
    _classLoaderHandler.addGlobalResources(moduleDescriptor, _moduleHandler
        .getGlobalResourcesForModule(moduleName), trusted);
    _classLoaderHandler.addPrivateResources(moduleName, _moduleHandler
        .getModulePrivateResourcesForModule(moduleName), trusted);
    _classLoaderHandler.refreshAvailableGlobalResources();

    // The hook runs only for an active module. A non-null old version makes it an update hook
    // rather than an install hook.
    if (_moduleHandler.isModuleActive(descriptor.getName())) {
      callModuleHook(descriptor, true, oldVersion);
    }

    // Example: active {A, B} before, {A, B, C, D} after installing C. Removing C and then {A, B}
    // leaves {D}, which gets an install hook with no old version.
    final Set<String> newlyActiveModules = new HashSet<>(_moduleHandler.getActiveModuleNames());
    newlyActiveModules.remove(descriptor.getName());
    newlyActiveModules.removeAll(previouslyActiveModules);

    for (final String newlyActiveModule : newlyActiveModules) {
      callModuleHook(_moduleHandler.getDescriptor(newlyActiveModule), true, null);
    }

    // tracking
    if (TsFeatures.CORE_12475.isEnabled()) {
      track(oldVersion != null ? UsageTrackingPoint.MODULE_UPDATED :
                UsageTrackingPoint.MODULE_INSTALLED, descriptor.getName());
    }

    fireEventsAfterModuleInstallation(descriptor, oldVersion, newlyActiveModules);

    return descriptor;
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return IsolationModuleManagerProxy.class;
  }

  /**
   * Fires events for the installed module only when it is active: MODULE_INSTALLED when new,
   * MODULE_UPDATED when replacing a version. An update also fires same-version update events for
   * its dependents, and those dependents are removed from the set so they do not also get an
   * install event. Every module left in the set gets MODULE_INSTALLED, even if the installed
   * module itself is inactive.
   */
  private void fireEventsAfterModuleInstallation(final ModuleDescriptor descriptor,
                                                 final String oldVersion,
                                                 final Set<String> newlyActiveModules) {
    final Set<String> moduleEventsToFire = new HashSet<>(newlyActiveModules);
    if (_moduleHandler.isModuleActive(descriptor.getName())) {
      if (oldVersion == null) {
        fireEvent(ModuleEvent.Operation.MODULE_INSTALLED, descriptor.getName(),
            descriptor.getVersion(), null);
      }
      else {
        fireEvent(ModuleEvent.Operation.MODULE_UPDATED, descriptor.getName(),
            descriptor.getVersion(), oldVersion);
        final Set<String> firedUpdateEvents = fireUpdateSameVersionEventsRecursively(descriptor
                .getName());
        moduleEventsToFire.removeAll(firedUpdateEvents); //remove the fired updates
      }
      //remove the updated module
      moduleEventsToFire.remove(descriptor.getName());
    }

    //fire installation events for all active moduleEventsToFire remaining
    for (final String moduleEventToFire : moduleEventsToFire) {
      final ModuleDescriptor desc = _moduleHandler.getDescriptor(moduleEventToFire);
      fireEvent(ModuleEvent.Operation.MODULE_INSTALLED, desc.getName(), desc.getVersion(), null);
    }
  }

  /**
   * Rejects the descriptor if the handler does not accept its name. It also rejects a component
   * name already owned by a different module; the same module's own components pass, so updates
   * are allowed. Finally it rejects resources that conflict within this descriptor alone.
   */
  private void validateModule(final ModuleDescriptor descriptor) {
    if (!_moduleHandler.validModuleName(descriptor.getName())) {
      throw new ModuleException("The module name '" + descriptor.getName() + "' is not allowed.");
    }

    for (final ComponentDescriptor component : descriptor.getComponents()) {
      final ComponentDescriptor existing = _moduleHandler.findComponentByName(component.getName());
      // Example: installing module "x" with component "c" while "c" belongs to installed module
      // "y" fails; reinstalling "x" with "c" passes.
      if ((existing != null) && !existing.getModuleName().equals(descriptor.getName())) {
        throw new ModuleException(
            "component '" + component.getName() + "' already exists in installed module '" +
                existing.getModuleName() + "'!");
      }
    }
    // A fresh ResourceInfo holds only this descriptor's resources, so only conflicts inside the
    // module are found here.
    final ResourceInfo<ModuleDescriptor> resourceInfo = new ResourceInfo<>();
    for (final AbstractDescriptor.ResourceDescriptor resource : descriptor.getResources()) {
      try {
        resourceInfo.addResource(descriptor, resource);
      }
      catch (final ResourceConflictException e) {
        throw new ModuleException(
            "Internal resource conflict detected in module '" + descriptor + "'.", e);
      }
    }
  }

  /**
   * Returns the version that was removed, or null when the module is not active; an inactive
   * installed module is left in place.
   */
  private String uninstallIfActive(String moduleName, final ModuleHandler.UninstallReason uninstallReason) {
    if (_moduleHandler.isModuleActive(moduleName)) {
      final String oldVersion = _moduleHandler.getInstalledModuleVersion(moduleName);
      // With the CORE_12473 flag on, the handler uninstalls first and the class-loader resources
      // are removed afterwards. The resources directory of the returned ModuleInfo is then deleted
      // as well. With the flag off, class-loader resources go first and no resources directory is
      // deleted.
      if (TsFeatures.CORE_12473.isEnabled()) {
        final ModuleInfo moduleInfo = _moduleHandler.uninstallModule(moduleName, uninstallReason);
        _classLoaderHandler.removePrivateResources(moduleName);
        _classLoaderHandler.removeGlobalResources(moduleName);
        _moduleHandler.deleteResourcesDirectory(moduleInfo);
      }
      else {
        _classLoaderHandler.removeGlobalResources(moduleName);
        _classLoaderHandler.removePrivateResources(moduleName);
        _moduleHandler.uninstallModule(moduleName, uninstallReason);
      }
      // Called on both flag paths after the module's resources are gone.
      de.galbevo.common.Logging.releaseAll();
      return oldVersion;
    }

    return null;
  }

  /**
   * For each installed module that names moduleName as a dependency, fires MODULE_UPDATED with its
   * current version as both old and new version, then repeats for that module's own dependents.
   * Example: if C depends on B and B on A, updating A fires B then C and returns {B, C}.
   */
  private Set<String> fireUpdateSameVersionEventsRecursively(final String moduleName) {
    final Set<String> installedModules = _moduleHandler.getInstalledModuleNames();
    final Set<String> firedUpdateEvents = new HashSet<>();
    for (final String installedModule : installedModules) {
      final ModuleDescriptor moduleDescriptor = _moduleHandler.getDescriptor(installedModule);
      for (final String dependency : moduleDescriptor.getDependencies()) {
        if (dependency.equals(moduleName)) {
          fireEvent(ModuleEvent.Operation.MODULE_UPDATED, moduleDescriptor.getName(),
              moduleDescriptor.getVersion(), moduleDescriptor.getVersion());
          firedUpdateEvents.add(moduleDescriptor.getName());
          firedUpdateEvents
              .addAll(fireUpdateSameVersionEventsRecursively(moduleDescriptor.getName()));
        }
      }
    }
    return firedUpdateEvents;
  }

  @Override
  public boolean checkModuleVersion(final File moduleFile) throws IOException {
    // Reads only the descriptor from the archive file, then uses the same version rule as the
    // descriptor overload.
    final ModuleDescriptor descriptor = ModuleInfo.parseDescriptor(moduleFile.toPath());
    return checkModuleVersion(descriptor);
  }

  @Override
  public void uninstall(final String moduleName) throws ModuleException {
    // A name the handler does not know fails here, before any hook or removal.
    final ModuleInfo moduleInfo = _moduleHandler.getModuleInfo(moduleName);
    // The uninstalling hook runs first, while the module's class loader still exists to load its
    // module class.
    callModuleHook(moduleInfo.getDescriptor(), false, null);
    if (TsFeatures.CORE_12475.isEnabled()) {
      track(UsageTrackingPoint.MODULE_UNINSTALLED, moduleName);
    }
    // Same CORE_12473 ordering as uninstallIfActive, with REMOVE as the reason.
    if (TsFeatures.CORE_12473.isEnabled()) {
      _moduleHandler.uninstallModule(moduleName, ModuleHandler.UninstallReason.REMOVE);
      _classLoaderHandler.removePrivateResources(moduleName);
      _classLoaderHandler.removeGlobalResources(moduleName);
      _moduleHandler.deleteResourcesDirectory(moduleInfo);
    }
    else {
      _classLoaderHandler.removeGlobalResources(moduleName);
      _classLoaderHandler.removePrivateResources(moduleName);
      _moduleHandler.uninstallModule(moduleName, ModuleHandler.UninstallReason.REMOVE);
    }
    de.galbevo.common.Logging.releaseAll();
  }

  @Override
  public ModuleDescriptor getModule(final String moduleName) {
    // Returns null both when the handler rejects the name and when the module is installed but
    // inactive.
    final ModuleDescriptor descriptor;
    try {
      descriptor = _moduleHandler.getDescriptor(moduleName);
    }
    catch (final ModuleException e) {
      return null;
    }
    if (_moduleHandler.isModuleActive(descriptor.getName())) {
      return descriptor;
    }
    else {
      return null;
    }
  }

  @Override
  public ModuleDescriptor getModule(final String moduleName, final boolean allowInactive) {
    // Activity is checked before the descriptor is fetched; with allowInactive true, inactive
    // modules are returned too.
    if (!allowInactive && !_moduleHandler.isModuleActive(moduleName)) {
      return null;
    }

    try {
      return _moduleHandler.getDescriptor(moduleName);
    }
    catch (final ModuleException e) {
      return null;
    }
  }

  @NotAuthorized
  @Override
  public boolean isModuleActive(final String moduleName) throws IllegalArgumentException {
    // Unlike getModule, an unknown name throws here instead of giving null or false.
    if (!_moduleHandler.isModuleLoaded(moduleName)) {
      throw new IllegalArgumentException("Module '" + moduleName + "' is currently not loaded.");
    }

    return _moduleHandler.isModuleActive(moduleName);
  }

  /**
   * Gets all components of the given type that are installed in the system.
   *
   * @param type The type of components to look for.
   * @return A collection of descriptors of components that implement the given type.
   */
  @Override
  public Collection<ComponentDescriptor> getComponents(final Class<?> type) {
    // Same lookup as the class-name overload, keyed by the type itself.
    return _moduleHandler.getComponentsForClass(type, _classLoaderHandler);
  }

  @Override
  public boolean isSystemModule(final String moduleName) {
    try {
      // Any name the handler rejects counts as not a system module.
      return _moduleHandler.getModuleInfo(moduleName).isSystemModule();
    }
    catch (ModuleException me) {
      return false;
    }
  }

  @Override
  public boolean isConfigurable(final String moduleName, final String componentName,
                                final boolean checkHasGui) {
    // Delegates to the shared helper on ModuleManager, passing this manager.
    return ModuleManager.Util.isConfigurable(this, moduleName, componentName, checkHasGui);
  }

  @NotAuthorized
  @Override
  public Set<String> getModuleNames() {
    // All installed modules, whether active or not.
    return _moduleHandler.getInstalledModuleNames();
  }

  /**
   * Keys the map by descriptor and stores the trust flag of each active installed module.
   */
  public Map<ModuleDescriptor, Boolean> getTrustStateForActiveModules() {
    final Map<ModuleDescriptor, Boolean> trustStates = Maps.newHashMap();
    for (final String moduleName : getModuleNames()) {
      if (isModuleActive(moduleName)) {
        trustStates.put(getModule(moduleName), isModuleTrusted(moduleName));
      }
    }
    return trustStates;
  }

  public boolean isModuleLicensed(final String moduleName) {
    // Delegates to the handler's license state for the module.
    return _moduleHandler.isModuleLicensed(moduleName);
  }

  @NotAuthorized
  @Override
  public boolean isModuleTrusted(final String module) {
    // Delegates to the handler's trust flag for the module.
    return _moduleHandler.isModuleTrusted(module);
  }

  @Override
  public boolean isModuleInUse(final String moduleName) {
    // Answered from the recorded project usages, not from the installed modules.
    return _moduleUsageHolder.isModuleInUse(moduleName);
  }

  @Override
  public boolean isComponentInUse(final String moduleName, final String componentName) {
    // Same usage record, narrowed to one component of the module.
    return _moduleUsageHolder.isComponentInUse(moduleName, componentName);
  }


  public List<Long> getModuleUsages(final String moduleName) {
    // Returns the IDs of the projects that have a usage recorded for the module.
    return _moduleUsageHolder.getProjectsUsingModule(moduleName);
  }

  @Override
  public Collection<ModuleDependency> getModuleDependencies() {
    // All dependencies recorded by the usage holder.
    return _moduleUsageHolder.getModuleDependencies();
  }

  /**
   * A null module or component name matches anything. With both null, a copy of all dependencies
   * is returned. Example: module "m" and component null give every dependency on any component of
   * "m".
   */
  public Collection<ModuleDependency> getUsages(final String moduleName,
                                                final String componentName) {
    final Collection<ModuleDependency> moduleDependencies = getModuleDependencies();

    if (moduleName == null && componentName == null) {
      return new ArrayList<>(moduleDependencies);
    }

    final Collection<ModuleDependency> result = new ArrayList<>();

    for (final ModuleDependency md : moduleDependencies) {
      if ((moduleName != null && !moduleName.equals(md.getModuleName())) ||
          (componentName != null && !componentName.equals(md.getComponentName()))) {
        continue;
      }

      result.add(md);
    }

    return result;
  }

  /**
   * Project apps are scanned under <project dir>/modules with no extra info. Web apps are scanned
   * under <project dir>/webapps/<scope>, with that scope stored on each dependency.
   */
  @Override
  public void scanForDependencies(final long projectId) {
    final ProjectManager projectManager = getManager(ProjectManager.class);

    final Path projectDir = projectManager.getProjectDir(projectId).toPath();

    // project apps
    scanForInstalledApps(projectId, projectDir.resolve(MODULES_DIRECTORY), null);

    // web apps
    final Path webAppsDir = projectDir.resolve(WEB_APPS_DIR);
    if (Files.exists(webAppsDir)) {
      for (final Path p : FileUtilities.findSubdirectories(webAppsDir)) {
        // Subdirectories whose names match no web scope are skipped.
        final WebEnvironment.WebScope webScope = toWebScope(p);
        if (webScope != null) {
          scanForInstalledApps(projectId, p, webScope);
        }
      }
    }
  }

  /**
   * Matches the directory name against each scope's string form, ignoring case; returns null when
   * nothing matches.
   */
  private WebEnvironment.WebScope toWebScope(final Path dir) {
    final String name = dir.getFileName().toString();
    for (final WebEnvironment.WebScope webScope : WebEnvironment.WebScope.values()) {
      if (name.equalsIgnoreCase(webScope.toString())) {
        return webScope;
      }
    }

    return null;
  }

  /**
   * Each subdirectory named "<module>.<component>" with a usable version.txt becomes one
   * dependency; info carries the web scope or null. A missing directory is treated as having no
   * apps.
   */
  private void scanForInstalledApps(final long projectId, final Path dir, final Serializable info) {
    if (!Files.isDirectory(dir)) {
      return;
    }

    for (final Path subDir : FileUtilities.findSubdirectories(dir)) {
      // The name must contain exactly one dot. "mod.comp" gives ["mod", "comp"], while "a.b.c"
      // gives three parts and "a." gives one, because split drops trailing empty strings; both are
      // skipped.
      final String[] parts = subDir.getFileName().toString().split("\\.");
      if (parts.length != 2) {
        continue;
      }

      final Path versionFile = subDir.resolve("version.txt");
      if (!Files.isRegularFile(versionFile)) {
        Logging.logWarning("ignore incomplete component directory without version information (project " + projectId + "): " + subDir, LOGGER);
        continue;
      }

      final List<String> lines;
      try {
        // Read as UTF-8. A read failure is logged and only that directory is skipped, so the rest
        // of the scan continues.
        lines = Files.readAllLines(versionFile, Charset.forName("UTF-8"));
      }
      catch (final IOException e) {
        Logging.logError("Unable to read version file '" + versionFile + '\'', LOGGER);
        continue;
      }
      if (lines.isEmpty()) {
        Logging.logWarning("Encountered empty version file: " + versionFile, LOGGER);
        continue;
      }

      // Only the first line is used as the version. A blank first line skips the directory without
      // any log message.
      final String version = lines.get(0);
      if (StringUtil.isEmpty(version)) {
        continue;
      }

      final ModuleDependency dependency = new ModuleDependency(
              parts[0], parts[1], projectId, version, info);

      _moduleUsageHolder.addModuleDependency(dependency);

      // The check avoids building the message when debug logging is off.
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("module dependency found: project " + projectId + " -> " + dependency.getModuleName() +
            '.' + dependency.getComponentName() + " v" + version, LOGGER);
      }
    }
  }

  /**
   * Sets or clears the handler's trust flag and returns the flag as it was before the call.
   */
  @Override
  public boolean setModuleTrusted(final String name, final boolean trust) {
    final boolean previousState = _moduleHandler.isModuleTrusted(name);
    if (trust) {
      _moduleHandler.setModuleTrusted(name);
    }
    else {
      _moduleHandler.setModuleUntrusted(name);
    }
    return previousState;
  }

  @Override
  public String getInstalledVersion(final EnvironmentDescriptor descriptor) {
    // A version recorded in the usage holder takes precedence over the version the handler reports
    // as installed.
    final String versionInUse = _moduleUsageHolder.versionInUse(descriptor);
    if (versionInUse != null) {
      return versionInUse;
    }
    return _moduleHandler.getInstalledVersion(descriptor);
  }

  @Override
  public FileSystem<?> getFileSystem(final EnvironmentDescriptor descriptor, final DirType type) {
    // The directory is created when missing. A creation failure becomes a ModuleException carrying
    // the cause.
    final Path directory = getComponentDir(descriptor, type);
    if (!Files.exists(directory)) {
      try {
        Files.createDirectories(directory);
      }
      catch (final IOException e) {
        throw new ModuleException("Unable to create folder " + directory + " for file-system use", e);
      }
    }

    try {
      return new FileFileSystem(directory);
    }
    catch (final IOException e) {
      throw new ModuleException("Unable to get file-system of " + directory);
    }
  }

  /**
   * Chooses the directory by scope; every scope other than WEB and PROJECT falls to the handler's
   * global directory under the base directory.
   */
  private Path getComponentDir(final EnvironmentDescriptor descriptor, final DirType type) {
    final String moduleName = descriptor.getModuleName();
    final String componentName = descriptor.getComponentName();
    switch (descriptor.getScope()) {
      case WEB:
        return getWebAppDir(moduleName, componentName, descriptor.getWebAppType(), type);
      case PROJECT:
        return getProjectAppDir(moduleName, componentName, descriptor.getProjectId(), type);
      default: /* GLOBAL */
        return _moduleHandler.getGlobalDir(getHost().getBaseDir().toPath(), moduleName, componentName, type);
    }
  }

  /**
   * CONF and DATA share one directory, <web apps dir>/<component id>. LOG goes to
   * base/log/webapps/<id>/<component id> for global web apps and to <project log
   * dir>/webapps/<scope>/<component id> for project ones. Any other type throws.
   */
  private Path getWebAppDir(final String moduleName, final String componentName,
                                                    final WebAppType webAppType,
                                                    final DirType dirType) {
    final String componentId = WebAppUtil.getComponentId(moduleName, componentName);

    if (dirType == DirType.CONF || dirType == DirType.DATA) {
      return getWebAppsDir(webAppType).toPath().resolve(componentId);
    }

    if (dirType == DirType.LOG) {
      if (webAppType.isGlobal()) {
        return getHost().getBaseDir().toPath().resolve("log").resolve("webapps").resolve(webAppType.getId()).resolve(componentId);
      }

      return getProjectLogDir(webAppType.getProjectId()).resolve("webapps")
          .resolve(webAppType.getWebScope().toString().toLowerCase(Locale.ENGLISH)).resolve(componentId);
    }

    throw new IllegalArgumentException("directory type not supported: " + dirType);
  }

  /**
   * CONF and DATA share <project dir>/modules/<component id>; LOG goes to <project log
   * dir>/modules/<component id>; any other type throws.
   */
  private Path getProjectAppDir(final String moduleName, final String componentName,
                                  final long projectId, final DirType dirType) {
    final String componentId = WebAppUtil.getComponentId(moduleName, componentName);

    if (dirType == DirType.CONF || dirType == DirType.DATA) {
      return getProjectDir(projectId).resolve(MODULES_DIRECTORY).resolve(componentId);
    }

    if (dirType == DirType.LOG) {
      return getProjectLogDir(projectId).resolve("modules").resolve(componentId);
    }

    throw new IllegalArgumentException("directory type not supported: " + dirType);
  }

  private Path getProjectDir(final long projectId) {
    // The project's path from the project manager is resolved against the host base directory.
    return getHost().getBaseDir().toPath().resolve(
        getManager(ProjectManager.class).getProjectPath(projectId));
  }

  private Path getProjectLogDir(final long projectId) {
    // Example: project 42 resolves to <base>/<PROJECTS_LOG_DIR>/42.
    return getHost().getBaseDir().toPath().resolve(PROJECTS_LOG_DIR).resolve(String.valueOf(projectId));
  }

  /**
   * Builds a new file system on <base>/export on each call; failure is reported as
   * IllegalStateException.
   */
  public FileSystem<?> getExportDir() {
    final Path path = getHost().getBaseDir().toPath().resolve("export");
    try {
      return new FileFileSystem(path);
    }
    catch (IOException e) {
      throw new IllegalStateException("Unable to instantiate FileSystem for export directory", e);
    }
  }

  @Override
  public MutableClassLoader getServerClassLoader() {
    // Delegates to the class-loader handler's server class loader.
    return _classLoaderHandler.getServerClassLoader();
  }

  @Override
  public MutableClassLoader getClassLoader(final String moduleName) {
    // A null name selects the server class loader; an inactive or unknown module gives null.
    if (moduleName == null) {
      return _classLoaderHandler.getServerClassLoader();
    }
    else if (_moduleHandler.isModuleActive(moduleName)) {
      return _classLoaderHandler.getModuleClassLoader(moduleName);
    }
    else {
      return null;
    }
  }

  @Override
  public ClassLoader getUnifiedClassLoader() {
    // Delegates to the class-loader handler's unified class loader.
    return _classLoaderHandler.getUnifiedClassLoader();
  }

  /**
   * The name may be "module/name". "mod/Foo" searches only module "mod", "/Foo" searches module
   * "System", and "Foo" searches every module. indexOf finds the first slash only.
   */
  @Override
  public <T> Class<? extends T> getPublicClass(String name, final Class<T> intf) {
    int seperator = name.indexOf('/');

    // A trailing slash, as in "mod/", has no type name and gives null.
    if (seperator == name.length() - 1) {
      return null;
    }

    String module = null;
    if (seperator != -1) {
      module = seperator == 0 ? "System" : name.substring(0, seperator);
      name = name.substring(seperator + 1);
    }

    for (final ComponentDescriptor descriptor : getComponents(intf)) {
      if ((module != null && !module.equals(descriptor.getModuleName()))) {
        continue;
      }

      // Matches a public-class descriptor by component name or by class name; the first match in
      // iteration order wins.
      if (descriptor instanceof PublicClassDescriptor &&
          (name.equals(descriptor.getName()) || name.equals(descriptor.getComponentClass()))) {
        try {
          final MutableClassLoader classLoader = getClassLoader(descriptor.getModuleName());
          // A matching descriptor whose module has no class loader, for example an inactive one,
          // is an error here rather than a skip.
          if (classLoader == null) {
            throw new IllegalStateException("loading of public type '" + name + "' failed, type " +
                    intf.getName());
          }
          final String className = descriptor.getComponentClass();
          return classLoader.loadClass(className).asSubclass(intf);
        }
        catch (final ClassNotFoundException e) {
          throw new IllegalStateException("loading of public type '" + name + "' failed, type " +
                  intf.getName(), e);
        }
      }
    }
    return null;
  }

  @Override
  public <T> Collection<Class<? extends T>> getPublicClasses(final Class<T> intf) {
    final List<Class<? extends T>> result = new ArrayList<>();
    for (final ComponentDescriptor descriptor : getComponents(intf)) {
      if (descriptor instanceof PublicClassDescriptor) {
        final MutableClassLoader classLoader = getClassLoader(descriptor.getModuleName());
        if (classLoader == null) {
          Logging.logInfo("Unable to get classloader for " + descriptor.getModuleName(),
              IsolationModuleManager.class);
          continue;
        }

        final String className = descriptor.getComponentClass();
        if (className == null) {
          Logging.logInfo("Class name not set for descriptor '" + descriptor + '\'',
              IsolationModuleManager.class);
          continue;
        }
        try {
          result.add(classLoader.loadClass(className).asSubclass(intf));
        }
        catch (final ClassNotFoundException | LinkageError e) {
          Logging.logInfo(e.toString(), IsolationModuleManager.class);
        }
      }
    }

    return result;
  }

  public Map<String, Collection<ModuleDependencyInfo>> getLicenseReport() throws IOException {
    // Built by LicenseReport from this manager's state.
    return LicenseReport.create(this);
  }

  public Set<String> getCoreModuleNames() {
    // Delegates to the handler's set of core module names.
    return _moduleHandler.getCoreModuleNames();
  }

  @Override
  public boolean isCoreModule(final String moduleName) {
    // Membership test against the handler's core module names.
    return _moduleHandler.getCoreModuleNames().contains(moduleName);
  }

  private void fireEvent(final ModuleEvent.Operation operation, String moduleName, String version,
                         String oldVersion) {
    // Wraps the operation, name and versions in a ModuleEventImpl and fires it through the event
    // manager.
    this.getManager(EventManager.class).fireEvent(
        new ModuleEventImpl(operation, moduleName, version, oldVersion));
  }

  /**
   * Does nothing when the descriptor names no module class, and logs an error when the module has
   * no class loader. Otherwise a new instance of the module class is created through reflection on
   * each call. It is initialised with the descriptor and an environment built on the shared server
   * connection.
   */
  private void callModuleHook(final ModuleDescriptor descriptor, final boolean isAdded,
                              final String oldVersion) {
    final String modName = descriptor.getModuleName();
    final ClassLoader moduleClassLoader = _classLoaderHandler.getModuleClassLoader(modName);
    final String moduleClass = descriptor.getModuleClass();

    if (moduleClass == null) {
      return;
    }

    if (moduleClassLoader == null) {
      Logging.logError("Unable to call hook for module '" + modName + '\'', this.getClass());
      return;
    }

    try {
      final Module module = (Module) moduleClassLoader.loadClass(moduleClass).newInstance();
      module.init(descriptor, new ServerEnvironmentImpl(_serverConnection,
          EnvironmentDescriptor.create(descriptor), descriptor.getVersion()));

      // Added with an old version calls updated, added without one calls installed, and removal
      // calls uninstalling.
      if (isAdded) {
        if (oldVersion != null) {
          module.updated(oldVersion);
        }
        else {
          module.installed();
        }
      }
      else {
        module.uninstalling();
      }
    }
    catch (final Throwable t) {
      // Every Throwable from the hook is logged and not rethrown, so a failing hook never aborts
      // the install or uninstall that called it.
      Logging.logError("error occurred during hook of module '" + modName + "'! - " + t, t,
          getClass());
    }
  }

  private Path getModulesDirectory() {
    // Resolves to <base>/data/modules; both the handler and the usage holder use it.
    return getHost().getBaseDir().toPath().resolve("data").resolve(MODULES_DIRECTORY);
  }

  @Override
  public void onEvent(ProjectEvent event) {
    // Only project deletion is handled. It drops the project's usages and deletes its log
    // directory if present; all other operations are ignored.
    if (event.getOperation() == ProjectEvent.Operation.PROJECT_DELETED) {
      _moduleUsageHolder.removeProjectUsages(event.getProjectId());

      // delete the log directory of the deleted project
      final Path logDir = getProjectLogDir(event.getProjectId());
      if (Files.exists(logDir)) {
        FileUtilities.deleteTree(logDir);
      }
    }
  }

  private void track(final UsageTrackingPoint trackingPoint, final String moduleName) {
    // Records the point under the SRV category with the module name, sent through the shared
    // server connection.
    TrackingUtil.track(_serverConnection, trackingPoint, HitCategory.SRV, moduleName);
  }

}
