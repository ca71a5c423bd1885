/*
 * Hands out managers from a delegate ManagerProvider wrapped in dynamic proxies bound to one
 * server connection. Each proxied call installs the connection's call context on the calling
 * thread, runs the real method, and removes the context afterwards. Proxies are cached per manager
 * instance with hard references and duplicate creation prevented, so repeated lookups of the same
 * manager return the same proxy. A ManagerNotFoundException from the delegate passes straight
 * through.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.firstspirit.client.io.ChannelIdInvoker;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.DelegatingManagerProvider;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.handler.ConnectionCallContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;

public class CallContextManagerProvider implements DelegatingManagerProvider
{
  private final ManagerProvider _managerProvider;
  private final CallContext _context;
  private final CachingFactory<Object, Object> _proxies;

  CallContextManagerProvider(ManagerProvider managerProvider, ServerConnection connection) {
    _managerProvider = managerProvider;
    _context = new ConnectionCallContext(connection);
    // The cache key is the real manager object, so lookups by name and by interface that resolve
    // to the same instance share one proxy.
    _proxies = CachingFactory.create(this::createManagerProxy, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);
  }

  @Override
  public Object getManager(String managerName) throws ManagerNotFoundException {
    return _proxies.get(_managerProvider.getManager(managerName));
  }

  @Override
  public <T> T getManager(Class<T> managerInterface) throws ManagerNotFoundException {
    //noinspection unchecked
    return (T) _proxies.get(_managerProvider.getManager(managerInterface));
  }

  public ManagerProvider getManagerProvider() {
    return _managerProvider;
  }

  private <T> T createManagerProxy(final T manager) {
    //noinspection unchecked
    return (T) Proxy.newProxyInstance(
        _managerProvider.getClass().getClassLoader(),
        ChannelIdInvoker.getAllInterfaces(manager),
        new ManagerInvoker(manager)
    );
  }

  class ManagerInvoker implements InvocationHandler {
    private final Object _manager;

    ManagerInvoker(Object manager) {
      _manager = manager;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      try {
        // The context is set before the reflective call so the manager can read which connection
        // it serves.
        CMSManager.Util.setCallContext(_context);

        return method.invoke(_manager, args);
      } catch (final UndeclaredThrowableException e) {
        throw e.getCause();
      } catch (final InvocationTargetException e) {
        // Unwraps the reflection wrapper so callers see the manager's own exception, not
        // InvocationTargetException.
        throw e.getTargetException();
      } finally {
        // Removing the context in finally keeps it from leaking to later work on the same thread,
        // also when the call throws.
        CMSManager.Util.removeCallContext();
      }
    }
  }
}
