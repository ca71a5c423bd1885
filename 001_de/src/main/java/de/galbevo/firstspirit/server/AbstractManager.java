/*
 * Base class for server managers: it keeps the host handed over in init, a started flag set and
 * cleared by startManager and stopManager, and a lazily built server handler that both of those
 * calls discard. init must run before getHost or getManager are used, because both depend on the
 * stored host. The MBean helpers work against the platform MBean server; they skip names that are
 * already registered (or not registered, when unregistering) and turn failures into logged
 * warnings instead of exceptions.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.io.ManagerCallHandler;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public abstract class AbstractManager implements CMSManager {
  /**
   * Volatile so that a host and started flag set on one thread are seen by threads that look them
   * up later.
   */
  private volatile ManagerHost _host;
  private volatile boolean _started;
  private ManagerCallHandler _serverHandler;

  public ManagerHost getHost() {
    if (_host == null) {
      throw new IllegalStateException("managerhost not available");
    }
    return _host;
  }

  public void init(final ManagerHost host) {
    _host = host;
  }

  public void startManager() {
    _started = true;
    // Dropping the cached handler here and in stopManager makes the next getServerHandler call
    // build a new one via _getServerHandler.
    _serverHandler = null;
  }

  public void stopManager() {
    _started = false;
    _serverHandler = null;
  }

  public boolean isStarted() {
    return _started;
  }

  public Class<? extends ManagerCallHandler> getClientHandler() {
    return null;
  }

  /**
   * Lazily creates the server handler via {@link #_getServerHandler()} and caches it until the manager is
   * started or stopped again.
   */
  public final ManagerCallHandler getServerHandler() {
    // With the default _getServerHandler returning null nothing gets cached, so subclasses that do
    // not override it always yield null.
    if (_serverHandler == null) {
      _serverHandler = _getServerHandler();
    }
    return _serverHandler;
  }

  protected ManagerCallHandler _getServerHandler() {
    return null;
  }

  /**
   * This method can be used within startManager() to access other managers.
   *
   * @param managerClass the class of the manager to load
   * @param <T>          the type of the manager
   * @return the reference of the manager
   */
  protected <T> T getManager(final Class<T> managerClass) {
    return _host.getManager(managerClass);
  }

  protected MBeanServer getMBeanServer() {
    return ManagementFactory.getPlatformMBeanServer();
  }

  /**
   * The instance is wrapped in a DocumentedMBean together with the given interface before
   * registration. InstanceAlreadyExistsException covers another registration landing between the
   * isRegistered check and registerMBean; any other failure, such as a malformed jmxName, is only
   * logged.
   */
  protected <T> void registerMBean(String jmxName, Class<T> beanInterface, T beanInstance) {
    try {
      ObjectName name = new ObjectName(jmxName);

      final MBeanServer mBeanServer = getMBeanServer();

      if (!mBeanServer.isRegistered(name)) {
        mBeanServer.registerMBean(new DocumentedMBean(beanInstance, beanInterface), name);
      }
    } catch (InstanceAlreadyExistsException e) {
      Logging.logWarning("MBean already registered: " + e.getMessage(), getClass());
    } catch (Exception e) {
      Logging.logWarning("Couldn't register MBean!", e, getClass());
    }
  }

  /**
   * Registers the object as-is, so it must itself satisfy the JMX MBean rules; otherwise the
   * registration error is logged as a warning.
   */
  protected void registerMBean(String jmxName, Object beanInstance) {
    try {
      ObjectName name = new ObjectName(jmxName);

      final MBeanServer mBeanServer = getMBeanServer();

      if (!mBeanServer.isRegistered(name)) {
        mBeanServer.registerMBean(beanInstance, name);
      }
    } catch (InstanceAlreadyExistsException e) {
      Logging.logWarning("MBean already registered: " + e.getMessage(), getClass());
    } catch (Exception e) {
      Logging.logWarning("Couldn't register MBean!", e, getClass());
    }
  }

  /**
   * InstanceNotFoundException is ignored because the bean may be removed by someone else between
   * the isRegistered check and unregisterMBean.
   */
  protected void unRegisterMBean(String jmxName) {
    try {
      ObjectName name = new ObjectName(jmxName);

      final MBeanServer mBeanServer = getMBeanServer();

      if (mBeanServer.isRegistered(name)) {
        mBeanServer.unregisterMBean(name);
      }
    } catch (InstanceNotFoundException e) {
      // Do nothing
    } catch (Exception e) {
      Logging.logWarning("Couldn't unregister MBean!", e, getClass());
    }
  }
}
