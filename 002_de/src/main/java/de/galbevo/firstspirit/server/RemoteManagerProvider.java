/*
 * Hands out client-side manager objects whose calls go to the server through one ManagerCaller,
 * and caches each under its name so that repeated lookups return the same object. getManager by
 * class first asks the caller for a dedicated handler class and uses the object its init returns.
 * Otherwise it wraps the interface in a dynamic proxy driven by RemoteManagerCaller. getManager by
 * name resolves the interface through the caller and then follows the class path.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServiceLocator;
import de.galbevo.firstspirit.client.io.IoStatistic;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.server.io.RemoteServiceLocator;
import de.galbevo.firstspirit.server.io.ServiceLocatorFactory;

import java.io.Closeable;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A manager provider for remote clients that forwards manager method calls to the server via the given
 * {@link de.galbevo.firstspirit.io.ManagerCaller}.<br/>
 * Manager objects are cached locally in this provider.
 */
public class RemoteManagerProvider implements ManagerProvider, ServiceLocatorFactory, IoStatistic.IoStatisticProvider {
  private final ManagerCaller _caller;
  /**
   * Keys are interface names, plus any other name passed to getManager(String); both keys can map
   * to the same object.
   */
  private final ConcurrentMap<String, Object> _managers;

  public RemoteManagerProvider(ManagerCaller caller) {
    _caller = caller;
    _managers = new ConcurrentHashMap<String, Object>();
  }

  @Override
  public <T> T getManager(final Class<T> mgrInterface) {
    String mgrName = mgrInterface.getName();
    Object mgr = _managers.get(mgrName);
    if (mgr != null) {
      return mgrInterface.cast(mgr);
    }

    ManagerCallHandler mch = null;
     // create new manager proxy
    synchronized (this) {
      // check if manager still not created
      mgr = _managers.get(mgrName);
      // Checked again under the lock, so two threads that miss the cache at the same time still
      // build only one manager per interface.
      if (mgr != null) {
        return mgrInterface.cast(mgr);
      }

      // find manager forwarder implementing ManagerCallHandler for this interface
      Class<? extends ManagerCallHandler> forwarderClass = _caller.findManagerHandler(mgrName);
      if (forwarderClass != null) {
        // found - create specialized forwarder
        try {
          mch = forwarderClass.newInstance();
          if (mch instanceof Closeable) {
            _caller.registerCloseable((Closeable)mch);
          }
          mgr = mch.init(this, _caller);
          if (mgr instanceof Closeable) {
            final Closeable mgrCloseable = (Closeable)mgr;
            _caller.registerCloseable(mgrCloseable);
          }
        }
        catch (Error | RuntimeException e) {
          Logging.logError("Error creating ManagerCallAdapter: " + e.getMessage(), e, RemoteManagerProvider.class);
          throw e;
        }
        catch (Exception e) {
          Logging.logError("Error creating ManagerCallAdapter: " + e.getMessage(), e, RemoteManagerProvider.class);
          throw new IllegalStateException(e);
        }
      }
      // Reached when there is no handler class or when its init returned null; in the second case,
      // the handler instance is passed on to RemoteManagerCaller.
      if (mgr == null) {
        // create default call forwarder for this interface
        RemoteManagerCaller caller = new RemoteManagerCaller(_caller, mgrName, mch);
        mgr = Proxy.newProxyInstance(mgrInterface.getClassLoader(), new Class[] { mgrInterface }, caller);
      }
      _managers.put(mgrName, mgr);
      return mgrInterface.cast(mgr);
    }
  }

  @Override
  public Object getManager(String name) {
    Object manager = _managers.get(name);

    if (manager != null) {
      return manager;
    }

    Class<?> managerInterface = _caller.findManager(name);
    if (managerInterface == null) {
      // A name the caller cannot resolve ends in IllegalAccessError, not ManagerNotFoundException.
      throw new IllegalAccessError("Remote access not allowed for manager '" + name + "'!");
    }
    manager = getManager(managerInterface);

    // Caching under the given name as well lets later lookups skip findManager.
    _managers.put(name, manager);
    return manager;
  }

  @Override
  public ServiceLocator createServiceLocator(Connection connection) {
    return new RemoteServiceLocator(this, _caller, connection);
  }

  @Override
  public IoStatistic getIoStatistic() {
    if (_caller instanceof IoStatistic) {
      return (IoStatistic)_caller;
    }
    return null;
  }
}
