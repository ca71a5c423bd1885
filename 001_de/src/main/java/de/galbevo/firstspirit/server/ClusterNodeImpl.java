/*
 * Runs a server instance on a cluster slave that hosts its own managers and resolves missing ones
 * as proxies from the master. The constructor prepares paths, a handle on the master base
 * directory and a socket server on the slave port. setMasterNodeManagerProvider must follow, since
 * every remote lookup goes through that provider and fails with IllegalStateException without it.
 * startManagers registers the node with the master and reports CPU load every five seconds;
 * stopManagers marks it offline and closes the provider. Restarting and leaving slave mode write a
 * restart file and shut down with a chosen exit code.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.bootstrap.AppEnvironment;
import de.galbevo.common.bootstrap.ApplicationException;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.io.FileFileHandle;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.ProcessCpuLoad;
import de.galbevo.firstspirit.manager.ClusterManager;
import de.galbevo.firstspirit.manager.ClusterSlaveNodeType;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.bootstrap.ClusterNodeApplication;
import de.galbevo.firstspirit.server.bootstrap.MasterConfiguration;
import de.galbevo.firstspirit.server.bootstrap.MasterManagerProvider;
import de.galbevo.firstspirit.server.io.NIOSocketServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Default implementation of {@link de.galbevo.firstspirit.server.ClusterNode}.
 */
public class ClusterNodeImpl extends AbstractManagerHost implements ClusterNode, Closeable {
  private static final Class<?> LOGGER = ClusterNodeImpl.class;
  /**
   * 5000 ms, used both as the first delay and as the period of the load report to the master.
   */
  private static final long NOTIFY_DELAY = TimeUnit.SECONDS.toMillis(5);

  private final Path _baseDir;
  private final Path _slaveBaseDir;
  private final int _listenPort;
  private final FileFileHandle _baseDirHandle;
  /**
   * Remote manager proxies keyed by interface name, by the names of its direct super-interfaces
   * and by manager name; filled by addManager and lazily by _getManager.
   */
  private final Map<String, Object> _remoteManagers;
  private final MasterConfiguration _config;
  private final AppEnvironment _environment;

  private MasterManagerProvider _masterNodeManagerProvider;

  public ClusterNodeImpl(final MasterConfiguration config, final AppEnvironment environment) {
    _config = config;
    _environment = environment;

    _baseDir = config.getMasterBaseDir();
    _slaveBaseDir = config.getSlaveBaseDir();

    try {
      // A failure here aborts construction with an ApplicationException carrying -1.
      _baseDirHandle = new FileFileSystem(_baseDir).obtain("");
    } catch (IOException e) {
      throw new ApplicationException(-1, "Cannot init file system!", e);
    }

    _listenPort = config.getSlavePort();
    _remoteManagers = new ConcurrentHashMap<String, Object>();

    // socket server listening on the slave port
    addManager(new NIOSocketServer(null, _listenPort));
  }

  public void setMasterNodeManagerProvider(MasterManagerProvider masterNodeManagerProvider) {
    this._masterNodeManagerProvider = masterNodeManagerProvider;

    // apply feature switches
    ClusterHost.updateFeatureSwitches(_config.getProperties());
    // Runs as soon as the provider is set, so a node whose version differs from the master's fails
    // before any remote manager is added.
    checkVersion();
  }

  private void checkVersion() {
    ServerManager serverManager = getMasterManagerProvider().getManager(ServerManager.class, "ServerManager");
    // Setting the system property skipVersionCheck to "1" skips the comparison, though
    // ServerManager is still fetched from the master above.
    if(!"1".equals(System.getProperty("skipVersionCheck"))) {
      String localVersion  = VersionManager.getVersionWithRevision();
      String remoteVersion = Objects.requireNonNull(serverManager).getServerVersionString();

      // The strings must match exactly; any difference stops the node with an
      // ApplicationException.
      if(!localVersion.equals(remoteVersion)) {
        throw new ApplicationException("Master server version mismatch. Local version: " + localVersion + ", master version: " +
            remoteVersion);
      }
    }
  }

  @Override
  public boolean isClusterNode() {
    return true;
  }

  @Override
  public String getClusterNodeName() {
    return _config.getNodeName();
  }

  @Override
  public synchronized void startManagers() {
    super.startManagers();

    Logging.logInfo("register at master " + _config.getMasterHostname() + ':' + _config.getMasterPort(), LOGGER);

    ClusterSlaveNodeType nodeType = new ClusterSlaveNodeType(false, true, false, true, _config.getHostName(), _listenPort);
    final ClusterManager clusterManager = getManager(ClusterManager.class);
    String slaveName = _config.getNodeName();
    // Registration uses the configured node name with this node's host and slave port, then marks
    // the node online under the same name.
    clusterManager.registerSlave(slaveName, nodeType, VersionManager.getFullVersion());
    clusterManager.setClusterNodeOnline(slaveName);

    final ProcessCpuLoad<?> load = ProcessCpuLoad.createInstance();
    getManager(ExecutionManager.class).scheduleAtFixedRate(
      () -> {
        // When createInstance returned null, 0 is reported instead of a measured load.
        final byte cpuLoad = load != null ? load.getCPULoad() : 0;
        getManager(ClusterManager.class).notify(_config.getNodeName(), cpuLoad);
      },
      "notify master",
      NOTIFY_DELAY,
      NOTIFY_DELAY
    );

  }

  @Override
  public synchronized void stopManagers() {
    // A failure here is only logged, so local managers are still stopped.
    try {
      getManager(ClusterManager.class).setClusterNodeOffline(_config.getNodeName());
    } catch (Exception e) {
      Logging.logWarning("cannot set cluster node '" + _config.getNodeName() + "' offline", e, LOGGER);
    }
    try {
      super.stopManagers();
    } finally {
      // Closed in finally so the provider is released even if stopping a manager throws.
      IoUtil.safeClose(_masterNodeManagerProvider);
    }
  }

  @Override
  public void close() {
    stopManagers();
  }

  @Override
  public void exitServer(int exitCode) {
    _environment.shutdown(exitCode);
  }

  @Override
  public File getBaseDir() {
    return _baseDir.toFile();
  }

  @Override
  public FileHandle getBaseDirHandle() {
    return _baseDirHandle;
  }

  @Override
  public ServerType getServerType() {
    return ServerType.SLAVE;
  }

  @Override
  public <T> T getRemoteManager(Class<T> managerClass) throws ManagerNotFoundException {
    // Looks up only by class name and never contacts the master, so an interface not yet
    // registered yields null rather than an exception.
    Object result = _remoteManagers.get(managerClass.getName());
    return managerClass.cast(result);
  }

  @Override
  public void restartClusterNode(final long delay) {
    // The work runs through ClusterNodeApplication.doAsync, so this call returns without waiting
    // for the file write or the shutdown.
    ClusterNodeApplication.doAsync(() -> restart(delay, RESTART_EXIT_CODE), LOGGER.getSimpleName() + ".restartClusterNode");
  }

  @Override
  public void stopSlaveMode() {
    Path confDir = _config.getSlaveBaseDir().resolve("conf");
    // The wrapper configuration under the slave's conf directory is restored synchronously, before
    // the asynchronous shutdown with exit code 23 and no delay.
    ClusterHost.restoreStandaloneWrapperConf(confDir);
    ClusterNodeApplication.doAsync(() -> restart(0, STOP_SLAVE_MODE_EXIT_CODE), LOGGER.getSimpleName() + ".stopSlaveMode");
  }

  public void addManager(final Class<?> clazz) {
    // An interface is resolved as a proxy from the master; a concrete class is created through its
    // no-argument constructor and must be a CMSManager, or the cast throws.
    if (clazz.isInterface()) {
      addRemoteManager(clazz);
    } else {
      try {
        addManager((CMSManager) clazz.getDeclaredConstructor().newInstance());
      } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
        throw new ApplicationException("cannot add manager: " + clazz.getName(), e);
      }
    }
  }

  public boolean isConnected() {
    return _masterNodeManagerProvider != null;
  }

  private void restart(final long delay, int exitCode) {
    // The delay is only written to the file for the external process that restarts the node; this
    // method shuts down right away.
    final Path restartConf = _slaveBaseDir.resolve(ClusterNode.RESTART_CONF_FILE_NAME);
    ClusterNode.writeRestartConf(_config, delay, restartConf);
    Logging.logInfo("restarting in " + delay + " milliseconds", LOGGER);
    _environment.shutdown(exitCode);
  }

  private void addRemoteManager(final Class<?> managerInterface) {
    final String managerName = getManagerName(managerInterface);
    addRemoteManager(managerInterface, managerName);
  }

  private void addRemoteManager(Class<?> managerInterface, String managerName) {
    final Object managerProxy = getMasterManagerProvider().getManager(managerInterface, managerName);

    if(managerProxy == null) {
      throw new IllegalStateException("manager '" + managerInterface + "' not found on master node");
    }

    // Example: a proxy for interface X that extends Y and declares NAME "x" is stored under X's
    // class name, Y's class name and "x"; a later manager that also extends Y replaces the entry
    // for Y.
    _remoteManagers.put(managerInterface.getName(), managerProxy);

    for(final Class<?> c : managerInterface.getInterfaces()) {
      _remoteManagers.put(c.getName(), managerProxy);
    }

    _remoteManagers.put(managerName, managerProxy);
  }

  private String getManagerName(final Class<?> managerInterface) {
    String name;

    try {
      // Reads the public static NAME field of the interface; get(null) suffices because the field
      // is static, and a value that is not a String throws ClassCastException.
      name = (String) managerInterface.getField("NAME").get(null);
    } catch (final NoSuchFieldException | IllegalAccessException e) {
      throw new ApplicationException("cannot add remote mananger " + managerInterface, e);
    }
    return name;
  }

  private MasterManagerProvider getMasterManagerProvider() {
    if (_masterNodeManagerProvider == null) {
      throw new IllegalStateException("Not connected to master!");
    }
    return _masterNodeManagerProvider;
  }

  @Override
  Object _getManager(String name) {
    Object result = super._getManager(name);
    if (result != null) {
      return result;
    }
    // Only names not seen before are looked up on the master; addRemoteManager throws
    // IllegalStateException if the master returns no proxy for the class found.
    if (!_remoteManagers.containsKey(name)) {
      Class<?> managerClass = getMasterManagerProvider().findManager(name);
      addRemoteManager(managerClass, name);
    }
    return _remoteManagers.get(name);
  }
}
