/*
 * Implements AuthenticationManager by forwarding calls through a dynamic proxy of
 * ServerAuthenticationManager built on a RemoteManagerCaller. init must run first, because it sets
 * both fields that every other method uses. createLoginContext registers a login context with the
 * manager and gets a handle back. It then builds an AuthConfiguration from that handle and the
 * server class loader of the module manager, and wraps both in an AuthLoginContext. The
 * configuration methods pass their arguments straight to the proxy, and callManager is not
 * supported.
 */
package de.galbevo.firstspirit.server.authentication;

import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.manager.AuthenticationManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

public class AuthenticationManagerProxy implements AuthenticationManager, ManagerCallHandler {
  private ServerAuthenticationManager _authMgr;
  private ManagerProvider _managerProvider;

  @Override
  public Object init(final ManagerProvider provider, final ManagerCaller mgrCaller) {
    _managerProvider = provider;
    final ExtendedClientHandler handler = new ExtendedClientHandler();
    handler.init(provider, mgrCaller);
    final RemoteManagerCaller caller = new RemoteManagerCaller(mgrCaller, "AuthenticationManager", handler);
    // Each method called on this proxy is handed to the caller, which addresses the manager
    // registered as AuthenticationManager.
    _authMgr = (ServerAuthenticationManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ServerAuthenticationManager.class}, caller);
    return this;
  }

  @Override
  public Object callManager(final String name, final Method method, final Object[] args, final ClassLoader classLoader, final CallContext context) {
    // Always throws; this handler only makes outgoing calls.
    throw new UnsupportedOperationException("callManager");
  }

  @Override
  public AuthLoginContext createLoginContext(final String name, final CallbackHandler cbHandler) throws LoginException {
    // The default callbacks the local handler can answer are sent along when the context is
    // created, and the returned handle identifies it in every later call.
    int handle = _authMgr.createLoginContext(name, AuthConfiguration.callDefaultCallbacks(cbHandler));
    // This loader becomes the context class loader while entries for client modules are built.
    ClassLoader classLoader = _managerProvider.getManager(ModuleManager.class).getServerClassLoader();
    AuthConfiguration authConfiguration = new AuthConfiguration(_managerProvider, _authMgr, handle, name, classLoader);
    return new AuthLoginContext(_authMgr, handle, name, cbHandler, authConfiguration);
  }

  @Override
  public boolean isSSOConfiguration(final String name) throws IllegalArgumentException {
    return _authMgr.isSSOConfiguration(name);
  }

  @Override
  public InputStream getConfiguration() {
    return _authMgr.getConfiguration();
  }

  @Override
  public void saveConfiguration(final InputStream configuration) throws IOException {
    _authMgr.saveConfiguration(configuration);
  }

  @Override
  public ModuleInfo[] getConfiguration(final String name) {
    return _authMgr.getConfiguration(name);
  }

  @Override
  public void addConfiguration(final String name, final ModuleInfo[] moduleInfo) throws IllegalArgumentException {
    _authMgr.addConfiguration(name, moduleInfo);
  }

  @Override
  public void removeConfiguration(final String name) throws IllegalArgumentException {
    _authMgr.removeConfiguration(name);
  }

  @Override
  public List<String> getConfigurationNames() {
    return _authMgr.getConfigurationNames();
  }

  @Override
  public ModuleInfo createLoginModule(final String name, final String controlFlag, final Map<String, ?> options) {
    return _authMgr.createLoginModule(name, controlFlag, options);
  }
}
