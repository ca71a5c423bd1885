/*
 * Client-side script engine registry that forwards lookups to the server's ScriptEngineManager
 * through a dynamic proxy and caches the answers in the inherited local registry. init must run
 * before any lookup: it stores the manager provider and builds the remote proxy, and the
 * module-based class loader and class resolver throw IllegalStateException without a provider.
 * Engine settings are cached, including misses, while permissions are fetched once and engine
 * names always come from the server.
 */
package de.galbevo.firstspirit.server.script;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.DefaultClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ScriptEngineManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

@SuppressWarnings("WeakerAccess")
public class ScriptEngineManagerProxy extends ScriptEngineRegistryImpl implements ManagerCallHandler {

  /** special marker object to represent an unknown engine name */
  private static final String NULL = new String("");

  private ScriptEngineManager _remote;
  private ManagerProvider _managerProvider;
  private ScriptPermissions _permissions;

  @Override
  public Object init(final ManagerProvider managerProvider, final ManagerCaller managerCaller) {
    _managerProvider = managerProvider;
    final DefaultClientHandler handler = new DefaultClientHandler();
    handler.init(managerProvider, managerCaller);
    final RemoteManagerCaller caller = new RemoteManagerCaller(managerCaller, "ScriptEngineManager", handler);
    _remote = (ScriptEngineManager) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { ScriptEngineManager.class }, caller);
    return this;
  }

  @Override
  public Object callManager(final String managerName, final Method method, final Object[] args, final ClassLoader classLoader, final CallContext context) throws Throwable {
    throw new UnsupportedOperationException("callManager");
  }

  @Override
  @findbugs.SuppressWarnings("ES_COMPARING_STRINGS_WITH_EQ")
  public Pair<String, String> getScriptEngineSettings(final String shortName) {
    final Pair<String, String> value = super.getScriptEngineSettings(shortName);
    if (value != null) {
      // The identity check matches only the marker stored by an earlier miss, so repeated lookups
      // of an unknown name skip the remote call and still return null.
      if (value.getKey() == NULL) {
        // engine unknown on server too
        return null;
      } else {
        return value;
      }
    }
    final Pair<String, String> serverResult = _remote.getScriptEngineSettings(shortName);
    if (serverResult == null) {
      // cache unknown engines
      super.registerScriptEngine(shortName, NULL, "");
    } else {
      super.registerScriptEngine(shortName, serverResult.getKey(), serverResult.getValue());
    }
    return serverResult;
  }

  @Override
  public Collection<String> getEngineNames() {
    return _remote.getEngineNames();
  }

  @Override
  public ScriptPermissions getScriptPermissions() {
    if (_permissions == null) {
      // Fetched from the server on first use and then kept for the life of this proxy, so later
      // server-side changes are not seen.
      _permissions = _remote.getScriptPermissions();
    }
    return _permissions;
  }

  @Override
  protected ClassLoader getClassLoader(final String moduleName) {
    final ClassLoader classLoader = getModuleManager().getClassLoader(moduleName);
    if (classLoader != null) {
      return classLoader;
    }
    // Falls back to this class's own loader whenever the module manager returns null for the given
    // module name.
    return getClass().getClassLoader();
  }

  @Override
  ClassResolver getClassResolver() {
    // Bound to the module manager fetched at this moment, so it also needs init to have run.
    return getModuleManager()::getPublicClass;
  }

  private ModuleManager getModuleManager() {
    if (_managerProvider == null) {
      throw new IllegalStateException();
    }
    return _managerProvider.getManager(ModuleManager.class);
  }
}
