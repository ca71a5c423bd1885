/*
 * Keeps the server's module services in one concurrent registry and drives their life cycle.
 * startManager must run first: it loads the autostart names, listens for module events, registers
 * a JMX bean, builds the service locator, and then registers every service found in the modules,
 * either at once or as a deferred setup task. Each wrapper is stored under its service name and
 * also under the class names of its service interface, proxy class and proxy interfaces, so one
 * wrapper can appear under several keys. Module install, deactivation and update events copy
 * resources and stop or re-register that module's wrappers. _startingServices detects start
 * cycles.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.ServiceManager;
import de.galbevo.firstspirit.manager.ServiceMetaData;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.Service;
import de.galbevo.firstspirit.module.ServiceProxy;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ModuleEvent;
import de.galbevo.firstspirit.server.event.ModuleEventFilter;
import de.galbevo.firstspirit.server.io.ServerServiceLocator;
import de.galbevo.firstspirit.server.setup.SetupManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.ObjectName;

/**
 * A simple implementation of a {@code ServiceManager}.
 *
 */
public class ServiceManagerImpl extends AbstractManager implements ServiceManager
{
  private final static Class<?> LOGGER = ServiceManagerImpl.class;
  private final static String JMX_NAME = "de.galbevo.firstspirit.manager:type=ServiceManager";
  private static final String AUTOSTART_PROPERTY_NAME = "services";
  private static final String AUTOSTART_ALL_SERVICES_PROPERTY_VALUE = "*";
  /**
   * These names are added to the autostart set on every load, so they are also written back each
   * time the property is saved.
   */
  private static final String[] DEFAULT_AUTOSTART_SERVICES = {
      "PermissionService",
      "TrackingService"
  };

  /**
   * Keys are service names and class names in one namespace, so a class name equal to a service
   * name collides as a duplicate. Several keys may map to the same wrapper, so loops over values()
   * see one wrapper more than once.
   */
  private final Map<String, ServiceWrapper<?>> _name2service = new ConcurrentHashMap<>();
  /**
   * Names whose services are started on first lookup or at registration; mirrored into the server
   * property "services" by saveAutostartInfo.
   */
  private final Set<String> _autostartServices = ConcurrentHashMap.newKeySet();
  /**
   * Wrappers whose autostart is in progress on the current call chain; finding a wrapper here
   * again means a start cycle.
   */
  private final Set<ServiceWrapper<?>> _startingServices = ConcurrentHashMap.newKeySet();

  /**
   * MODULE_DEACTIVATING is treated as uninstall; other operations are ignored.
   */
  private final EventListener<ModuleEvent> _eventListener = event -> {
    switch (event.getOperation()) {
      case MODULE_INSTALLED:
        fireModuleInstalled(event.getModuleName());
        break;
      case MODULE_DEACTIVATING:
        fireModuleUninstalled(event.getModuleName());
        break;
      case MODULE_UPDATED:
        fireModuleUpdated(event.getModuleName(), event.getUpdatedFromVersion());
        break;
      default:
        break;
    }
  };
  /**
   * Set from the property only when the CORE_11616 feature is on; otherwise it stays false.
   */
  private boolean _autostartAllServices;
  /**
   * Null before startManager and after stopManager; getServiceLocator fails in both states.
   */
  private ServerServiceLocator _serviceLocator;


  /**
   * Returns a list of the default autostart services.
   *
   * @return A list of the default autostart services.
   */
  public static List<String> getDefaultAutostartServices() {
    return Arrays.asList(DEFAULT_AUTOSTART_SERVICES);
  }


  @Override
  public String getName() {
    return "ServiceManager";
  }

  @Override
  public Class<?> getManagerInterface() {
    return ServiceManager.class;
  }

  @Override
  public void startManager() {
    // Autostart names must be loaded before registerAllServices, which consults them.
    this.loadAutostartInfo();
    this.getManager(EventManager.class).addEventListener(new ModuleEventFilter(), this._eventListener);
    this.registerMBean();
    // The locator is built before any service is registered, because the module event handlers
    // clear its cache once they have run.
    this._serviceLocator = new ServerServiceLocator(this.getHost(), this.getManager(ServerModuleManager.class).getServerConnection());
    super.startManager();
    // When the feature is on and the server is in the mode that ServerManager reports,
    // registration waits for the setup manager's downstream task instead of running now.
    if(TsFeatures.CORE_13179.isEnabled() && this.getManager(ServerManager.class).isRisoMode()) {
      this.getManager(SetupManager.class).addDownstreamTask(this::registerAllServices);
    } else {
      this.registerAllServices();
    }
  }

  @Override
  public void stopManager() {
    // Stop order: base manager, JMX bean, services, event listener, then the shared state is
    // dropped so a later startManager begins empty.
    super.stopManager();

    this.unregisterMBean();
    this.stopAllServices();
    this.getHost().getManager(EventManager.class).removeEventListener(this._eventListener);

    this._autostartServices.clear();
    this._name2service.clear();
    this._serviceLocator = null;
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return ServiceManagerProxy.class;
  }

  @Override
  public Set<String> getServices() {
    // A set, so a wrapper reached under several class-name keys yields its service name only once.
    final Set<String> result = new HashSet<>();
    for (ServiceWrapper<?> serviceWrapper : this._name2service.values())
      result.add(serviceWrapper.getName());
    return result;
  }

  @Override
  public void startService(final String serviceName) {
    // getService may already autostart the wrapper, in which case the check below returns early.
    ServiceWrapper<?> serviceWrapper = this.getService(serviceName);
    if (serviceWrapper.isStarted())
      return;
    try {
      // The module's current class loader is compared with the loaded instance to notice that the
      // module's classes were replaced since the wrapper was made.
      MutableClassLoader newClassLoader = this.getModuleClassLoader(serviceWrapper.getDescriptor().getModuleName());
      Class<?> clazz = newClassLoader.loadClass(serviceWrapper.getDescriptor().getComponentClass());
      if (clazz != serviceWrapper.getService().getClass()) {
        // Removes every key, service name and class names alike, that refers to the stale wrapper,
        // so the re-registration below does not hit duplicate keys.
        for (Iterator<ServiceWrapper<?>> it = this._name2service.values().iterator(); it.hasNext(); ) {
          final ServiceWrapper<?> wrapper = it.next();
          if (wrapper == serviceWrapper) {
            it.remove();
          }
        }
        Logging.logDebug("startService: Registering service wrapper for '" + serviceWrapper.getDescriptor() + ", classloader is '" + newClassLoader + '\'', LOGGER);
        try {
          // The new wrapper is built from the same descriptor with the current class loader and
          // registered again under all its keys.
          serviceWrapper = this.registerServiceWrapper(serviceWrapper.getDescriptor());
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
      }
    } catch (final ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    // Start failures are logged inside this overload and do not reach the caller.
    this.startService(serviceWrapper);
  }

  @Override
  public boolean stopService(final String name) {
    final ServiceWrapper<?> serviceWrapper = this.getService(name);

    return this.stopService(serviceWrapper, false);
  }

  @Override
  public boolean isServiceRunning(final String serviceName) {
    final ServiceWrapper<?> serviceWrapper = this._name2service.get(serviceName);
    if (serviceWrapper != null) {

      // check if we really need to start this service right now:
      this.autoStartService(serviceWrapper);

      // The answer reflects the state after a possible autostart, so asking can start an autostart
      // service.
      return serviceWrapper.isStarted();
    }
    return false;
  }

  @Override
  public boolean isAutostartEnabled(final String serviceName) {
    return this._autostartServices.contains(serviceName);
  }

  @Override
  public boolean isAutostartAllEnabled()
  {
    return _autostartAllServices;
  }

  @Override
  public boolean setAutostartMode(final String serviceName, final boolean on) {
    try {
      if (on) {
        // add returns false when the name was already present, so the result is the previous
        // state: true if autostart was on before.
        return !this._autostartServices.add(serviceName);
      } else {
        // Also returns the previous state: true only if the name was enabled before.
        return this._autostartServices.remove(serviceName);
      }
    } finally {
      // Runs whether or not the set changed, writing the whole set back to the server property.
      this.saveAutostartInfo();
    }
  }

  @Override
  public ServiceMetaData getServiceMetaData(final String serviceName) throws ServiceNotFoundException
  {
    final ServiceWrapper<?> wrapper = this.getService(serviceName);
    final ServiceDescriptor descriptor = wrapper.getDescriptor();
    // Either class may be null; the metadata then carries null for that name.
    final Class<?> intfClass = wrapper.getService().getServiceInterface();
    final Class<?> proxyClass = wrapper.getService().getProxyClass();

    return new ServiceMetaDataImpl(
        descriptor.getName(),
        descriptor.getDescription(),
        descriptor.getModuleName(),
        intfClass != null ? intfClass.getName() : null,
        proxyClass != null ? proxyClass.getName() : null
    );
  }


  @Override
  public ServerServiceLocator getServiceLocator()
  {
    if (this._serviceLocator == null)
      throw new IllegalStateException("ServiceLocator not initialized!");
    return _serviceLocator;
  }


  private MutableClassLoader getModuleClassLoader(final String moduleName) {
    // Fails with a NullPointerException naming the module when it has no class loader.
    return Objects.requireNonNull(this.getModuleManager().getClassLoader(moduleName), "Module '" + moduleName + "' class loader not found!");
  }


  private ServiceWrapper<?> getService(final String serviceName) {
    ServiceWrapper<?> serviceWrapper = this._name2service.get(serviceName);
    if (serviceWrapper == null) {
      throw new ServiceNotFoundException(serviceName);
    }
    // Every lookup through here can start an autostart or hidden service as a side effect.
    this.autoStartService(serviceWrapper);
    return serviceWrapper;
  }


  private void startService(final ServiceWrapper<?> serviceWrapper) {
    Logging.logInfo("starting service '" + serviceWrapper.getDescriptor().getName() + "' (module=" + serviceWrapper.getDescriptor().getModuleName() + ") - ", LOGGER);
    // The wrapper is added to the host as a manager before start so that the service can be found
    // while it starts.
    serviceWrapper.init(this.getHost());
    // add the service as a manager instance to the host
    getHost().addManager(serviceWrapper);
    // Any Throwable from start is logged and swallowed; the finally block then removes the
    // half-started manager from the host again.
    boolean success = false;
    try {
      serviceWrapper.start();
      success = true;
    } catch (final Throwable e) {
      Logging.logError("starting service '" + serviceWrapper.getDescriptor().getName() + "' (module=" + serviceWrapper.getDescriptor().getModuleName() + "): " + e.getMessage(), e, LOGGER);
    } finally {
      if (!success)
        // not successful, remove from host
        getHost().removeManager(serviceWrapper.getName());
    }
  }


  private boolean stopService(final ServiceWrapper<?> serviceWrapper, final boolean uninstall) {
    // Only started wrappers are touched; false tells restartServices that there is nothing to
    // restart later.
    if (serviceWrapper.isStarted()) {
      // The manager is removed from the host before stop or uninstall runs, so the service is no
      // longer reachable while it shuts down.
      final String name = serviceWrapper.getName();
      Logging.logInfo("stopping service '" + name + "'...", LOGGER);

      // remove it (service manager)
      getHost().removeManager(name);
      try {
        if (uninstall)
          serviceWrapper.uninstall();
        else
          serviceWrapper.stop();
      } catch (final RuntimeException e) {
        Logging.logError("error occurred when stopping service '" + name + '\'', e, LOGGER);
      }
      // True even when stop or uninstall threw a RuntimeException, because that exception is only
      // logged.
      return true;
    }
    return false;
  }


  private ServerModuleManager getModuleManager() {
    return this.getHost().getManager(ServerModuleManager.class);
  }


  private void fireModuleInstalled(final String moduleName) {
    // copy resources for all services
    this.copyResources(moduleName);

    // bring up all services of this module
    this.restartServices(moduleName, true, null);
    getServiceLocator().clearCache();
  }


  private void fireModuleUninstalled(final String moduleName) {
    // stop all services of this module
    for (Iterator<ServiceWrapper<?>> it = this._name2service.values().iterator(); it.hasNext(); ) {
      final ServiceWrapper<?> wrapper = it.next();
      // Matching by module catches the wrapper under each of its keys, so all its entries leave
      // the map and stopService is invoked once per key.
      if (moduleName.equals(wrapper.getDescriptor().getModuleName())) {
        it.remove();
        this.stopService(wrapper, true);
      }
    }
    getServiceLocator().clearCache();
  }


  private void fireModuleUpdated(final String moduleName, final String oldVersion) {
    // copy resources for all services
    this.copyResources(moduleName);

    // restart services in new version
    this.restartServices(moduleName, false, oldVersion);
    getServiceLocator().clearCache();
  }


  /**
   * Copies all resources of this module to the right directories.
   *
   * @param moduleName
   */
  private void copyResources(final String moduleName) {
    final ServerModuleManager moduleManager = this.getModuleManager();
    final ModuleDescriptor module = moduleManager.getModule(moduleName);
    if (module != null) {
      // The module zip is opened once for all components and closed when the loop ends or fails.
      try (ZipFile zip = moduleManager.getModuleZip(moduleName)) {
        for (final ComponentDescriptor component : module.getComponents()) {
          // we only support service resources currently
          if (component instanceof ServiceDescriptor) {
            // Each service component gets its own CONF file system, derived from an environment
            // built from its descriptor.
            final FileSystem<?> targetFileSystem = moduleManager.getFileSystem(EnvironmentDescriptor.create((ServiceDescriptor) component), ModuleManager.DirType.CONF);
            try {
              // Copying only happens for file-backed file systems; for any other kind the
              // resources of that component are skipped.
              if (targetFileSystem instanceof FileFileSystem) {
                final File targetDir = ((FileFileSystem) targetFileSystem).obtain("/").getFile();
                for (final AbstractDescriptor.ResourceDescriptor res : component.getResources()) {
                  final ZipEntry zipEntry = zip.getEntry(res.getResource());
                  // A missing entry throws out of all loops to the outer catch, so copying stops
                  // for the remaining resources and components of the module and is only logged.
                  if (zipEntry == null) {
                    throw new IOException("zip file entry " + res.getResource() + " does not exist!");
                  }
                  // only copy metadata not the jar itself
                  if (!res.getResource().endsWith(".jar")) {
                    // A directory entry is unpacked with its contents; a file entry goes to the
                    // same relative path below the target directory.
                    if (zipEntry.isDirectory()) {
                      FileUtilities.unzipDirectory(zip, zipEntry, targetDir);
                    } else {
                      FileUtilities.unzipFile(zip, zipEntry, new File(targetDir, zipEntry.getName()));
                    }
                  }
                }
              }
            } finally {
              // Closed in finally so each component's file system is released even when copying
              // throws.
              IoUtil.safeClose(targetFileSystem);
            }
          }
        }
      } catch (final IOException e) {
        // IO failures are logged only; the caller continues with restartServices regardless.
        Logging.logError("io error occurred!", e, LOGGER);
      }
    }
  }


  /**
   * Restarts all services (if they were running).
   *
   * @param moduleName
   * @param install {@code true} if this method is called for module installation, {@code false} for module update.
   * @param oldVersion The old version of the module if upgrading or {@code null}.
   */
  private void restartServices(final String moduleName, final boolean install, final String oldVersion) {
    // Names, not wrappers, are remembered because the old wrappers are discarded and new ones are
    // created from the descriptors.
    final Set<String> servicesToRestart = new HashSet<>();

    // stop all services of this module
    for (Iterator<ServiceWrapper<?>> it = this._name2service.values().iterator(); it.hasNext(); ) {
      final ServiceWrapper<?> wrapper = it.next();
      if (moduleName.equals(wrapper.getDescriptor().getModuleName())) {
        // With several keys per wrapper, the first key stops it and records the name; later keys
        // of the same wrapper are no longer started and add nothing.
        if (this.stopService(wrapper, false)) {
          servicesToRestart.add(wrapper.getName());
        }
        // Every entry of the module is removed, running or not, so re-registration does not fail
        // on duplicate names.
        it.remove();
      }
    }

    final ModuleDescriptor module = this.getModuleManager().getModule(moduleName);
    if (module != null) {
      for (final ComponentDescriptor descriptor : module.getComponents()) {
        if (descriptor instanceof ServiceDescriptor) {
          try {
            // Registration with autoStart true starts autostart and hidden services; on failure
            // registerService returns null after logging.
            final ServiceWrapper<?> wrapper = this.registerService((ServiceDescriptor) descriptor, oldVersion, install, true);
            // restart services that have been running
            if (wrapper != null && !wrapper.isStarted() && servicesToRestart.contains(wrapper.getName())) {
              // Only services that were running before the event and were not already brought up
              // by autostart are started here. Example: a running service that is not in the
              // autostart set is started here; one in the set was already started during
              // registration.
              this.startService(wrapper);
            }
          } catch (final Error | RuntimeException e) {
            Logging.logError("cannot start service '" + descriptor.getModuleName() + "'.'" + descriptor.getName() + '\'', e, LOGGER);
          }
        }
      }
    } else {
      Logging.logWarning("couldn't restart services of module '" + moduleName + "', module not found!", LOGGER);
    }
  }


  private ServiceWrapper<?> registerService(final ServiceDescriptor descriptor, final String oldVersion, boolean callInstalledHook, final boolean autoStart) {
    final String serviceName = descriptor.getName();
    Logging.logInfo("registering service '" + serviceName + "' (module=" + descriptor.getModuleName() + ") ...", LOGGER);

    try {
      // Early duplicate check by name; registerServiceWrapper repeats it atomically with
      // putIfAbsent.
      if (this._name2service.containsKey(serviceName))
        throw new IllegalStateException("duplicate service name '" + serviceName + '\'');

      Logging.logDebug("registerService: Registering service wrapper for '" + descriptor + '\'', LOGGER);

      ServiceWrapper<?> serviceWrapper = this.registerServiceWrapper(descriptor);
      // An update calls the updated hook with the old version and takes priority over the
      // installed hook; both need init with the host first.
      if (oldVersion != null) {
        serviceWrapper.init(this.getHost());
        serviceWrapper.getService().updated(oldVersion);
      } else if (callInstalledHook) {
        serviceWrapper.init(this.getHost());
        serviceWrapper.getService().installed();
      }

      // Start failures inside autoStartService are logged by startService; a cycle error is caught
      // below and logged as an install failure.
      if (autoStart) {
        this.autoStartService(serviceWrapper);
      }

      return serviceWrapper;
    } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
      logFailure(descriptor, e);
    }

    // Null signals failure to callers; restartServices checks for it, and autoStartService ignores
    // null entries.
    return null;
  }

  private void autoStartService(ServiceWrapper<?> serviceWrapper) {
    // Started when the wrapper is not running and its name is in the autostart set or its
    // descriptor is hidden.
    if (serviceWrapper != null && !serviceWrapper.isStarted() &&
        (this._autostartServices.contains(serviceWrapper.getDescriptor().getName()) || serviceWrapper.getDescriptor().isHidden())) {
      // Example: A starts and looks up B, B starts and looks up A; A is still in the set, so this
      // throws out of B's start, and startService logs it for B.
      if (this._startingServices.contains(serviceWrapper)) {
        // we have a special case here where a service tries to start another service which again wants to start this service:
        String starting = this._startingServices.stream()
            .map(service -> service.getDescriptor().getName())
            .collect(Collectors.joining(", "));
        throw new IllegalStateException("Circular service dependency detected: " + starting);
      }

      // Removed in finally so a failed start does not leave the wrapper marked as starting.
      this._startingServices.add(serviceWrapper);
      try {
        this.startService(serviceWrapper);
      } finally {
        this._startingServices.remove(serviceWrapper);
      }
    }
  }

  private static void logFailure(final ServiceDescriptor descriptor, final Throwable e) {
    final String message = "cannot install service, module=" + descriptor.getModuleName() + ", version=" + descriptor.getVersion() + ", componentClass=" + descriptor.getComponentClass();
    Logging.logError(message, e, LOGGER);
  }


  private ServiceWrapper<?> registerServiceWrapper(final ServiceDescriptor descriptor) throws ReflectiveOperationException {
    // try to instantiate a service.
    final ClassLoader classLoader = this.getModuleClassLoader(descriptor.getModuleName());
    // The wrapper is instantiated from the module's class loader, so its classes belong to the
    // current module version.
    final ServiceWrapper<?> serviceWrapper = ServiceWrapperImpl.create(classLoader, descriptor);
    final String serviceName = descriptor.getName();

    // putIfAbsent makes the name check and insertion atomic on the concurrent map.
    if (this._name2service.putIfAbsent(serviceName, serviceWrapper) != null) {
      throw new IllegalStateException("duplicate service name '" + serviceName + '\'');
    }
    // register the service interface under its class name
    registerForClass(serviceWrapper.getService().getServiceInterface(), serviceWrapper);

    // register the service proxy class under its class name + all interfaces except ServiceProxy.class
    Class<? extends ServiceProxy<?>> proxyClass = serviceWrapper.getService().getProxyClass();
    // Example: a proxy class implementing ServiceProxy and FooApi adds keys for the proxy's name
    // and for FooApi, but not for ServiceProxy.
    if (proxyClass != null) {
      registerForClass(proxyClass, serviceWrapper);
      for (final Class<?> clazz : proxyClass.getInterfaces()) {
        if (clazz != ServiceProxy.class) {
          registerForClass(clazz, serviceWrapper);
        }
      }
    }
    return serviceWrapper;
  }


  private void registerForClass(Class<?> clazz, ServiceWrapper<?> registerThis) {
    if (clazz != null) {
      // A key already mapped to this same wrapper is accepted, so one interface may be reached
      // both as service interface and as proxy interface.
      final ServiceWrapper<?> registeredInstance = this._name2service.putIfAbsent(clazz.getName(), registerThis);
      // On a conflict every entry of the new wrapper, including its service name key, is removed
      // before throwing, so no partial registration stays in the map.
      if (registeredInstance != null && registeredInstance != registerThis) {
        removeServiceWrapper(registerThis);
        throw new IllegalStateException("duplicate class '" + clazz.getName() + "', for " + debugString(registerThis) + ", conflicts with " + debugString(registeredInstance));
      }
    }
  }

  private String debugString(ServiceWrapper<?> serviceWrapper) {
    if (serviceWrapper == null)
      return "<null>";
    final ServiceDescriptor descriptor = serviceWrapper.getDescriptor();
    return '\'' + descriptor.getModuleName() + "'.'" + descriptor.getName() + '\'';
  }

  private void removeServiceWrapper(final ServiceWrapper<?> serviceWrapper) {
    // Matches by identity, so an equal but different wrapper is kept.
    this._name2service.values().removeIf(service -> service == serviceWrapper);
  }


  private void loadAutostartInfo() {
    // retrieve autostart information from host
    String autostartServices = this.getHost().getManager(ServerManager.class).getProperty(AUTOSTART_PROPERTY_NAME);
    // Example: "A, B,,C" splits into "A", " B", "" and "C"; the empty part is skipped and the
    // others are trimmed before they are added.
    for (final String name : autostartServices.split(",")) {
      if (!name.isEmpty()) {
        this._autostartServices.add(name.trim());
      }
    }

    if (TsFeatures.CORE_11616.isEnabled()) {
      // Only a property whose trimmed value is exactly "*" enables autostart of all services.
      _autostartAllServices = !autostartServices.isEmpty() && AUTOSTART_ALL_SERVICES_PROPERTY_VALUE.equals(autostartServices.trim());
    }

    // Defaults are added after parsing, so they stay enabled whatever the property says.
    this._autostartServices.addAll(Arrays.asList(DEFAULT_AUTOSTART_SERVICES));
  }


  private void saveAutostartInfo() {
    // In autostart-all mode the property keeps its "*" value and the set is not written back.
    if (TsFeatures.CORE_11616.isEnabled() && _autostartAllServices) {
      return;
    }

    final String value;
    if (this._autostartServices.isEmpty()) {
      value = "";
    } else {
      // Capacity is only a size guess of 32 characters per name; the order of names follows the
      // set's iteration order.
      final StringBuilder sb = new StringBuilder(this._autostartServices.size() * 32);
      final Iterator<String> nameIt = this._autostartServices.iterator();
      sb.append(nameIt.next());
      while (nameIt.hasNext()) {
        sb.append(',');
        sb.append(nameIt.next());
      }
      value = sb.toString();
    }
    // An empty set stores an empty string rather than removing the property.
    this.getHost().getManager(ServerManager.class).setProperty(AUTOSTART_PROPERTY_NAME, value);
  }


  private void registerAllServices() {
    // Collects all wrappers first so that each service is registered before any autostart happens
    // in the second loop, letting a starting service find services of other modules.
    final List<ServiceWrapper<?>> services = new ArrayList<>();
    // start services
    for (final ComponentDescriptor descriptor : this.getModuleManager().getComponents(Service.class)) {
      if (descriptor instanceof ServiceDescriptor) {
        try {
          // In autostart-all mode every service is also put into the autostart set; saving is
          // skipped in this mode.
          if (TsFeatures.CORE_11616.isEnabled() && this._autostartAllServices) {
            this.setAutostartMode(descriptor.getName(), true);
          }

          // Only in autostart-all mode is the service started during registration; failed
          // registrations add null to the list.
          services.add(registerService((ServiceDescriptor) descriptor, null, false, this._autostartAllServices));
        } catch (LinkageError | RuntimeException e) {
          Logging.logError("cannot start service '" + descriptor.getModuleName() + "'.'" + descriptor.getName() + '\'', e, LOGGER);
        }
      }
    }
    for (final ServiceWrapper<?> service : services) {
      try {
        // Starts the autostart and hidden services; a failure is logged so that the other services
        // still get their turn.
        this.autoStartService(service);
      } catch (LinkageError | RuntimeException e) {
        Logging.logError("cannot start service '" + service.getDescriptor().getModuleName() + "'.'" + service.getDescriptor().getName() + '\'', e, LOGGER);
      }
    }
  }


  private void stopAllServices() {
    // stop all services
    for (final ServiceWrapper<?> wrapper : this._name2service.values()) {
      // The map is not changed here; stopManager clears it afterwards.
      this.stopService(wrapper, false);
      // Removal from the host also covers wrappers that were never started.
      getHost().removeManager(wrapper.getName());
    }
  }


  private void registerMBean() {
    try {
      // Registration failures are only logged, so the manager still starts without its JMX bean.
      getMBeanServer().registerMBean(new DocumentedMBean(new Manager(), ManagerMBean.class),
          new ObjectName(JMX_NAME));
    } catch (Exception e) {
      Logging.logError("couldn't register mbean: " + e, LOGGER);
    }
  }


  private void unregisterMBean() {
    try {
      getMBeanServer().unregisterMBean(new ObjectName(JMX_NAME));
    } catch (Exception e) {
      Logging.logError("couldn't unregister mbean: " + e, LOGGER);
    }
  }

  /**
   * JMX view that reports and changes services through the enclosing manager, returning texts
   * rather than throwing for common cases.
   */
  public class Manager implements ManagerMBean {
    @Override
    public String[] getServices() {
      // A set folds the entries of a wrapper under its class-name keys into one line, and sorting
      // gives a stable order.
      final Set<String> set = new HashSet<>();
      final ModuleManager moduleManager = getModuleManager();
      for (final ServiceWrapper<?> wrapper : _name2service.values()) {
        final ServiceDescriptor descriptor = wrapper.getDescriptor();
        final boolean isSystemService = moduleManager.isSystemModule(descriptor.getModuleName());
        // service => description [, system service, not] running
        set.add(descriptor.getName() + ", " + descriptor.getDescription() + ", "
            + (isSystemService ? "system service" : descriptor.getModuleName()) + ", " + (wrapper.isStarted() ? "" : "not ") + "running");
      }
      final String[] result = set.toArray(new String[0]);
      Arrays.sort(result);
      return result;
    }

    @Override
    public String stopService(final String name) {
      // isServiceRunning may first autostart the service, which is then stopped right away.
      if (isServiceRunning(name)) {
        ServiceManagerImpl.this.stopService(name);
        return "service stopped";
      }
      return "service not running";
    }

    @Override
    public String startService(final String name) {
      if (!isServiceRunning(name)) {
        ServiceManagerImpl.this.startService(name);
        return "service started";
      }
      return "service already running";
    }

    @Override
    public String restartService(final String name) {
      // The text of stopService is dropped; the result reports the start step only.
      stopService(name);
      return startService(name);
    }

    @Override
    public String setAutostartOn(final String name) {
      return this.setAutostart(name, true);
    }

    @Override
    public String setAutostartOff(final String name) {
      return this.setAutostart(name, false);
    }

    private String setAutostart(final String name, final boolean value) {
      final String mode = value ? "on" : "off";
      // setAutostartMode returns the previous state, so a result different from the requested
      // value means the mode really changed. Example: switching on a disabled name returns false,
      // which differs from true, so it reports switched on.
      if (ServiceManagerImpl.this.setAutostartMode(name, value) != value) {
        return "autostart of service '" + name + "' switched " + mode;
      }
      return "autostart of service '" + name + "' was already switched " + mode;
    }
  }

  @ApiDoc(comment = "Informations about services and service operations", since = "4.0")
  public interface ManagerMBean {
    @ApiDoc(comment = "Service infos", since = "4.0")
    String[] getServices();

    @ApiDoc(comment = "Stop a service", since = "4.0")
    String stopService(final String name);

    @ApiDoc(comment = "Start a service", since = "4.0")
    String startService(final String name);

    @ApiDoc(comment = "Restart a service", since = "4.0")
    String restartService(final String name);

    @ApiDoc(comment = "Switch 'autostart' mode on (autostart: service is started when the server is started)", since = "4.0")
    String setAutostartOn(final String name);

    @ApiDoc(comment = "Switch 'autostart' mode off (autostart: service is started when the server is started)", since = "4.0")
    String setAutostartOff(final String name);

  }
}
