/*
 * Instantiates a module service through a class loader and wraps it in a JDK dynamic proxy whose
 * invocation handler is a ServiceWrapperImpl. The manager lifecycle then drives the service's own
 * lifecycle. create decides which interfaces the proxy exposes and stores the proxy back into the
 * wrapper. invoke routes each proxied call either to the wrapper or to the service by the method's
 * declaring interface. init builds a server connection on a dummy session before calling the
 * service's init. Stopping or uninstalling disconnects it and drops the cached broker, while the
 * directory file systems and the broker are created lazily and then reused.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.ConnectionDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.ProcessAgent;
import de.galbevo.firstspirit.agency.ProcessAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.generate.AutoUpdateUserServiceFactory;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.Service;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CachingOrSessionFactory;
import de.galbevo.firstspirit.server.io.DefaultUserServiceFactory;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;

/**
 * This is a wrapper for any service that will redirect calls made by
 * the generated proxy to the actual service.
 */
public class ServiceWrapperImpl<S> extends AbstractManager implements InvocationHandler, ServiceWrapper<S>
{
  /**
   * Creates a new {@link ServiceWrapperImpl} for the {@code descriptor}, using the {@code classLoader}
   * to instantiate the service.
   *
   * @param classLoader  The classloader to use
   * @param descriptor  The descriptor for the service.
   * @return  A dynamic proxy wrapping an instance of the service implementation, implementing
   * the service's interface if the service implements it.
   * @throws ReflectiveOperationException  when the service cannot be instantiated.
   */
  public static <S> ServiceWrapper<?> create(final ClassLoader classLoader, final ServiceDescriptor descriptor) throws
      ReflectiveOperationException
  {
    // initialize service instance
    final Service<S> service = (Service<S>)classLoader.loadClass(descriptor.getComponentClass()).getDeclaredConstructor().newInstance();

    // determine service interface
    final Class<?> serviceIntfClass = service.getServiceInterface();
    // True when getServiceInterface returns null or the service class does not implement that
    // interface. In that case the proxy exposes only ServiceWrapper and ServerEnvironment, and a
    // proxy class must exist.
    final boolean clientOnlyService; // this means the service-interface is not implemented by service class itself

    if(serviceIntfClass == null)
    {
      clientOnlyService = true;
    }
    else
    {
      if(!serviceIntfClass.isInterface())
      {
        throw new IllegalStateException("service interface '"+serviceIntfClass+"' is not an interface");
      }
      // Checks the service's concrete class. A service that names interface Foo but does not
      // implement Foo gets true here, so Foo is left off the proxy.
      clientOnlyService = !serviceIntfClass.isAssignableFrom(service.getClass());
    }

    // throws an exception when the service has no implementation at all
    if(clientOnlyService && service.getProxyClass() == null)
    {
      // Reached when the service neither implements its interface nor names a proxy class, which
      // leaves clients no way to call it.
      throw new IllegalStateException("service "+descriptor.getComponentClass()
          +" neither implement service-interface nor has a service-proxy class");
    }

    // get classloader of service implementation
    final ClassLoader serviceClassLoader = service.getClass().getClassLoader();

    // determine interfaces that will be implemented by the returned dynamic wrapper proxy
    final Class<?>[] classes = clientOnlyService  // service doesn't implement its service interface?
        ? CollectionUtil.array(ServiceWrapper.class, ServerEnvironment.class) // true: create default dynamic proxy class
        : CollectionUtil.array(ServiceWrapper.class, ServerEnvironment.class, serviceIntfClass); // false: also implement serviceInterface directly

    // prepare the service wrapper
    final ServiceWrapperImpl<S> serviceWrapper = new ServiceWrapperImpl<>(descriptor, service);

    // create proxy instance and add back reference in serviceWrapper
    final Object proxy = Proxy.newProxyInstance(serviceClassLoader, classes, serviceWrapper);
    // The wrapper needs this back reference because _getServerHandler hands the proxy, not the
    // wrapper, to the server handler.
    serviceWrapper.setProxy(proxy);

    return (ServiceWrapper<?>)proxy;
  }

  /**
   * A class used as the logging category, passed to every Logging call in this class.
   */
  private final static Class<?> LOGGER = ServiceWrapperImpl.class;

  private final ServiceDescriptor _descriptor;
  private final Service<S> _service;
  /**
   * This field and the two below stay null until the matching getter first builds them; the
   * instance is cached afterwards.
   */
  private FileSystem<? extends FileHandle> _dataDir;
  private FileSystem<? extends FileHandle> _logDir;
  private FileSystem<? extends FileHandle> _configDir;
  /**
   * Set once by create right after construction and null before that.
   */
  private Object _proxy;
  /**
   * Lets uninstall run stopManager(true) at most once.
   */
  private boolean _uninstalled;
  /**
   * Replaced by init or checkInitConnection when it is missing or disconnected, and set to null by
   * stopManager.
   */
  private ServerConnectionImpl _connection;
  /**
   * Cached by getBroker and cleared on stop, so the next call rebuilds it on the current
   * connection.
   */
  private SpecialistsBroker _broker;

  /**
   * Package-private: create is the entry point, because it also builds the proxy and calls
   * setProxy.
   */
  ServiceWrapperImpl(final ServiceDescriptor descriptor, final Service<S> service)
  {
    _descriptor = descriptor;
    _service = service;
  }

  @Override
  public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
  {
    try
    {
      // Routing uses the method's declaring interface. Object methods such as equals, hashCode and
      // toString have Object as their declaring class, so they fall through to the service
      // instance.
      final Class<?> clazz = method.getDeclaringClass();

      // CMSManager and ServerEnvironment methods are handled by this wrapper directly
      if(clazz == CMSManager.class || clazz == ServerEnvironment.class)
      {
        // Invoked on the wrapper directly, without switching the context class loader, unlike the
        // two branches below.
        return method.invoke(this, args);
      }

      // ServiceWrapper methods are handled by this wrapper with the service's context classloader
      if(clazz == ServiceWrapper.class)
      {
        // Runs on the wrapper itself, but through invokeService so that the service's context
        // class loader is set during the call.
        return invokeService(method, this, args);
      }

      // But the rest of the methods (the service's methods) are delegated to the service itself
      return invokeService(method, _service, args);
    }
    catch(final IllegalAccessException e)
    {
      Logging.logError("ServiceWrapperImpl.invoke() - "+e, e, LOGGER);
      // Wrapped in an unchecked exception because a checked exception not declared by the
      // interface method would reach the proxy's caller as UndeclaredThrowableException.
      throw new RuntimeException(e);
    }
    catch(final InvocationTargetException e)
    {
      // Unwraps the reflection wrapper so the proxy's caller sees the exception the target method
      // threw.
      throw e.getTargetException();
    }
  }

  /**
   * Invoke a method on an object and ensure that the CCL is set during the invocation.
   *
   * @param method    the method to invoke
   * @param service   the object to invoke the method on
   * @param arguments the arguments for the method invocation
   * @return the return value from the method invocation
   */
  private Object invokeService(final Method method, final Object service, final Object[] arguments)
      throws IllegalAccessException, InvocationTargetException
  {
    ClassLoader contextClassLoader = null;
    try
    {
      // The helper returns the thread's previous loader, and the finally block puts it back, even
      // when the invoked method throws.
      contextClassLoader = updateThreadContextLoader(getContextClassLoader());
      return method.invoke(service, arguments);
    }
    finally
    {
      restoreThreadContextLoader(contextClassLoader);
    }
  }


  @Override
  public String getName()
  {
    return _descriptor.getName();
  }

  @Override
  public Class<?> getManagerInterface()
  {
    // Returns null for a service that declares no interface.
    return _service.getServiceInterface();
  }

  @Override
  public void init(final ManagerHost host)
  {
    // Skipped while a live connection exists, so a repeated init on a connected wrapper neither
    // re-initialises the base manager nor calls the service's init again.
    if(_connection == null || !_connection.isConnected())
    {
      super.init(host);
      _connection = new ServerConnectionImpl(getManagerProvider(),
                                             getManagerProvider().getManager(SessionManager.class).getDummySession(null, _descriptor.getName()),
                                             true);
      // With this feature flag the connection uses WEAK caching for user services and for the
      // session cache, and an AutoUpdateUserServiceFactory that wraps the default factory.
      if (TsFeatures.CORE_12297.isEnabled())
      {
        _connection.setCacheType(UserServiceImpl.CacheType.WEAK);
        _connection.setUserServiceFactory(new AutoUpdateUserServiceFactory(DefaultUserServiceFactory.INSTANCE));
        _connection.setOrSessionFactory(new CachingOrSessionFactory(_connection, CacheType.WEAK));
      }
      // Called after the connection exists, so the service can already call getConnection from its
      // init.
      _service.init(_descriptor, this);
    }
  }

  @Override
  public void startManager()
  {
    super.startManager();
    // The base manager starts before the service.
    _service.start();
  }

  @Override
  public synchronized void stopManager()
  {
    // Synchronized on the same monitor as uninstall, so a plain stop and an uninstall cannot
    // interleave.
    stopManager(false);
  }

  private void stopManager(final boolean uninstalling)
  {
    // Order: base manager, then the service's stop, then the uninstalling hook (only on
    // uninstall), then the connection.
    super.stopManager();
    _service.stop();
    if(uninstalling)
    {
      _service.uninstalling();
    }
    // The field is copied and cleared before disconnecting, so getConnection stops returning it
    // even if disconnect fails; such a failure is only logged.
    final Connection connection = _connection;
    _connection = null;
    _broker = null;
    if(connection != null)
    {
      try
      {
        connection.disconnect();
      }
      catch(IOException e)
      {
        Logging.logError(e.toString(), e, LOGGER);
      }
    }
  }

  private void setProxy(final Object proxy)
  {
    _proxy = proxy;
  }

  @Override
  public ManagerCallHandler _getServerHandler()
  {
    // Passes the proxy so the handler's calls go through invoke and its routing, which requires
    // create to have called setProxy first.
    return new ExtendedServerHandler(getHost(), (CMSManager)_proxy);
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler()
  {
    return ExtendedClientHandler.class;
  }

  @Override
  public void start()
  {
    startManager();
  }

  /**
   * Reports the service's own running state, independent of the base manager.
   */
  public boolean isRunning()
  {
    return _service.isRunning();
  }

  @Override
  public boolean isStarted()
  {
    // Counts as started only when the base manager is started and the service also reports that it
    // is running.
    return super.isStarted() && isRunning();
  }

  @Override
  public void stop()
  {
    stopManager();
  }

  @Override
  public Service<S> getService()
  {
    return _service;
  }

  /**
   * The host serves as the ManagerProvider used to look up the session and execution managers.
   */
  public ManagerProvider getManagerProvider()
  {
    return getHost();
  }

  @Override
  public Connection getConnection()
  {
    // With the flag enabled, a lost or missing connection is rebuilt first. Without it, a null
    // field throws NullPointerException with the given message.
    if (TsFeatures.CORE_12367.isEnabled())
    {
      checkInitConnection();
    }
    return Objects.requireNonNull(_connection, "Connection not initialized!");
  }

  /**
   * Repeats the connection setup from init but calls neither super.init nor the service's init.
   */
  private void checkInitConnection() {
    if(_connection == null || !_connection.isConnected())
    {
      Logging.logWarning("Service '" + _descriptor + "' connection lost, creating new connection.", LOGGER);
      // Closes the stale connection quietly before it is replaced.
      IoUtil.safeClose(_connection);
      if(TsFeatures.CORE_12567.isEnabled())
      {
        // The cached broker wraps the old connection, so it is dropped and getBroker rebuilds it
        // on the new one.
        _broker = null;
      }
      _connection = new ServerConnectionImpl(getManagerProvider(),
                                             getManagerProvider().getManager(SessionManager.class).getDummySession(null, _descriptor.getName()),
                                             true);
      if (TsFeatures.CORE_12297.isEnabled())
      {
        _connection.setCacheType(UserServiceImpl.CacheType.WEAK);
        _connection.setUserServiceFactory(new AutoUpdateUserServiceFactory(DefaultUserServiceFactory.INSTANCE));
        _connection.setOrSessionFactory(new CachingOrSessionFactory(_connection, CacheType.WEAK));
      }
    }
  }

  @Override
  public SpecialistsBroker getBroker()
  {
    if(TsFeatures.CORE_12567.isEnabled())
    {
      checkInitConnection();
    }
    // Built once and reused until stopManager or a connection rebuild clears it.
    if(_broker == null)
    {
      final ExecutionManager executionManager = getManagerProvider().getManager(ExecutionManager.class);
      // A method reference that adapts ExecutionManager.execute to the broker's Executor
      // interface.
      final ConnectionDelegatingSpecialistsBroker.Executor executor = executionManager::execute;
      _broker = new DelegatingSpecialistBroker(ConnectionDelegatingSpecialistsBroker.from(getConnection(), executor))
      {
        // One ProcessAgentImpl per broker, created on the first request and then reused.
        private ProcessAgent _processAgent;

        public <T> T requestLocalSpecialist(final SpecialistType<T> specialistType)
        {
          if(ProcessAgent.TYPE.equals(specialistType))
          {
            if(_processAgent == null)
            {
              _processAgent = new ProcessAgentImpl();
            }
            return specialistType.cast(_processAgent);
          }
          // ProcessAgent is the only type served locally; any other specialist type gets null from
          // this override.
          return null;
        }
      };
    }
    return _broker;
  }

  @Override
  public ServiceDescriptor getDescriptor()
  {
    return _descriptor;
  }

  @Override
  public FileSystem<? extends FileHandle> getConfDir()
  {
    // The same getFileSystem instance is returned on every later call.
    if(_configDir == null)
    {
      _configDir = getFileSystem(ModuleManager.DirType.CONF);
    }
    return _configDir;
  }

  @Override
  public FileSystem<? extends FileHandle> getDataDir()
  {
    if(_dataDir == null)
    {
      _dataDir = getFileSystem(ModuleManager.DirType.DATA);
    }
    return _dataDir;
  }

  @Override
  public FileSystem<? extends FileHandle> getLogDir()
  {
    if(_logDir == null)
    {
      _logDir = getFileSystem(ModuleManager.DirType.LOG);
    }
    return _logDir;
  }

  private FileSystem<? extends FileHandle> getFileSystem(final ModuleManager.DirType dirType)
  {
    final String subBase;
    switch(dirType)
    {
      case CONF:
        subBase = CMSManager.MODULES_CONF_DIR;
        break;
      case DATA:
        subBase = CMSManager.MODULES_DATA_DIR;
        break;
      case LOG:
        subBase = CMSManager.MODULES_LOG_DIR;
        break;
      default:
        throw new IllegalStateException("wrong dir type");
    }
    // Example: module "search" and service "index" with the CONF type give
    // baseDir/<MODULES_CONF_DIR>/search.index.
    final File root = new File(getHost().getBaseDir(), subBase+ File.separatorChar +_descriptor.getModuleName()+'.'+getName());
    if (!root.exists())
    {
      // A failed mkdirs is only logged. FileFileSystem is still built on the path and may then
      // throw IOException.
      if (!root.mkdirs())
      {
        Logging.logWarning("Could not make directory. dir="+ root, LOGGER);
      }
    }

    try
    {
      return new FileFileSystem(root);
    }
    catch(final IOException e)
    {
      // Rethrown as the unchecked IOError, because the directory getters declare no checked
      // exceptions.
      throw new IOError(e);
    }
  }

  public String getInstalledVersion()
  {
    return _descriptor.getVersion();
  }

  public ComponentDescriptor.Scope getScope()
  {
    // Always SERVER, whatever the descriptor says.
    return ComponentDescriptor.Scope.SERVER;
  }

  @Override
  public synchronized void uninstall()
  {
    // A second call does nothing. The flag is set only after stopManager(true) returns, so an
    // exception from it leaves uninstall repeatable.
    if(!_uninstalled)
    {
      stopManager(true);
      _uninstalled = true;
    }
  }

  private ClassLoader getContextClassLoader()
  {
    // The service may supply its own context loader. If it supplies null, the loader that defined
    // the service class is used instead.
    if (_service instanceof ContextClassLoaderProvider)
    {
      final ClassLoader contextClassLoader = ((ContextClassLoaderProvider)_service).getContextClassLoader();
      if(contextClassLoader != null)
      {
        return contextClassLoader;
      }
    }
    return _service.getClass().getClassLoader();
  }

  private static ClassLoader updateThreadContextLoader(final ClassLoader classLoader)
  {
    // Swaps the loader inside a privileged action and returns the previous loader, which the
    // caller must restore.
    return AccessController.doPrivileged((PrivilegedAction<ClassLoader>) () -> {
      final Thread currentThread = Thread.currentThread();
      final ClassLoader currentContextLoader = currentThread.getContextClassLoader();
      currentThread.setContextClassLoader(classLoader);
      return currentContextLoader;
    });
  }

  private static void restoreThreadContextLoader(final ClassLoader classLoader)
  {
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      // Restores whatever loader it is given, including null.
      Thread.currentThread().setContextClassLoader(classLoader);
      return null;
    });
  }
}
