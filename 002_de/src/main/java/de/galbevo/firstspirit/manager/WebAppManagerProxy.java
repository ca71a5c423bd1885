/*
 * Client-side WebAppManager that forwards most calls to a dynamic proxy, which sends each one as a
 * remote call under the manager's name. Component handlers are built locally instead. The handler
 * methods fetch DTOs remotely, then attach a locally built WebEnvironment to each known
 * descriptor, while unknown descriptors get none. init must run before any other method, since
 * both fields stay null until it has set them. callManager always throws, so this object can issue
 * manager calls but cannot dispatch incoming ones.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.module.ComponentHandler;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.WebAppDTO;
import de.galbevo.firstspirit.module.WebEnvImpl;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.server.module.ResourceConflictException;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebAppManagerProxy implements ManagerCallHandler, WebAppManager {
  /**
   * Proxy created in init that turns each WebAppManager call into a RemoteManagerCaller invocation
   * named WebAppManager.NAME.
   */
  private WebAppManager _webAppMgr;
  /**
   * Read only by getEnvironment, to find the installed version that a new WebEnvironment is given.
   */
  private ModuleManager _moduleMgr;

  @Override
  public Object init(final ManagerProvider managerProvider, final ManagerCaller managerCaller) {
    ExtendedClientHandler handler = new ExtendedClientHandler();
    handler.init(managerProvider, managerCaller);
    RemoteManagerCaller caller = new RemoteManagerCaller(managerCaller, WebAppManager.NAME, handler);
    // The proxy implements only WebAppManager and is defined in this class's loader, so calls
    // through it are limited to the interface's methods.
    _webAppMgr = (WebAppManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {WebAppManager.class}, caller);
    _moduleMgr = managerProvider.getManager(ModuleManager.class);
    // Returning this rather than the proxy gives callers the wrapper, whose handler methods run
    // locally.
    return this;
  }

  @Override
  public Object callManager(final String managerName, final Method manager, final Object[] args, final ClassLoader loader, final CallContext ctx) throws Throwable {
    throw new UnsupportedOperationException("callManager");
  }

  @Override
  public Set<WebAppDescriptor> getWebAppDescriptors() {
    return _webAppMgr.getWebAppDescriptors();
  }

  @Override
  public WebAppDTO getWebAppDTO(final String moduleName, final String componentName, final WebAppType webAppType) {
    return _webAppMgr.getWebAppDTO(moduleName, componentName, webAppType);
  }

  @Override
  public Set<WebAppDTO> getWebAppDTOs(final WebAppType webAppType, final boolean includeUnknown) {
    return _webAppMgr.getWebAppDTOs(webAppType, includeUnknown);
  }

  @Override
  public ComponentHandler<WebAppDescriptor, WebEnvironment> getWebAppHandlers(
      final String moduleName, final String componentName, final WebAppType webAppType, final Connection connection) {
    // A null delegate is passed through to the WebEnvImpl unchanged.
    return getWebAppHandlers(moduleName, componentName, webAppType, connection, null);
  }

  @Override
  public ComponentHandler<WebAppDescriptor, WebEnvironment> getWebAppHandlers(
      final String moduleName, final String componentName, final WebAppType webAppType, final Connection connection, final SpecialistsBroker delegate) {
    // A missing component yields a null DTO, which leaves the descriptor null in the next step.
    final WebAppDTO appDTO = _webAppMgr.getWebAppDTO(moduleName, componentName, webAppType);
    final ComponentHandler<WebAppDescriptor, WebEnvironment> componentHandler = new ComponentHandler<>();

    final WebAppDescriptor descriptor = (appDTO != null) ? appDTO.getDescriptor() : null;

    // For a null or unknown descriptor the handler is still created and returned, with a null
    // environment. A missing component therefore gives a handler whose descriptor is null, not a
    // null result.
    if (descriptor != null && !descriptor.isUnknown()) {
      final WebEnvironment webEnvironment = getEnvironment(descriptor, connection, webAppType, delegate);
      componentHandler.init(descriptor, webEnvironment);
    } else {
      componentHandler.init(descriptor, null);
    }

    return componentHandler;
  }

  @Override
  public Set<ComponentHandler<WebAppDescriptor, WebEnvironment>> getWebAppHandlers(
      final WebAppType webAppType, final Connection connection, final boolean includeUnknown) {
    return getWebAppHandlers(webAppType, connection, includeUnknown, null);
  }

  @Override
  public Set<ComponentHandler<WebAppDescriptor, WebEnvironment>> getWebAppHandlers(
      final WebAppType webAppType, final Connection connection, final boolean includeUnknown, final SpecialistsBroker delegate) {
    Set<ComponentHandler<WebAppDescriptor, WebEnvironment>> result = new HashSet<>();
    // The remote call always includes unknown components, and includeUnknown is applied locally in
    // the loop below.
    Set<WebAppDTO> dtos = _webAppMgr.getWebAppDTOs(webAppType, true);
    for (WebAppDTO dto : dtos) {
      ComponentHandler<WebAppDescriptor, WebEnvironment> componentHandler = new ComponentHandler<>();
      WebAppDescriptor descriptor = dto.getDescriptor();
      // Each DTO in the set is expected to carry a descriptor, because it is dereferenced here
      // without a null check.
      if (!descriptor.isUnknown()) {
        WebEnvironment webEnvironment = getEnvironment(descriptor, connection, webAppType, delegate);
        componentHandler.init(descriptor, webEnvironment);
      } else if (includeUnknown) {
        componentHandler.init(descriptor, null);
      }

      result.add(componentHandler);
    }

    return result;
  }

  /**
   * Helper to get a WebEnvironment from a descriptor and a connection.
   *
   * @param descriptor the webapp descriptor.
   * @param connection the connection.
   * @param wrapper    the webapp type.
   * @param delegate   the delegate to use for this environment
   * @return a WebEnvironment
   */
  private WebEnvironment getEnvironment(final WebAppDescriptor descriptor, final Connection connection, final WebAppType wrapper, final SpecialistsBroker delegate) {
    // The environment descriptor pairs the component descriptor with the webapp type. That pairing
    // is the key for the installed-version lookup.
    EnvironmentDescriptor envDescriptor = EnvironmentDescriptor.create(descriptor, wrapper);
    // The connection must actually be a ServerConnection; any other Connection implementation
    // fails this cast with a ClassCastException.
    return new WebEnvImpl((ServerConnection) connection, envDescriptor, _moduleMgr.getInstalledVersion(envDescriptor), delegate);
  }

  @Override
  public List<WebAppDTO> getWebAppUsages(final String moduleName, final String componentName) {
    // Like the methods below, this forwards its arguments unchanged to the remote proxy and
    // returns whatever the proxy returns.
    return _webAppMgr.getWebAppUsages(moduleName, componentName);
  }

  @Override
  public void installWebApp(final String moduleName, final String componentName, final WebAppType webAppType, final boolean forceUpdateWebXml) throws IOException {
    // Installation happens entirely on the remote side; no local handler or environment state is
    // touched.
    _webAppMgr.installWebApp(moduleName, componentName, webAppType, forceUpdateWebXml);
  }

  @Override
  public void updateWebApp(final String moduleName, final String componentName, final WebAppType webAppType, final boolean forceUpdateWebXml) throws IOException {
    _webAppMgr.updateWebApp(moduleName, componentName, webAppType, forceUpdateWebXml);
  }

  @Override
  public void batchUpdate(final Collection<String> moduleNames) {
    // Module names are sent as given, so an empty collection is still forwarded as one remote
    // call.
    _webAppMgr.batchUpdate(moduleNames);
  }

  @Override
  public FileSystem<?> getConfDir(final String moduleName, final String webAppComponent, final WebAppType webAppType) {
    return _webAppMgr.getConfDir(moduleName, webAppComponent, webAppType);
  }

  @Override
  public void uninstallWebApp(final String moduleName, final String componentName, final WebAppType webAppType) {
    _webAppMgr.uninstallWebApp(moduleName, componentName, webAppType);
  }

  @Override
  public void checkWebAppComponentForResourceConflicts(final WebAppDescriptor webAppComponent, final WebAppType webAppType) throws ResourceConflictException {
    _webAppMgr.checkWebAppComponentForResourceConflicts(webAppComponent, webAppType);
  }

  @Override
  public ComponentDescriptor.Scope getComponentScope(String moduleName, String componentName) {
    // Returns the remote result as is, which includes null when the component does not exist.
    return _webAppMgr.getComponentScope(moduleName, componentName);
  }

  @Override
  public boolean isComponentInstalled(String moduleName, String componentName) {
    return _webAppMgr.isComponentInstalled(moduleName, componentName);
  }

  @Override
  public Collection<WebAppType> getGlobalWebApps(boolean system) {
    return _webAppMgr.getGlobalWebApps(system);
  }

  @Override
  public WebAppType addGlobalWebApp(final String id, final String name, final String contextName) {
    // The WebAppType returned is the one produced by the remote call for the given id, name and
    // context name.
    return _webAppMgr.addGlobalWebApp(id, name, contextName);
  }

  @Override
  public void removeGlobalWebApp(final String id) {
    // Removal is keyed by id alone, the same id passed to addGlobalWebApp.
    _webAppMgr.removeGlobalWebApp(id);
  }

}
