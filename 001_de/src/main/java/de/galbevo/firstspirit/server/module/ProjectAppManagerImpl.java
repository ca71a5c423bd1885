/*
 * Manages project apps inside individual projects: installing, updating, uninstalling, and listing
 * where each one is used. Install and update both go through installOrUpdate. It writes
 * version.txt into the app's project-scoped conf directory, creates the app class from its
 * module's class loader, calls the installed or updated hook, tracks usage, writes an audit log
 * and records a usage dependency with ServerModuleManager. Usage listings are built from the
 * module manager's module dependencies. startManager collects the project app components of the
 * "System" module and registers ProjectListener for project events. On those events, any system
 * app whose installed version differs from its descriptor version is installed or updated;
 * stopManager clears that name set and unregisters the listener.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.logging.audit.AuditLogger;
import de.galbevo.firstspirit.logging.audit.AuditLogging;
import de.galbevo.firstspirit.logging.audit.ModuleConfigurationLogger;
import de.galbevo.firstspirit.logging.audit.ProjectDTOLogger;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectAppManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.module.ComponentHandler;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.ProjectApp;
import de.galbevo.firstspirit.module.ProjectAppDTO;
import de.galbevo.firstspirit.module.ProjectEnvImpl;
import de.galbevo.firstspirit.module.ProjectEnvironment;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProjectAppManagerImpl extends AbstractManager implements ProjectAppManager {

  /**
   * Passed as the category argument to every Logging call in this class.
   */
  private static final Class<?> LOGGER = ProjectAppManagerImpl.class;

  /**
   * Held in a field so stopManager can remove the same listener object that startManager
   * registered.
   */
  private final ProjectListener _projectListener = new ProjectListener();
  /**
   * Filled in startManager, cleared in stopManager and read by checkInstallSystemProjectApps;
   * while it is empty, project events cause no work.
   */
  private final Set<String> _systemProjectAppNames = new HashSet<>();

  @Override
  public String getName() {
    return "ProjectAppManager";
  }

  @Override
  public Class<?> getManagerInterface() {
    return ProjectAppManager.class;
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return ProjectAppManagerProxy.class;
  }

  @Override
  protected ManagerCallHandler _getServerHandler() {
    return new DefaultServerHandler(getHost(), this);
  }

  @Override
  public void startManager() {
    // A missing System module throws IllegalStateException before the listener is added, so
    // super.startManager is not reached either.
    final ModuleDescriptor systemModule = getModuleManager().getModule("System");
    if (systemModule == null) {
      throw new IllegalStateException("system module not found!");
    } else {
      // find system project apps
      for (ComponentDescriptor systemComponent : systemModule.getComponents()) {
        // Only project app components are collected; other component kinds of the System module
        // are skipped.
        if (systemComponent instanceof ProjectAppDescriptor) {
          _systemProjectAppNames.add(systemComponent.getName());
        }
      }
      Logging.logInfo("found '" + _systemProjectAppNames.size() + "' system project apps.", LOGGER);
    }
    // The type filter restricts delivery to PROJECT events, which ProjectListener then narrows by
    // operation.
    getEventManager().addEventListener(new TypeEventFilter(Event.EventType.PROJECT), _projectListener);
    super.startManager();
  }

  @Override
  public void stopManager() {
    _systemProjectAppNames.clear();
    getEventManager().removeEventListener(_projectListener);
  }

  private EventManager getEventManager() {
    return getManager(EventManager.class);
  }

  @Override
  public void uninstallProjectApp(final String moduleName, final String componentName, final long projectId) {
    // Only IOException is caught here; an IllegalStateException from descriptor lookup or app
    // instantiation reaches the caller.
    try {
      ProjectAppDescriptor projectAppDescriptor = null;
      // If the module or component is gone, the descriptor stays null: hooks, tracking and audit
      // are skipped, but the conf directory is still deleted and the dependency removed. A
      // component of another kind passes this check and then makes getProjectAppDescriptor throw.
      if (isComponentInstalled(moduleName, componentName)) {
        projectAppDescriptor = getProjectAppDescriptor(moduleName, componentName);
      }
      // The conf directory is resolved from the names alone, so it can be found even when the
      // module is no longer present.
      final FileSystem<?> fileSystem = getConfDir(moduleName, componentName, projectId);
      final FileHandle rootDir = fileSystem.obtain("/");
      // Hooks, tracking, audit and deletion happen only when the conf root is a directory;
      // dependency removal and environment cleanup below run in either case.
      if (rootDir.isDirectory()) {
        if (projectAppDescriptor != null) {
          final ProjectApp projectApp = getProjectAppInstance(projectAppDescriptor, projectId);
          if (projectApp != null) {
            // The hook runs before the directory is deleted, so the app can still read its
            // configuration while uninstalling.
            projectApp.uninstalling();
            TrackingUtil.track(getProjectAppEnvironment(projectAppDescriptor, projectId).getBroker(),
                UsageTrackingPoint.PROJECTAPP_UNINSTALLED, HitCategory.SRV,
                    projectAppDescriptor.getModuleName() + '.' + projectAppDescriptor.getName());
            performAuditLogging(projectAppDescriptor, "uninstalled", projectId);
          }
        }
        rootDir.delete();
      }
      // now remove module dependency for given project
      getManager(ServerModuleManager.class).removeUsageDependency(new ModuleDependency(moduleName, componentName, projectId));
      // cleanup all still created files
      getManager(ServerModuleManager.class).cleanupEnvironment(new EnvironmentDescriptor(moduleName, componentName, ComponentDescriptor.Scope.PROJECT, projectId, null));
    } catch (IOException e) {
      // Failures are only logged; the caller receives no exception and cannot tell whether cleanup
      // finished.
      Logging.logError(e.toString(), e, LOGGER);
    }
  }

  @Override
  public void installProjectApp(final String moduleName, final String componentName, final long projectId) throws IOException {
    // A null previous version makes installOrUpdate take the fresh-install branch and call
    // installed().
    final ProjectAppDescriptor descriptor = getProjectAppDescriptor(moduleName, componentName);
    installOrUpdate(descriptor, projectId, null);
  }

  @Override
  public void updateProjectApp(final String moduleName, final String componentName, long projectId) throws IOException {
    // The currently installed version is read before installOrUpdate rewrites version.txt and
    // becomes the argument of updated(). If it is null, the call behaves like a fresh install.
    final String version = getModuleManager().getInstalledVersion(new EnvironmentDescriptor(moduleName, componentName, ComponentDescriptor.Scope.PROJECT, projectId, null));
    final ProjectAppDescriptor descriptor = getProjectAppDescriptor(moduleName, componentName);
    installOrUpdate(descriptor, projectId, version);
  }

  @Override
  public List<ProjectAppDTO> getProjectAppUsages(String moduleName, String componentName) {
    // Builds one DTO per dependency matching both names; the descriptor is looked up once and
    // throws if the module or component is unknown.
    final List<ProjectAppDTO> result = new ArrayList<ProjectAppDTO>();
    final ServerModuleManager moduleManager = getManager(ServerModuleManager.class);
    final ProjectAppDescriptor descriptor = getProjectAppDescriptor(moduleName, componentName);
    for (final ModuleDependency dependency : moduleManager.getModuleDependencies()) {
      if (moduleName.equals(dependency.getModuleName()) && componentName.equals(dependency.getComponentName())) {
        final ProjectAppDTO dto = new ProjectAppDTO();
        dto.setDescriptor(descriptor);
        dto.setProjectId(dependency.getProjectId());
        // The version stored on the dependency wins; only when it is null is the installed version
        // asked from the module manager.
        String version = dependency.getVersion();
        if (version == null) {
          version = moduleManager.getInstalledVersion(new EnvironmentDescriptor(moduleName, componentName, ComponentDescriptor.Scope.PROJECT, dependency.getProjectId(), null));
        }
        dto.setInstalledVersion(version);
        result.add(dto);
      }
    }
    return result;
  }

  /**
   * Linear scan over all usages of the app; an unknown module or component throws from the
   * descriptor lookup instead of returning false.
   */
  public boolean isProjectAppInstalled(String moduleName, String projectAppName, long projectId) {
    for (ProjectAppDTO projectAppDTO : getProjectAppUsages(moduleName, projectAppName)) {
      if (projectAppDTO.getProjectId() == projectId) {
        return true;
      }
    }
    return false;
  }

  @Override
  public ProjectAppDTO getProjectAppDto(String moduleName, String componentName, long projectId) {
    final String version = getModuleManager().getInstalledVersion(new EnvironmentDescriptor(moduleName, componentName, ComponentDescriptor.Scope.PROJECT, projectId, null));
    // A null installed version means the app is not installed in that project, so no DTO is built.
    if (version == null) return null;

    final ProjectAppDTO dto = new ProjectAppDTO();
    dto.setDescriptor(getProjectAppDescriptor(moduleName, componentName));
    dto.setProjectId(projectId);
    dto.setInstalledVersion(version);
    return dto;
  }

  public ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> getProjectAppHandler(final String moduleName, final String componentName, final long projectId, final ServerConnection serverAction) {
    // Convenience overload that passes a null delegate.
    return getProjectAppHandler(moduleName, componentName, projectId, serverAction, null);
  }

  @Override
  public ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> getProjectAppHandler(final String moduleName, final String componentName, final long projectId, final ServerConnection serverAction, final SpecialistsBroker delegate) {
    ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> componentHandler = new ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>();

    ProjectAppDescriptor descriptor = getProjectAppDescriptor(moduleName, componentName);
    // A descriptor flagged as unknown gets a handler without an environment; otherwise a fresh
    // ProjectEnvImpl for the project is attached.
    if (descriptor.isUnknown()) {
      componentHandler.init(descriptor, null);
    } else {
      componentHandler.init(descriptor, getProjectAppEnvironment(descriptor, projectId));
    }
    return componentHandler;
  }

  public Set<ProjectAppDTO> getProjectAppDtos(final long projectId) {
    final Set<ProjectAppDTO> result = new HashSet<>();
    final ModuleManager moduleManager = getModuleManager();
    for (ModuleDependency dependency : moduleManager.getModuleDependencies()) {
      // Only dependencies of the requested project with no info set are listed; dependencies that
      // carry info are skipped.
      if (dependency.getProjectId() == projectId && dependency.getInfo() == null) {
        // activated project app in requested project
        ProjectAppDescriptor descriptor = null;
        ModuleDescriptor moduleDescriptor = moduleManager.getModule(dependency.getModuleName());
        if (moduleDescriptor != null) {
          ComponentDescriptor componentDescriptor = moduleDescriptor.getComponentByName(dependency.getComponentName());
          if (componentDescriptor instanceof ProjectAppDescriptor) {
            descriptor = (ProjectAppDescriptor) componentDescriptor;
          } else if (componentDescriptor != null) {
            // component name exists but is not ProjectAppDescriptor
            continue;
          }
        }
        // When the module or component is missing, a placeholder descriptor is built from the
        // dependency's names and version, so the app still appears in the result.
        if (descriptor == null) {
          // unknown project app
          descriptor = new ProjectAppDescriptor(dependency.getComponentName(), dependency.getModuleName(), dependency.getVersion());
        }
        final ProjectAppDTO projectAppDTO = new ProjectAppDTO();
        projectAppDTO.setProjectId(projectId);
        projectAppDTO.setDescriptor(descriptor);
        projectAppDTO.setInstalledVersion(dependency.getVersion());
        result.add(projectAppDTO);
      }
    }
    return result;
  }

  @Override
  public Set<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>> getProjectAppHandlers(final long projectId, final ServerConnection serverAction) {
    return getProjectAppHandlers(projectId, serverAction, null);
  }

  @Override
  public Set<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>> getProjectAppHandlers(final long projectId, final ServerConnection serverAction, final SpecialistsBroker delegate) {
    final Set<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>> result = new HashSet<>();
    for (ProjectAppDTO dto : getProjectAppDtos(projectId)) {
      final ProjectAppDescriptor descriptor = dto.getDescriptor();
      // Unknown apps get a handler built directly with an environment, because
      // getProjectAppHandler looks the descriptor up by name and would throw for a missing module.
      if (descriptor.isUnknown()) {
        ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> componentHandler = new ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>();
        componentHandler.init(descriptor, getProjectAppEnvironment(descriptor, projectId));
        result.add(componentHandler);
      } else {
        result.add(getProjectAppHandler(descriptor.getModuleName(), descriptor.getName(), projectId, serverAction));
      }
    }
    return result;
  }

  /**
   * Throws IllegalStateException in three cases: the module is missing, the component is missing,
   * or the component is not a project app. In the last case the message names the actual
   * descriptor class.
   */
  private ProjectAppDescriptor getProjectAppDescriptor(final String moduleName, final String componentName) {
    final ModuleManager moduleManager = getModuleManager();
    final ModuleDescriptor moduleDescriptor = moduleManager.getModule(moduleName);
    if (moduleDescriptor == null) {
      throw new IllegalStateException("module not found: " + moduleName);
    }
    final ComponentDescriptor componentDescriptor = moduleDescriptor.getComponentByName(componentName);
    if (componentDescriptor == null) {
      throw new IllegalStateException("component not found: " + moduleName + '.' + componentName);
    }
    if (!(componentDescriptor instanceof ProjectAppDescriptor)) {
      throw new IllegalStateException("expected project app for " + moduleName + '.' + componentName + ", got " + componentDescriptor.getClass());
    }
    return (ProjectAppDescriptor) componentDescriptor;
  }

  private FileSystem<?> getConfDir(ProjectAppDescriptor projectAppDescriptor, final long projectId) {
    return getFileSystem(projectAppDescriptor, projectId, ModuleManager.DirType.CONF);
  }

  @Override
  public FileSystem<?> getConfDir(final String moduleName, final String projectComponentName, final long projectId) {
    // The descriptor is built with a null version only to carry the two names into getFileSystem.
    return getConfDir(new ProjectAppDescriptor(projectComponentName, moduleName, null), projectId);
  }

  /**
   * For each named module, updates every project that uses any of its project apps, and returns
   * the IDs of projects whose update succeeded. An ID is added once per updated app, so two apps
   * of one module used in project 5 give [5, 5]. Unknown modules are logged as warnings and
   * skipped. An IOException is logged per app and the loop continues.
   */
  @Override
  public Collection<Long> batchUpdate(final Collection<String> uselessModuleNames) {
    Collection<Long> result = new ArrayList<Long>();

    for (final String uselessModuleName : uselessModuleNames) {
      final ModuleDescriptor module = getModuleManager().getModule(uselessModuleName);
      if (module != null) {
        for (ComponentDescriptor component : module.getComponents()) {
          if (component instanceof ProjectAppDescriptor) {
            for (ProjectAppDTO projectAppDTO : getProjectAppUsages(uselessModuleName, component.getName())) {
              try {
                Logging.logInfo("update project-app '" + uselessModuleName + '.' + component.getName() + "' ...", LOGGER);
                updateProjectApp(uselessModuleName, component.getName(), projectAppDTO.getProjectId());
                result.add(projectAppDTO.getProjectId());
              } catch (IOException e) {
                Logging.logError("couldn't update project-app '" + uselessModuleName + '.' + component.getName() + "'!", e, LOGGER);
              }
            }
          }
        }
      } else {
        Logging.logWarning("couldn't update module '" + uselessModuleName + "', module not found!", LOGGER);
      }
    }

    return result;
  }

  private FileSystem<?> getFileSystem(final ProjectAppDescriptor projectAppDescriptor, final long projectId, final ModuleManager.DirType dirType) {
    return getModuleManager().getFileSystem(new EnvironmentDescriptor(
        projectAppDescriptor.getModuleName(), projectAppDescriptor.getName(), ComponentDescriptor.Scope.PROJECT, projectId, null), dirType);
  }

  private ProjectApp getProjectAppInstance(final ProjectAppDescriptor descriptor, final long projectId) {
    // The class is loaded through the module's own class loader, so the component class is
    // resolved from that module.
    final MutableClassLoader classLoader = getModuleManager().getClassLoader(descriptor.getModuleName());
    try {
      final Class<?> clazz = classLoader.loadClass(descriptor.getComponentClass());
      // Needs an accessible no-arg constructor; the reflective failures are rethrown as
      // IllegalStateException, so this method returns an instance or throws.
      final ProjectApp projectApp = (ProjectApp) clazz.newInstance();
      final ProjectEnvImpl projectEnvironment = getProjectAppEnvironment(descriptor, projectId);
      projectApp.init(descriptor, projectEnvironment);
      return projectApp;
    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Each call creates a new ProjectEnvImpl, so the tracking calls and init each receive their own
   * environment object.
   */
  private ProjectEnvImpl getProjectAppEnvironment(final ProjectAppDescriptor descriptor, final long projectId) {
    final EnvironmentDescriptor environmentDescriptor = EnvironmentDescriptor.create(descriptor, projectId);
    return new ProjectEnvImpl(getManager(ServerModuleManager.class).getServerConnection(), environmentDescriptor, descriptor.getVersion());
  }

  private void installOrUpdate(final ProjectAppDescriptor descriptor, final long projectId, final String versionUpdatedFrom) throws IOException {
    final FileSystem<?> fileSystem = getConfDir(descriptor, projectId);
    // Only on update: an existing /lib directory under the conf directory is deleted before the
    // new version is written.
    if (versionUpdatedFrom != null) {
      FileHandle libDir = fileSystem.obtain("/lib");
      if (libDir.isDirectory()) {
        libDir.delete();
      }
    }
    // The descriptor's version is written as UTF-8 bytes. The stream is closed in the finally
    // block even when the write fails, and the IOException then propagates.
    FileHandle handle = fileSystem.obtain("version.txt");
    OutputStream os = handle.getOutputStream();
    try {
      os.write((descriptor.getVersion().getBytes("UTF-8")));
    } finally {
      IoUtil.safeClose(os);
    }
    // The instance is created after version.txt is written, so the file already holds the new
    // version when the hooks run.
    final ProjectApp projectApp = getProjectAppInstance(descriptor, projectId);
    if (projectApp != null) {
      // A non-null previous version selects updated(previousVersion); null selects installed().
      // Tracking point and audit text follow the same choice.
      if (versionUpdatedFrom != null) {
        projectApp.updated(versionUpdatedFrom);
        TrackingUtil.track(getProjectAppEnvironment(descriptor, projectId).getBroker(),
            UsageTrackingPoint.PROJECTAPP_UPDATED, HitCategory.SRV,
                descriptor.getModuleName() + '.' + descriptor.getName());
        performAuditLogging(descriptor, "updated", projectId);
      } else {
        projectApp.installed();
        TrackingUtil.track(getProjectAppEnvironment(descriptor, projectId).getBroker(),
            UsageTrackingPoint.PROJECTAPP_INSTALLED, HitCategory.SRV,
                descriptor.getModuleName() + '.' + descriptor.getName());
        performAuditLogging(descriptor, "installed", projectId);
      }
      // The usage dependency is recorded with the new version only after the hook returns. If the
      // hook throws, no dependency is added.
      getManager(ServerModuleManager.class).addUsageDependency(new ModuleDependency(descriptor.getModuleName(), descriptor.getName(), projectId, descriptor.getVersion()));
    }
  }

  private void performAuditLogging(ProjectAppDescriptor descriptor, final String type, final long projectId) {
    // Audit records are written only when project app audit logging is enabled on the server
    // manager.
    if (AuditLogging.PROJECT_APP.isLoggingEnabled(getManager(ServerManager.class))) {
      ProjectDTO project = getManager(ProjectManager.class).getProject(projectId);
      // try-with-resources closes the audit logger even if one of the setters or log throws.
      try (AuditLogger<Object> logger = AuditLogging.PROJECT_APP.logger()) {
        // If the project cannot be found, the record still carries the given ID, with a null name.
        if (project != null) {
          logger.setProjectInformation(ProjectDTOLogger.getProjectInformation(project.getName(), project.getID()));
        } else {
          logger.setProjectInformation(ProjectDTOLogger.getProjectInformation(null, projectId));
        }
        logger.setModuleInformation(ModuleConfigurationLogger.getModuleInformation(descriptor.getModuleName(), descriptor.getVersion()));
        logger.setProjectAppInformation(descriptor.getName());
        logger.setAuditDescription(type);
        logger.log(descriptor);
      }
    }
  }

  /**
   * True when the module has any component with this name, whatever its kind.
   */
  private boolean isComponentInstalled(final String moduleName, final String componentName) {
    final ModuleDescriptor moduleDescriptor = getModuleManager().getModule(moduleName);
    if (moduleDescriptor != null) {
      final ComponentDescriptor byName = moduleDescriptor.getComponentByName(componentName);
      if (byName != null) {
        return true;
      }
    }
    return false;
  }

  private ModuleManager getModuleManager() {
    return getManager(ModuleManager.class);
  }

  /**
   * For each system app name, compares the installed version with the descriptor version and skips
   * the app when they are equal. A missing DTO leaves version null, which means a fresh install;
   * otherwise the app is updated from the installed version. Example: installed "1.0", descriptor
   * "1.1" leads to installOrUpdate(..., "1.0"), which calls updated("1.0").
   */
  private void checkInstallSystemProjectApps(final long internalProjectId) {
    if (_systemProjectAppNames.isEmpty()) {
      return;
    }

    for (String systemProjectAppName : _systemProjectAppNames) {
      final ProjectAppDescriptor projectAppDescriptor = getProjectAppDescriptor("System", systemProjectAppName);
      final ProjectAppDTO projectAppDto = getProjectAppDto("System", systemProjectAppName, internalProjectId);

      try {
        String version = null;
        if (projectAppDto != null) {
          version = projectAppDto.getInstalledVersion();
          if (Objects.equal(projectAppDescriptor.getVersion(), version)) {
            continue;
          }
        }
        installOrUpdate(projectAppDescriptor, internalProjectId, version);
      } catch (IOException e) {
        // An IOException for one app is logged and the loop goes on with the remaining system
        // apps.
        Logging.logError("error installing project system app '" + systemProjectAppName
            + "' in project with ID=" + internalProjectId + '\'', e, LOGGER);
      }
    }
  }

  /**
   * An inner class rather than a static one, so the listener can call
   * checkInstallSystemProjectApps on the enclosing manager.
   */
  private class ProjectListener implements EventListener<ProjectEvent> {
    @Override
    public void onEvent(final ProjectEvent event) {
      long projectId = event.getProjectId();
      switch (event.getOperation()) {
        // Creation, activation, loading and locking each bring the project's system apps in line
        // with the current System module; all other operations are ignored.
        case PROJECT_CREATED:
        case PROJECT_ACTIVATED:
        case PROJECT_LOADED:
        case PROJECT_LOCKED:
          checkInstallSystemProjectApps(projectId);
          break;
        default:
          break;
      }
    }
  }
}
