/*
 * Client-side LicenseManager that forwards every call to a server-side LicenseManager proxy and
 * caches only the answers of isFeatureLicensed, per feature name. init has to run first, because
 * it creates both the cache and the server proxy; any other method called earlier fails with a
 * NullPointerException. The object returned by init is this instance itself, so callers go through
 * the cache.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.DefaultClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class LicenseManagerProxy implements LicenseManager, ManagerCallHandler {
  private LicenseManager _serverLicenseManager;
  /**
   * Entries are never removed, so once a feature has been asked for, later calls return the first
   * server answer.
   */
  private Map<String, Boolean> _featureLicensedCache;

  @Override
  public boolean isFeatureLicensed(final String feature) {
    // A null result means the feature was not asked for yet; for example, the first call for "x"
    // asks the server, stores true and returns it, and the second call returns the stored true
    // without a remote call.
    Boolean licensed = _featureLicensedCache.get(feature);
    if (licensed == null) {
      boolean serverLicenseInfo = _serverLicenseManager.isFeatureLicensed(feature);
      _featureLicensedCache.put(feature, serverLicenseInfo);
      return serverLicenseInfo;
    }
    return licensed;
  }

  @Override
  public String getLicenseConf() throws IOException {
    return _serverLicenseManager.getLicenseConf();
  }

  @Override
  public void setLicenseConf(final String fsLicenseConf) throws IOException {
    _serverLicenseManager.setLicenseConf(fsLicenseConf);
  }

  @Override
  public LicenseType getLicenseType() {
    return _serverLicenseManager.getLicenseType();
  }

  @Override
  public LicenseScope getLicenseScope() {
    return _serverLicenseManager.getLicenseScope();
  }

  @Override
  public int getCaasSlots() {
    return _serverLicenseManager.getCaasSlots();
  }

  @Override
  public void startServerLicenseCheck() {
    _serverLicenseManager.startServerLicenseCheck();
  }

  @Override
  public Object init(final ManagerProvider managerProvider, final ManagerCaller managerCaller) {
    // Creating the cache here ties its lifetime to this initialised instance.
    _featureLicensedCache = new HashMap<String, Boolean>();
    final DefaultClientHandler clientHandler = new DefaultClientHandler();
    clientHandler.init(managerProvider, managerCaller);
    // Calls on the proxy built below go through this caller, which is given the manager name so
    // they reach the server manager of that name.
    final RemoteManagerCaller caller = new RemoteManagerCaller(managerCaller, LicenseManager.NAME, clientHandler);
    _serverLicenseManager = (LicenseManager) Proxy.newProxyInstance(
        getClass().getClassLoader(),
        new Class[]{LicenseManager.class},
        caller
    );
    return this;
  }

  @Override
  public Object callManager(final String managerName, final Method method, final Object[] args, final ClassLoader classLoader, final CallContext context) throws Throwable {
    // Calls are not dispatched through this handler method; it always throws.
    throw new UnsupportedOperationException("callManager");
  }
}
