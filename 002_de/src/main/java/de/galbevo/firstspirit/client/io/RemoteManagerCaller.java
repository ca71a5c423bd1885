package de.galbevo.firstspirit.client.io;

import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Invocation handler of a client side manager proxy: each call of a manager method is sent to the manager of the given
 * name on the server, through the handler (which packs the arguments and unpacks the result) if one is given, else
 * directly through the manager caller.
 */
public class RemoteManagerCaller implements InvocationHandler {

  private static final Object[] NO_ARGS = new Object[0];

  private final ManagerCaller _caller;
  private final String _managerName;
  private final ManagerCallHandler _handler;
  /**
   * Volatile so that a loader set by setClassLoader is seen by invoke on other threads.
   */
  private volatile ClassLoader _classLoader;

  public RemoteManagerCaller(final ManagerCaller caller, final String managerName, final ManagerCallHandler handler) {
    _caller = caller;
    _managerName = managerName;
    _handler = handler;
  }

  /**
   * Sets the class loader the results are read with; without one the caller's class loader is used.
   */
  public void setClassLoader(final ClassLoader classLoader) {
    _classLoader = classLoader;
  }

  @Override
  public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
    if (method.getDeclaringClass() == Object.class) {
      // identity, hash and name of the proxy stay on the client
      switch (method.getName()) {
        case "equals":
          // A proxy is equal only to itself; two proxies for the same manager are never equal.
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        default:
          // Only toString is left among the Object methods a proxy hands on, so it gives the class
          // and manager name.
          return getClass().getSimpleName() + '[' + _managerName + ']';
      }
    }
    // A method without parameters arrives with null args, and both call paths get an empty array
    // instead.
    final Object[] callArgs = args == null ? NO_ARGS : args;
    // Read once, so one call uses one loader even if setClassLoader runs at the same time.
    final ClassLoader classLoader = _classLoader != null ? _classLoader : _caller.getClassLoader();
    if (_handler != null) {
      return _handler.callManager(_managerName, method, callArgs, classLoader, null);
    }
    return _caller.callManager(_managerName, method, method.getParameterTypes(), callArgs, classLoader);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + '[' + _managerName + ", " + _caller + ']';
  }
}
