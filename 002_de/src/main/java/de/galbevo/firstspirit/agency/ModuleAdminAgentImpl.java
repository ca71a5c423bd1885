/*
 * Administers modules over a server connection. It installs and uninstalls module archives,
 * installs project-app and web-app components into projects or global web apps, controls web
 * servers and services, and hands out configuration file systems. Operations get the matching
 * manager from the connection through getManager, and each state-changing operation first checks
 * rights with the AuthorizationEnforcer built over the same connection. Web-app changes are
 * followed by WebServerManager.updateRelatedWebApps, so related web servers pick them up. WebAppId
 * values become WebAppType through createWebAppType, and project ids become Project objects
 * through getProject, which tells a missing project apart from denied access.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.plugin.Plugin;
import de.galbevo.firstspirit.client.plugin.Plugins;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.FileSystemImpl;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.RestrictedFileSystemAccess;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectAppManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServiceManager;
import de.galbevo.firstspirit.manager.ServiceMetaData;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.Configuration;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.ProjectAppDTO;
import de.galbevo.firstspirit.module.ProjectEnvImpl;
import de.galbevo.firstspirit.module.ProjectEnvironment;
import de.galbevo.firstspirit.module.WebAppDTO;
import de.galbevo.firstspirit.module.WebApplicationXmlMerge;
import de.galbevo.firstspirit.module.configuration.ProjectAppGroupConfig;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.server.module.ModuleException;
import de.galbevo.firstspirit.server.module.ResourceConflictException;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Implementation of ModuleAdminAgent to administrate everything related to modules.
 */
public class ModuleAdminAgentImpl implements ModuleAdminAgent {

  /**
   * Held as ServerConnection rather than Connection; the constructor guarantees the narrower type,
   * and every manager and service lookup in this class goes through it.
   */
  private final ServerConnection _connection;
  /**
   * Shares this class's connection, so rights checks apply to the same user whose login appears in
   * log and error messages.
   */
  private final AuthorizationEnforcer _authorizationEnforcer;

  /**
   * Rejects any other Connection implementation up front, because the cast below and everything
   * built on _connection need a ServerConnection.
   */
  ModuleAdminAgentImpl(final Connection connection) {
    if (!(connection instanceof ServerConnection)) {
      throw new IllegalArgumentException("connection must be a server connection!");
    }

    _connection = (ServerConnection) connection;
    _authorizationEnforcer = new AuthorizationEnforcer(_connection);
  }

  /**
   * Requires a server administrator, installs the archive, then optionally updates existing
   * usages. With updateUsages set, it batch-updates the project apps, updates every web-app
   * installation of the module's web-app components, and refreshes the web servers. Project and
   * web-app ids touched along the way are collected in the returned result.
   */
  @Override
  public ModuleResult install(final InputStream fsmStream, boolean updateUsages) throws IOException, ModuleException {
    _authorizationEnforcer.requireServerAdministrator();
    final ModuleManager manager = getManager(ModuleManager.class);

    // The pair's key is used as the module name for the lookup below, and its value becomes the
    // result's log messages.
    Pair<String, String> install = manager.install(fsmStream);

    final ModuleDescriptor moduleDescriptor = manager.getModule(install.getKey(), true);

    // A successful install that still yields no descriptor is reported as a failure, so callers
    // always get a result with a descriptor.
    if (moduleDescriptor == null) {
      throw new ModuleException("Module installation failed due to unknown reason!");
    }

    final ModuleResultImpl moduleResult = new ModuleResultImpl(moduleDescriptor, install.getValue());

    if (updateUsages) {
      final List<String> moduleNames = Collections.singletonList(moduleDescriptor.getModuleName());
      // batchUpdate returns the ids of the projects it updated. Each id is resolved through
      // getProject, which throws IllegalArgumentException or SecurityException if the project is
      // missing or not visible to this user.
      Collection<Long> updatedProjects = getManager(ProjectAppManager.class).batchUpdate(moduleNames);

      for (Long projectId : updatedProjects) {
        moduleResult.addProjectUsage(getProject(projectId));
      }

      final WebAppManager webAppManager = getManager(WebAppManager.class);
      for (final ComponentDescriptor componentDescriptor : moduleDescriptor.getComponents()) {
        if (componentDescriptor instanceof WebAppDescriptor) {

          // Each usage is updated in place under its own WebAppType and recorded as a global id or
          // as a project plus web scope, mirroring the WebAppType's isGlobal flag.
          for (final WebAppDTO webAppDTO : webAppManager.getWebAppUsages(moduleDescriptor.getModuleName(), componentDescriptor.getName())) {
            final WebAppType webAppType = webAppDTO.getType();

            webAppManager.updateWebApp(moduleDescriptor.getModuleName(), componentDescriptor.getName(), webAppType, false);
            moduleResult.addWebUsage(webAppType.isGlobal() ? WebAppId.Factory.create(webAppType.getId()) : WebAppId.Factory.create(getProject(webAppType.getProjectId()), webAppType.getWebScope()));
          }
        }
      }

      // Web servers are refreshed only if at least one web app was actually updated; a module with
      // no web-app usages skips this call.
      if (!moduleResult.getUpdatedWebApps().isEmpty()) {
        getManager(WebServerManager.class).updateRelatedWebApps(moduleNames, Collections.emptyList(), Collections.emptyList());
      }
    }

    return moduleResult;
  }

  @Override
  public boolean isActive(final String moduleName) throws IllegalArgumentException {
    return getManager(ModuleManager.class).isModuleActive(moduleName);
  }

  @Override
  public boolean isTrusted(final String moduleName) {
    return getManager(ModuleManager.class).isModuleTrusted(moduleName);
  }

  @Override
  public boolean setTrusted(String moduleName, boolean trusted) {
    _authorizationEnforcer.requireServerAdministrator();
    if (trusted) {
      Logging.logWarning("module '" + moduleName + "' marked as trusted by user '" + _connection.getUser().getLoginName() + "'!", ModuleAdminAgentImpl.class);
    }
    return getManager(ModuleManager.class).setModuleTrusted(moduleName, trusted);
  }

  @Override
  public void uninstall(final String moduleName, final boolean removeUsages) throws ModuleException {
    _authorizationEnforcer.requireServerAdministrator();
    // determine whether module is still in use
    final ModuleManager manager = getManager(ModuleManager.class);
    final ModuleDescriptor descriptor = manager.getModule(moduleName, true);
    if (descriptor == null) {
      throw new IllegalArgumentException("module '" + moduleName + "' not found!");
    }

    final WebAppManager webAppManager = getManager(WebAppManager.class);
    final ProjectAppManager projectAppManager = getManager(ProjectAppManager.class);

    if (removeUsages) {
      // Collected only so the web-server refresh below runs when at least one web app was removed.
      List<WebAppType> webAppTypes = new ArrayList<WebAppType>();
      for (final ComponentDescriptor componentDescriptor : descriptor.getComponents()) {
        if (componentDescriptor instanceof WebAppDescriptor) {
          for (final WebAppDTO webAppDTO : webAppManager.getWebAppUsages(descriptor.getModuleName(), componentDescriptor.getName())) {
            webAppManager.uninstallWebApp(moduleName, componentDescriptor.getName(), webAppDTO.getType());
            webAppTypes.add(webAppDTO.getType());
          }
        } else if (componentDescriptor instanceof ProjectAppDescriptor) {
          for (final Project project : getProjectAppUsages(moduleName, componentDescriptor.getName())) {
            projectAppManager.uninstallProjectApp(moduleName, componentDescriptor.getName(), project.getId());
          }
        }
      }

      if (!webAppTypes.isEmpty()) {
        getManager(WebServerManager.class).updateRelatedWebApps(Collections.singletonList(descriptor.getModuleName()),
            Collections.emptyList(), Collections.emptyList());
      }
    } else {

      // Check-only branch: nothing is removed here, and the module is uninstalled only if no
      // component has any usage.
      for (final ComponentDescriptor componentDescriptor : descriptor.getComponents()) {
        if (componentDescriptor instanceof WebAppDescriptor) {
          final List<WebAppDTO> webAppUsages = webAppManager.getWebAppUsages(descriptor.getModuleName(), componentDescriptor.getName());
          if (!webAppUsages.isEmpty()) {
            // Only the first usage is named in the message; for example, a project usage reads
            // "installed in project 42, scope …" while a global one names the global web-app id.
            final WebAppType webAppType = webAppUsages.iterator().next().getType();

            throw new ModuleException("module '" + descriptor.getModuleName() + "' is still in use, "
                + "web-app component '" + componentDescriptor.getName() + "' is installed in "
                + (webAppType.isGlobal() ? "global web-app '" + webAppType.getId() + '\'' : "project "
                + webAppType.getProjectId() + ", scope " + webAppType.getWebScope()));
          }
        } else if (componentDescriptor instanceof ProjectAppDescriptor) {
          final Collection<Project> projectAppUsages = getProjectAppUsages(moduleName, componentDescriptor.getName());
          if (!projectAppUsages.isEmpty()) {
            final Project project = projectAppUsages.iterator().next();

            throw new ModuleException("module '" + descriptor.getModuleName() + "' is still in use, "
                + "project-app component '" + componentDescriptor.getName() + "' is installed in project " + project.getId());
          }
        }
      }
    }

    // Reached only after the usages were removed or after none were found.
    manager.uninstall(moduleName);
  }

  @Override
  public void installProjectApp(String moduleName, String projectAppName, Project project) throws ModuleException {
    _authorizationEnforcer.requireProjectAdministrator(project);
    try {
      final ProjectAppManager manager = getManager(ProjectAppManager.class);
      if (manager.isProjectAppInstalled(moduleName, projectAppName, project.getId())) {
        manager.updateProjectApp(moduleName, projectAppName, project.getId());
      } else {
        manager.installProjectApp(moduleName, projectAppName, project.getId());
      }
    } catch (IOException e) {
      throw new ModuleException("couldn't install project-app component '" + projectAppName + "'!", e);
    }
  }

  @Override
  public FileSystem<?> getProjectAppConfig(String moduleName, String projectAppName, Project project) {
    final ModuleDescriptor moduleDescriptor = getManager(ModuleManager.class).getModule(moduleName);
    if (moduleDescriptor == null) {
      throw new IllegalArgumentException("module '" + moduleName + "' not found!");
    }

    final ComponentDescriptor compDescriptor = moduleDescriptor.getComponentByName(projectAppName);
    if (compDescriptor == null) {
      throw new IllegalArgumentException("component '" + projectAppName + "' of module '" + moduleName + "' not found!");
    }

    if (!(compDescriptor instanceof ProjectAppDescriptor)) {
      throw new IllegalArgumentException("component '" + projectAppName + "' of module '" + moduleName + "' is of wrong type " + compDescriptor.getClass().getSimpleName());
    }

    final ProjectAppManager projectAppManager = getManager(ProjectAppManager.class);
    if (projectAppManager.getProjectAppDto(moduleName, projectAppName, project.getId()) == null) {
      throw new IllegalArgumentException("project-app component '" + projectAppName + "' of module '" + moduleName + "' not installed in project " + project.getId());
    }

    // The user must be a project member or a server administrator; anyone else gets a
    // SecurityException naming the project and login.
    if (!project.isMember(_connection.getUser()) && !_connection.getUser().isAdmin()) {
      throw new SecurityException("access denied for project id " + project.getId() + ", user " + _connection.getUser().getLoginName());
    }

    // A server administrator who is not a project administrator, or a plain member, gets read-only
    // access; for example, a member without project-admin rights takes the restricted branch
    // below.
    final boolean readOnly = !project.isAdmin(_connection.getUser());

    final FileSystem<?> confDir = projectAppManager.getConfDir(moduleName, projectAppName, project.getId());
    if (!readOnly) {
      return confDir;
    } else if (confDir instanceof FileSystemImpl) {
      ((FileSystemImpl) confDir).setRestrictedAccess(new MyRestrictedFileSystemAccess());
      return confDir;
    } else {
      throw new IllegalStateException("could not init read only project app config file system");
    }
  }

  @Override
  public FileSystem<?> getServiceConfig(String serviceName) {
    _authorizationEnforcer.requireServerAdministrator();

    final ServiceMetaData metaData = getManager(ServiceManager.class).getServiceMetaData(serviceName);
    final String moduleName = metaData.getModule();

    final ModuleDescriptor moduleDescriptor = getManager(ModuleManager.class).getModule(moduleName);
    if (moduleDescriptor == null) {
      throw new IllegalStateException("Service '" + serviceName + "' is part of the module '" + moduleName + "' which could not found!");
    }

    final ComponentDescriptor compDescriptor = moduleDescriptor.getComponentByName(serviceName);
    if (compDescriptor == null) {
      // A module that exists but lacks the named component is reported as an unknown service,
      // while a wrong component type is an IllegalStateException.
      throw new ServiceNotFoundException(serviceName);
    }

    if (!(compDescriptor instanceof ServiceDescriptor)) {
      throw new IllegalStateException("component '" + serviceName + "' of module '" + moduleName + "' is of wrong type " + compDescriptor.getClass().getSimpleName());
    }

    // craft an appropriate environment descriptor
    final EnvironmentDescriptor serviceDescriptor = new EnvironmentDescriptor(moduleName, serviceName, null, -1L, null);

    return getManager(ModuleManager.class).getFileSystem(serviceDescriptor, ModuleManager.DirType.CONF);
  }

  @Override
  public Collection<Project> getProjectAppUsages(final String moduleName, final String projectAppName) {
    final List<ProjectAppDTO> projectAppUsages = getManager(ProjectAppManager.class).getProjectAppUsages(moduleName, projectAppName);
    final List<Project> result = new ArrayList<Project>();
    for (final ProjectAppDTO projectAppUsage : projectAppUsages) {
      try {
        result.add(getProject(projectAppUsage.getProjectId()));
      } catch (SecurityException e) {
        // we can't add it to the result.
      }
    }

    return result;
  }

  @Override
  public void uninstallProjectApp(final String moduleName, final String projectAppName, final Project project) throws ModuleException {
    _authorizationEnforcer.requireProjectAdministrator(project);
    getManager(ProjectAppManager.class).uninstallProjectApp(moduleName, projectAppName, project.getId());
  }

  @Override
  public void registerWebServer(final String moduleName, final String componentName, final String instanceName) {
    _authorizationEnforcer.requireServerAdministrator();

    try {
      getManager(WebServerManager.class).installWebServer(moduleName, componentName, instanceName);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void unregisterWebServer(final String moduleName, final String componentName, final String instanceName) {
    _authorizationEnforcer.requireServerAdministrator();
    getManager(WebServerManager.class).uninstallWebServer(moduleName, componentName, instanceName);
  }

  @Override
  public FileSystem<?> getWebServerConfiguration(final String moduleName, final String componentName, final String instanceName) {
    _authorizationEnforcer.requireServerAdministrator();

    final WebServerManager manager = getManager(WebServerManager.class);
    return manager.getFileSystem(moduleName, componentName, instanceName, ModuleManager.DirType.CONF);
  }

  @Override
  public void installWebApp(String moduleName, String webAppComponent, WebAppId webAppId) throws ModuleException {
    try {
      _authorizationEnforcer.requireAdministratorForWebApp(webAppId);

      WebAppType webAppType = createWebAppType(webAppId);
      if (!webAppType.isConfigurable()) {
        throw new ModuleException("the web-app '" + webAppId + "' is not configurable");
      }

      WebAppManager manager = getManager(WebAppManager.class);
      if (isWebAppInstalled(moduleName, webAppComponent, webAppId)) {
        manager.updateWebApp(moduleName, webAppComponent, webAppType, false);
      } else {
        manager.installWebApp(moduleName, webAppComponent, webAppType, true);
      }

      getManager(WebServerManager.class).updateRelatedWebApps(Collections.singletonList(moduleName),
          Collections.emptyList(), Collections.emptyList());
    } catch (IOException e) {
      throw new ModuleException("couldn't install web-app component '" + webAppComponent + "' of module '" + moduleName + "' to web-app " + webAppId, e);
    }
  }

  @Override
  public InputStream downloadWebApp(WebAppId webAppId) {
    _authorizationEnforcer.requireAdministratorForWebApp(webAppId);

    FixedLengthInputStream warFile;

    final WebServerManager manager = getManager(WebServerManager.class);
    try {
      warFile = manager.createWar(createWebAppType(webAppId));
    } catch (WebApplicationXmlMerge.IllegalWebXmlDataException e) {
      throw new ModuleException("couldn't merge web.xml files!", e);
    } catch (ResourceConflictException e) {
      throw new ModuleException("couldn't create .war due to resource conflicts!", e);
    }

    if (warFile == null) {
      throw new ModuleException("couldn't create .war file due to an unknown reason!");
    }
    return warFile;
  }

  /**
   * Matches the id against the component's current usages. A project id matches a non-global usage
   * with the same project id and web scope. A global id matches a global usage whose id is equal.
   * Any other WebAppId type yields false.
   */
  private boolean isWebAppInstalled(String moduleName, String webAppComponent, WebAppId webAppId) {
    if (webAppId instanceof ProjectWebAppId) {
      for (WebAppDTO webAppDTO : getManager(WebAppManager.class).getWebAppUsages(moduleName, webAppComponent)) {
        WebAppType webAppType = webAppDTO.getType();
        if (!webAppType.isGlobal()) {
          if (((ProjectWebAppId) webAppId).getProject().getId() == webAppType.getProjectId()
              && ((ProjectWebAppId) webAppId).getWebScope() == webAppType.getWebScope()) {
            return true;
          }
        }
      }
    } else if (webAppId instanceof GlobalWebAppId) {
      for (WebAppDTO webAppDTO : getManager(WebAppManager.class).getWebAppUsages(moduleName, webAppComponent)) {
        WebAppType webAppType = webAppDTO.getType();
        if (webAppType.isGlobal()) {
          if (((GlobalWebAppId) webAppId).getGlobalId().equals(webAppType.getId())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public void uninstallWebApp(final String moduleName, final String webAppComponent, final WebAppId webAppId) throws ModuleException {
    _authorizationEnforcer.requireAdministratorForWebApp(webAppId);

    getManager(WebAppManager.class).uninstallWebApp(moduleName, webAppComponent, createWebAppType(webAppId));
    getManager(WebServerManager.class).updateRelatedWebApps(Collections.singletonList(moduleName),
        Collections.emptyList(), Collections.emptyList());
  }

  @Override
  public GlobalWebAppId createGlobalWebApp(final String globalWebAppId, final String contextName, final String name) {
    _authorizationEnforcer.requireServerAdministrator();

    final WebAppType webAppType = getManager(WebAppManager.class).addGlobalWebApp(globalWebAppId, name, contextName);
    return WebAppId.Factory.create(webAppType.getId());
  }

  @Override
  public Collection<GlobalWebAppId> getGlobalWebApps() {
    return this.getGlobalWebApps(false);
  }

  @Override
  public Collection<GlobalWebAppId> getGlobalWebApps(final boolean includeSystem) {
    final Collection<WebAppType> globalWebApps = getManager(WebAppManager.class).getGlobalWebApps(includeSystem);
    final Collection<GlobalWebAppId> result = new ArrayList<GlobalWebAppId>(globalWebApps.size());
    for (final WebAppType globalWebApp : globalWebApps) {
      result.add(WebAppId.Factory.create(globalWebApp.getId()));
    }
    return result;
  }

  @Override
  public void removeGlobalWebApp(final GlobalWebAppId globalWebAppId) {
    _authorizationEnforcer.requireServerAdministrator();
    getManager(WebAppManager.class).removeGlobalWebApp(globalWebAppId.getGlobalId());
  }

  @Override
  public String getInstalledVersion(String moduleName) {
    final ModuleManager manager = getManager(ModuleManager.class);
    final ModuleDescriptor moduleDescriptor = manager.getModule(moduleName, true);
    if (moduleDescriptor == null) {
      throw new IllegalArgumentException("Module '" + moduleName + "' not found!");
    }

    final EnvironmentDescriptor environmentDescriptor = EnvironmentDescriptor.create(moduleDescriptor);
    final String version = manager.getInstalledVersion(environmentDescriptor);
    if (version == null) {
      throw new IllegalArgumentException("Module '" + moduleName + "' not found!");
    }
    return version;
  }

  @Override
  public Collection<ModuleDescriptor> getModules() {
    final ModuleManager manager = getManager(ModuleManager.class);
    final Set<String> moduleNames = manager.getModuleNames();
    final Collection<ModuleDescriptor> descriptors = new ArrayList<ModuleDescriptor>(moduleNames.size());

    for (String moduleName : moduleNames) {
      final ModuleDescriptor descriptor = manager.getModule(moduleName, true);
      if (descriptor != null) {
        descriptors.add(descriptor);
      }
    }

    return descriptors;
  }

  @Override
  public boolean deployWebApp(final WebAppId webAppId) {
    _authorizationEnforcer.requireAdministratorForWebApp(webAppId);
    return getManager(WebServerManager.class).deployWebApps(Collections.singletonList(createWebAppType(webAppId)));
  }

  @Override
  public FileSystem<?> getWebAppConfig(String moduleName, String webAppComponent, WebAppId webAppId) {
    _authorizationEnforcer.requireAdministratorForWebApp(webAppId);

    final ModuleDescriptor moduleDescriptor = getManager(ModuleManager.class).getModule(moduleName);
    if (moduleDescriptor == null) {
      throw new IllegalArgumentException("module '" + moduleName + "' not found!");
    }

    final ComponentDescriptor compDescriptor = moduleDescriptor.getComponentByName(webAppComponent);
    if (compDescriptor == null) {
      throw new IllegalArgumentException("component '" + webAppComponent + "' of module '" + moduleName + "' not found!");
    }

    if (!(compDescriptor instanceof WebAppDescriptor)) {
      throw new IllegalArgumentException("component '" + webAppComponent + "' of module '" + moduleName + "' is of wrong type " + compDescriptor.getClass().getSimpleName());
    }

    return getManager(WebAppManager.class).getConfDir(moduleName, webAppComponent, createWebAppType(webAppId));
  }

  @Override
  public boolean undeployWebApp(final WebAppId webAppId) {
    _authorizationEnforcer.requireAdministratorForWebApp(webAppId);
    return getManager(WebServerManager.class).undeployWebApps(Collections.singletonList(createWebAppType(webAppId)));
  }

  @Override
  public Collection<WebAppId> getWebAppUsages(final String moduleName, final String webAppComponent) {
    final WebAppManager manager = getManager(WebAppManager.class);
    final List<WebAppDTO> webAppUsages = manager.getWebAppUsages(moduleName, webAppComponent);

    Collection<WebAppId> result = new ArrayList<>(webAppUsages.size());
    for (final WebAppDTO webAppUsage : webAppUsages) {
      final WebAppType webAppType = webAppUsage.getType();
      if (webAppType.isGlobal()) {
        result.add(WebAppId.Factory.create(webAppType.getId()));
      } else {
        result.add(WebAppId.Factory.create(getProject(webAppType.getProjectId()), webAppType.getWebScope()));
      }
    }

    return result;
  }

  @Override
  public void startService(String serviceName) {
    _authorizationEnforcer.requireServerAdministrator();
    final ServiceManager serviceManager = getManager(ServiceManager.class);
    if (!serviceManager.isServiceRunning(serviceName)) {
      serviceManager.startService(serviceName);
    }
  }

  @Override
  public boolean isAutostart(String serviceName) {
    return getManager(ServiceManager.class).isAutostartEnabled(serviceName);
  }

  @Override
  public boolean isRunning(String serviceName) {
    return getManager(ServiceManager.class).isServiceRunning(serviceName);
  }

  @Override
  public boolean setAutostart(String serviceName, boolean autostart) {
    _authorizationEnforcer.requireServerAdministrator();
    return getManager(ServiceManager.class).setAutostartMode(serviceName, autostart);
  }

  @Override
  public void stopService(String serviceName) {
    _authorizationEnforcer.requireServerAdministrator();
    final ServiceManager serviceManager = getManager(ServiceManager.class);
    if (!serviceManager.getServices().contains(serviceName)) {
      throw new ServiceNotFoundException(serviceName);
    }
    if (serviceManager.isServiceRunning(serviceName)) {
      serviceManager.stopService(serviceName);
    }
  }

  /**
   * Translates a project id into a WebAppType of project id plus web scope, and a global id
   * through WebAppType.fromId; any other WebAppId implementation is rejected.
   */
  private WebAppType createWebAppType(final WebAppId webAppId) {
    final WebAppType webAppType;
    if (webAppId instanceof ProjectWebAppId) {
      webAppType = new WebAppType(((ProjectWebAppId) webAppId).getProject().getId(), ((ProjectWebAppId) webAppId).getWebScope());
    } else if (webAppId instanceof GlobalWebAppId) {
      webAppType = WebAppType.fromId(((GlobalWebAppId) webAppId).getGlobalId());
    } else {
      throw new IllegalArgumentException("Unknown web-app id type: " + webAppId);
    }
    return webAppType;
  }

  /**
   * Looks the project up through the user's AdminService project storage. When that yields null, a
   * second lookup through ProjectManager decides the error: no project at all gives
   * IllegalArgumentException, while an existing project gives SecurityException with the user's
   * login.
   */
  private Project getProject(long projectId) {
    final Project project = _connection.getService(AdminService.class).getProjectStorage().getProject(projectId);
    if (project == null) {
      // distinguish between project not found and access denied
      if (getManager(ProjectManager.class).getProject(projectId) == null) {
        throw new IllegalArgumentException("project id " + projectId + " not found!");
      } else {
        throw new SecurityException("access denied for project id " + projectId + ", user " + _connection.getUser().getLoginName());
      }
    } else {
      return project;
    }
  }

  /**
   * Single access point for the connection's managers; each call fetches the manager afresh
   * instead of caching it.
   */
  private <T> T getManager(final Class<T> interfaces) {
    return _connection.getManager(interfaces);
  }

  /**
   * Finds the module that provides the plugin class; a plugin with no owning module is always
   * allowed, otherwise the module-based check below decides.
   */
  public <T extends Plugin> boolean isAllowed(User user, Project project, T plugin) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
    String moduleName = Plugins.getModuleName(_connection, plugin.getClass());
    if (moduleName == null) return true;
    return isAllowed(user, project, moduleName);
  }

  @SuppressWarnings("unchecked")
  public boolean isAllowed(User user, Project project, String moduleName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    ModuleDescriptor module = getManager(ModuleManager.class).getModule(moduleName);
    if (module == null) return true;
    for (ComponentDescriptor descriptor : module.getComponents()) {
      String configurationClass = descriptor.getConfigurationClass();
      if (configurationClass != null) {
        ClassLoader loader = getManager(ModuleManager.class).getClassLoader(moduleName);
        GenericClassFactory factory = FactoryRegistry.getFactory(GenericClassFactory.class);
        // The class is loaded with the module's own class loader, so configuration classes
        // packaged in the module can be found; the cast is unchecked.
        Class<? extends Configuration<ProjectEnvironment>> configClass = (Class<? extends Configuration<ProjectEnvironment>>) factory.loadClass(configurationClass, loader);
        if (ProjectAppGroupConfig.class.isAssignableFrom(configClass)) {
          // Needs an accessible no-argument constructor; failures surface as the
          // InstantiationException or IllegalAccessException this method declares.
          Configuration<ProjectEnvironment> configuration = configClass.newInstance();
          EnvironmentDescriptor envDescriptor = new EnvironmentDescriptor(moduleName, descriptor.getName(), null, project.getId(), null);
          ProjectEnvImpl env = new ProjectEnvImpl(_connection, envDescriptor, getManager(ModuleManager.class).getInstalledVersion(envDescriptor));
          configuration.init(moduleName, descriptor.getName(), env);
          configuration.load();
          Set<Long> groupIds = ((ProjectAppGroupConfig) configuration).getGroups();
          // No configured groups means no user passes, not that everyone does.
          if (groupIds == null) return false;
          List<Group> groups = project.getGroups(user);
          for (Group group : groups) {
            if (groupIds.contains(group.getId())) return true;
          }
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Mutable result of install: the project and web-app lists start empty, are filled while usages
   * are updated, and the getters return these live lists.
   */
  private static class ModuleResultImpl implements ModuleResult {

    private final ModuleDescriptor _descriptor;
    private final String _logMessage;
    private final Collection<Project> _projects;
    private final Collection<WebAppId> _webAppIds;


    ModuleResultImpl(ModuleDescriptor descriptor, String logMessage) {
      _descriptor = descriptor;
      _logMessage = logMessage;
      _projects = new ArrayList<Project>();
      _webAppIds = new ArrayList<WebAppId>();
    }

    @Override
    public ModuleDescriptor getDescriptor() {
      return _descriptor;
    }

    public void addProjectUsage(final Project project) {
      _projects.add(project);
    }


    private void addWebUsage(WebAppId webAppId) {
      _webAppIds.add(webAppId);
    }

    @Override
    public Collection<WebAppId> getUpdatedWebApps() {
      return _webAppIds;
    }

    @Override
    public Collection<Project> getUpdatedProjectApps() {
      return _projects;
    }

    @Override
    public String getLogMessages() {
      return _logMessage;
    }
  }

  /**
   * Access policy for read-only config directories: SEE and READ are permitted, and every other
   * operation is denied.
   */
  private static class MyRestrictedFileSystemAccess implements RestrictedFileSystemAccess {
    @Override
    public boolean isAllowed(Operation operation, FileHandle handle) {
      // The switch has no default, so each operation not listed falls through to the false below.
      switch (operation) {
        case SEE:
        case READ:
          return true;
      }
      return false;
    }
  }
}
