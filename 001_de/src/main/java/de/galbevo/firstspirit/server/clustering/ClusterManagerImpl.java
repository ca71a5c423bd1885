/*
 * Keeps the master's registry of cluster slave nodes and drives work on them. Entries live in one
 * concurrent map keyed by node name. The map is filled at start from "cluster.<name>.SOCKET_PORT"
 * server properties and by registerSlave, kept fresh by notify calls that carry CPU load, and
 * emptied of a node by stopSlaveMode. Remote task execution, repository closes, store resets and
 * restarts each open a socket caller to the node's host and port, connect, ping and authenticate,
 * call a remote manager and close the caller. Most entry points first require the clustering
 * license flag read in startManager, and task execution and notifications also require standalone
 * mode to be off.
 */
package de.galbevo.firstspirit.server.clustering;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.RemoteTaskType;
import de.galbevo.firstspirit.client.io.SocketServerCaller;
import de.galbevo.firstspirit.common.ConnectError;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.BackupManager;
import de.galbevo.firstspirit.manager.BuildInfo;
import de.galbevo.firstspirit.manager.ClusterManager;
import de.galbevo.firstspirit.manager.ClusterSlaveNodeType;
import de.galbevo.firstspirit.manager.JMXInformations;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SlaveManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.CMSServer;
import de.galbevo.firstspirit.server.ClusterHost;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.RemoteManagerProvider;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.io.FSProtocol;
import de.galbevo.firstspirit.server.usermanagement.UserManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public class ClusterManagerImpl extends AbstractManager implements ClusterManager {

    /**
     * Milliseconds a reported state stays valid; Slave.getState reports OFFLINE once the last
     * notification is older than this, so a node last heard from 31 seconds ago counts as offline.
     */
    private static final long RUN_STATE_VALID_TIME = 30000L;

    /**
     * Node name to entry, shared by all calling threads, so registration uses putIfAbsent and
     * replace rather than a separate check and put.
     */
    private final ConcurrentMap<String,Slave> _slaves = new ConcurrentHashMap<String,Slave>();

    public static final String JMX_NAME          = "de.galbevo.firstspirit.manager:type=ClusterManager";
    public static final String JMX_PROPERTY_NODE_COUNT        = "NodeCount";

    /**
     * Set in startManager from the license; getSlave, registerSlave and checkMode all depend on
     * it, so calls made before startManager see false.
     */
    private boolean _isAllowed;

    private static final Class<?> LOGGER = ClusterManagerImpl.class;

    /**
     * Volatile so that a toggle from one thread is seen by getClusterNodes, notify and
     * executeRemote on other threads.
     */
    private volatile boolean _standalone; // default is false

    @Override
    public Class<?> getManagerInterface() {
        return ClusterManager.class;
    }

    @Override
    public String getName() {
        return "ClusterManager";
    }

    @Override
    public void startManager() {
        // Read before super.startManager so the flag is already set when the entries below are
        // loaded.
        _isAllowed = getManager(LicenseManager.class).isFeatureLicensed("clustering");
        super.startManager();

        if (_isAllowed) {
            final ServerManager serverManager = getManager(ServerManager.class);
            // Rebuilds entries from persisted ports, which registerSlave writes, so nodes known
            // before a master restart appear without registering again.
            for (final String clusterNode : serverManager.getPropertyNames("cluster.")) {
                final int i = clusterNode.indexOf(".SOCKET_PORT");
                if (i > 0) {
                    // Example: "cluster.node1.SOCKET_PORT" gives i = 13, so substring(8, 13)
                    // yields "node1".
                    final String name = clusterNode.substring(8, i); // 8 = "cluster.".length()
                    final int port = serverManager.getIntProperty(clusterNode);
                    if (port > 0) {
                        // Placeholder node type with all four flags false and hostname "?";
                        // because _lastNotify starts at 0, getState reports such an entry as
                        // OFFLINE until the node notifies.
                        final Slave slave = new Slave(name, new ClusterSlaveNodeType(false, false, false, false, "?", port));
                        slave.setState(ClusterManager.RunState.OFFLINE);
                        _slaves.put(name, slave);
                    }
                }
            }
        }

        // Exposes the node count over JMX; stopManager unregisters under the same name.
        registerMBean(JMX_NAME, ManagerMBean.class, new Manager());
    }

    @Override
    public void stopManager() {
        unRegisterMBean(JMX_NAME);
        super.stopManager();
    }

    @Override
    public List<ClusterNodeInfo> getClusterNodes() {
        // In standalone mode the map keeps its entries, but callers see an empty list.
        if (_standalone) {
            return Collections.emptyList();
        } else {
            final ArrayList<ClusterNodeInfo> result = new ArrayList<ClusterNodeInfo>();
            // Builds a new snapshot on each call; each info carries the name, type SLAVE, the
            // freshness-checked state, last contact time, load and version.
            for (final Slave slave : _slaves.values()) {
                final ClusterSlaveNodeType nodeType = slave.getInfos();
                final ClusterNodeInfo info = new ClusterNodeInfo(slave.getName(), ManagerHost.ServerType.SLAVE, slave.getState(), nodeType);
                info.setState(slave.getState());
                info.setLastContact(slave.getLastNotify());
                info.setCpuLoad(slave.getCpuLoad());
                info.setVersion(slave.getVersion());
                result.add(info);
            }
            return result;
        }
    }

    /**
     * Unknown names report OFFLINE instead of throwing, and no license check is made here, unlike
     * getSlave.
     */
    public ClusterManager.RunState getRunState(final String clusterNodeName) {
        final Slave slave = _slaves.get(clusterNodeName);
        if (slave != null) {
            return slave.getState();
        }
        return ClusterManager.RunState.OFFLINE;
    }

    /**
     * Goes through getSlave, so an unknown name throws SlaveNotRegisteredException and a missing
     * license throws UnsupportedOperationException.
     */
    public JMXInformations getJMXInformations(final String clusterNodeName) {
        return getSlave(clusterNodeName).getJmxInformations();
    }

    @Override
    public void registerSlave(final String clusterNodeName, final ClusterSlaveNodeType slaveNodeType, final String versionString) {
        if (!_isAllowed) {
            throw new UnsupportedOperationException("license not valid for clustering");
        }
        final Slave slave = new Slave(clusterNodeName, slaveNodeType);
        slave.setVersion(versionString);

        // Compare-and-set loop. A live entry (state not OFFLINE) blocks registration. An offline
        // or stale entry is swapped only if it is still the same object. If another thread changed
        // the entry in between, replace or putIfAbsent fails and the lookup repeats.
        for (; ; ) {
            final Slave registeredSlave = _slaves.get(clusterNodeName);
            if (registeredSlave != null) {
                // Stale entries count as OFFLINE here because getState checks the last
                // notification time, so a node silent for more than 30 s can be registered again.
                if (registeredSlave.getState() != ClusterManager.RunState.OFFLINE) {
                    throw new IllegalStateException(clusterNodeName + " already registered");
                }
                if (!_slaves.replace(clusterNodeName, registeredSlave, slave)) {
                    continue;
                }
            } else if (_slaves.putIfAbsent(clusterNodeName, slave) != null) {
                continue;
            }
            break;
        }

        Logging.logInfo("registered slave '" + clusterNodeName + "', port " + slaveNodeType.getPort(), LOGGER);
        // Persists the port so startManager can recreate the entry after a master restart.
        getManager(ServerManager.class).setProperty("cluster." + clusterNodeName + ".SOCKET_PORT", slaveNodeType.getPort());
    }

    @Override
    public void notify(final String clusterNodeName, final int cpuLoad) throws SlaveNotRegisteredException {
        notify(getSlave(clusterNodeName), cpuLoad);
    }

    /**
     * The state is recomputed only while the entry is not reported OFFLINE, so a node marked
     * offline stays offline until setClusterNodeOnline; load and timestamp are updated in every
     * case.
     */
    private void notify(final Slave slave, final int cpuLoad) {
        checkMode();
        if (slave.getState() != ClusterManager.RunState.OFFLINE) {
            slave.setState(cpuLoad2state(cpuLoad));
        }
        slave.setCpuLoad(cpuLoad);
        slave.setLastNotify(System.currentTimeMillis());
    }

    /**
     * Threshold 10: a load of 9 gives IDLE, and a load of 10 or more gives BUSY.
     */
    private ClusterManager.RunState cpuLoad2state(final int cpuLoad) {
        return cpuLoad < 10 ? ClusterManager.RunState.IDLE : ClusterManager.RunState.BUSY;
    }

    /**
     * Shared lookup for public calls; it checks the license before the name lookup.
     */
    private Slave getSlave(final String clusterNodeName) {
        if (!_isAllowed) {
            throw new UnsupportedOperationException("license not valid for clustering");
        }
        final Slave slave = _slaves.get(clusterNodeName);
        if (slave == null) {
            throw new SlaveNotRegisteredException(clusterNodeName, "specified slave is not registered");
        }
        return slave;
    }

    @Override
    public RemoteExecutor.RemoteResult executeRemote(final RemoteExecutor.TaskExecutionParams params) throws Exception {
        // Requires the license and non-standalone mode before any node is chosen.
        checkMode();
        final RemoteTaskType type = params.getRemoteTaskType();
        if (type == RemoteTaskType.NONE) {
            throw new NoSlaveFoundException();
        }

        Slave selectedSlave;
        // A non-empty node name pins the first attempt to that node and throws if the name is
        // unknown; otherwise the least-loaded eligible node is used.
        if (params.getClusterNodeName() != null && !params.getClusterNodeName().isEmpty()) {
            // execute on specified slave
            selectedSlave = getSlave(params.getClusterNodeName());
        } else {
            // execute on slave with least load
            selectedSlave = getSlaveWithLeastLoad(type);
        }
        // Each ConnectError marks the node OFFLINE, so the next least-load pick skips it, even
        // when the first attempt was pinned to a named node. The loop ends with a result, with any
        // exception other than ConnectError, or with NoSlaveFoundException when no candidate is
        // left.
        for(;;) {
            if (selectedSlave == null) {
                throw new NoSlaveFoundException();
            }

            try {
                return executeRemote(selectedSlave.getInfos(), params);
            } catch (ConnectError e) {
                Logging.logWarning("cannot connect to slave " + selectedSlave.getName() + " (" + selectedSlave.getHostname() + ':' + selectedSlave.getPort() + ") - " + e, LOGGER);
                selectedSlave.setState(ClusterManager.RunState.OFFLINE);
                // ping next slave (if any) on next loop iteration
                selectedSlave = getSlaveWithLeastLoad(type);
            }
        }
    }

    /**
     * A candidate needs a positive port, a state other than OFFLINE and a role matching the task
     * type. The strict comparison keeps the first node seen among equal loads; for loads 40, 5 and
     * 5, the first 5 reached wins, and the iteration order of the concurrent map is not defined.
     */
    private Slave getSlaveWithLeastLoad(final RemoteTaskType remoteTaskType) {
        Slave selectedSlave = null;
        int maxLoad = Integer.MAX_VALUE;
        for (final Slave slave : _slaves.values()) {
            if (slave.getPort() > 0 && slave.getState() != ClusterManager.RunState.OFFLINE && slave.isValidFor(remoteTaskType)) {
                final int load = slave.getCpuLoad();
                if (load < maxLoad) {
                    maxLoad = load;
                    selectedSlave = slave;
                }
            }
        }
        return selectedSlave;
    }

    @Override
    public void setClusterNodeOffline(final String clusterNodeName) {
        // Marking a node offline keeps its entry; it stays out of selection until
        // setClusterNodeOnline.
        final Slave slave = getSlave(clusterNodeName);
        slave.setState(ClusterManager.RunState.OFFLINE);
    }

    @Override
    public void setClusterNodeOnline(final String clusterNodeName) {
        final Slave slave = getSlave(clusterNodeName);
        // An offline or stale node restarts as IDLE. Notify then refreshes the timestamp so the
        // state becomes visible, and recomputes the state from the last load if the entry was
        // already fresh.
        if (slave.getState() == ClusterManager.RunState.OFFLINE) {
            slave.setState(ClusterManager.RunState.IDLE);
        }
        notify(slave, slave.getCpuLoad());
    }

    /**
     * No license check here; the flag affects getClusterNodes, notify and executeRemote.
     */
    public void toggleStandalone(final boolean standalone) {
        _standalone = standalone;
    }

    @Override
    public void startSlaveMode(final String clusterNodeName, final String masterRootDir, int initialSlavePort) {
        // Port must be within <0,1 - (2^16 - 1)> interval
        final double maxPort = Math.pow(2, 16) - 1;
        // The int is compared with 65535.0; for example 70000 is logged and clamped to 65535,
        // while 0 or a negative value fails below.
        if (initialSlavePort > maxPort) {
            Logging.logError("specified port " + initialSlavePort + " is greater than " + maxPort
                + ". Using this max value instead...", LOGGER);
            initialSlavePort = (int) maxPort;
        }
        if (initialSlavePort <= 0) {
            throw new IllegalArgumentException(Integer.toString(initialSlavePort));
        }

        // Both wrapper configurations are read from the conf folder under the host base directory.
        final File confDir = new File(getHost().getBaseDir(), "conf");

        Logging.logInfo("Preparing fs-wrapper.conf for Cluster Slave Mode...", LOGGER);

        // Prepared for both build modes, LEGACY and RISO, each with its own current, slave and
        // standalone file names; if either current file is missing an exception is thrown, and the
        // server is not restarted.
        prepareSlaveConfig(BuildInfo.Mode.LEGACY,
            clusterNodeName, masterRootDir, initialSlavePort, confDir,
            "fs-wrapper.conf", "fs-wrapper.slave.conf", "fs-wrapper.standalone.conf");
        prepareSlaveConfig(BuildInfo.Mode.RISO,
            clusterNodeName, masterRootDir, initialSlavePort, confDir,
            "fs-wrapper.isolated.conf", "fs-wrapper.isolated.slave.conf", "fs-wrapper.isolated.standalone.conf");
        Logging.logInfo("Restarting Cluster Node...", LOGGER);
        // The restart comes last, so both rewritten files are in place before the server restarts.
        getManager(ServerManager.class).restartServer();
    }

    private void prepareSlaveConfig(final BuildInfo.Mode mode,
                                    final String clusterNodeName,
                                    final String masterRootDir,
                                    final int initialSlavePort,
                                    final File confDir,
                                    final String currentConfFileName,
                                    final String slaveConfFileName,
                                    final String standaloneConfFileName) {
        // standaloneConf is built from currentConfFileName, not from standaloneConfFileName.
        final File slaveConf = new File(confDir, slaveConfFileName);
        final File standaloneConf = new File(confDir, currentConfFileName);
        // Three cases: both files present goes to the else branch; current present but slave
        // missing builds the slave file and recurses; current missing throws whatever the slave
        // file's state.
        if (!slaveConf.isFile() || !standaloneConf.isFile()) {
            if (slaveConf.isFile() || !standaloneConf.isFile()) {
                throw new IllegalStateException(standaloneConf + " could not be found! Starting slave mode failed!");
            }
            Logging.logError(slaveConfFileName + " is missing! Trying to create one from " + currentConfFileName + "...", LOGGER);
            FileUtilities.copyFile(standaloneConf, slaveConf);
            String content = FileUtilities.fileToString(slaveConf);
            // RISO copies get an extra registry-file JVM option at the first free additional
            // index; LEGACY copies get the main class swapped from CMSServer to ClusterHost.
            if (mode == BuildInfo.Mode.RISO) {
                int maxWrapperAdditional = getMaxWrapperAdditional(content, 1);
                content += "\nwrapper.java.additional." + maxWrapperAdditional + "=-Dregistry.file=ClusterNode.properties";
            } else {
                content = StringUtil.replaceInString(content,
                        "wrapper.java.mainclass=" + CMSServer.class.getName(),
                        "wrapper.java.mainclass=" + ClusterHost.class.getName());
            }
            FileUtilities.saveStringToFile(slaveConf, content);
            // The recursion now finds both files and takes the else branch, so it goes at most one
            // level deep.
            prepareSlaveConfig(mode,clusterNodeName, masterRootDir, initialSlavePort, confDir, currentConfFileName, slaveConfFileName, standaloneConfFileName);
        } else {
            // keep the current configuration as standalone configuration
            try {
                // The current config is kept under the standalone name; a failed move is only
                // logged and the steps below still run.
                FileUtilities.moveFile(new File(confDir, currentConfFileName), new File(confDir, standaloneConfFileName));
            } catch (final IOException e) {
                Logging.logError("could not rename " + currentConfFileName, e, LOGGER);
            }

            String wrapperConf = FileUtilities.fileToString(slaveConf);
            // The search for a free index starts at 1, and its result carries forward across the
            // three options, so later appends start scanning where the last one stopped.
            int maxWrapperAdditional = 1;

            // CMS_ROOT (replace)
            if (wrapperConf.contains(("-Dcmsroot="))) {
                // When the option exists, the value after the prefix is replaced with the master
                // root, with backslashes turned into forward slashes.
                wrapperConf = StringUtil.replaceInStringPrefixed(wrapperConf, "-Dcmsroot=", masterRootDir.replace('\\', '/'));
            } else {
                // Example: with additional.1 to additional.4 present, this returns 5, so
                // "-Dcmsroot=..." is appended as additional.5, and the next search starts at 5.
                maxWrapperAdditional = getMaxWrapperAdditional(wrapperConf, maxWrapperAdditional);
                wrapperConf += "\nwrapper.java.additional." + maxWrapperAdditional + "=-Dcmsroot=" + masterRootDir;
            }
            // NODE  (replace)
            if (wrapperConf.contains("-Dnode=")) {
                // Same pattern for the node name: replace the existing value, or append a new
                // additional entry.
                wrapperConf = StringUtil.replaceInStringPrefixed(wrapperConf, "-Dnode=", clusterNodeName);
            } else {
                maxWrapperAdditional = getMaxWrapperAdditional(wrapperConf, maxWrapperAdditional);
                wrapperConf += "\nwrapper.java.additional." + maxWrapperAdditional + "=-Dnode=" + clusterNodeName;
            }
            // INITIAL_NODE_PORT (replace)
            if (wrapperConf.contains("-DinitialPort=")) {
                // Same pattern for the initial port, written as its decimal string.
                wrapperConf = StringUtil.replaceInStringPrefixed(wrapperConf, "-DinitialPort=", Integer.toString(initialSlavePort));
            } else {
                maxWrapperAdditional = getMaxWrapperAdditional(wrapperConf, maxWrapperAdditional);
                wrapperConf += "\nwrapper.java.additional." + maxWrapperAdditional + "=-DinitialPort=" + initialSlavePort;
            }

            // save configuration file
            FileUtilities.saveStringToFile(slaveConf, wrapperConf);

            // rename the slave configuration to the current configuration
            try {
                // The edited slave file takes the current name; if the move fails it is only
                // logged and the edited file stays under the slave name.
                FileUtilities.moveFile(new File(confDir, slaveConfFileName), new File(confDir, currentConfFileName));
            } catch (final IOException e) {
                Logging.logError("could not rename " + slaveConfFileName + " to " + currentConfFileName, e, LOGGER);
            }
        }
    }

    /**
     * Returns the first index, from the given start, that has no "\nwrapper.java.additional.<i>="
     * line. It finds the first gap, so with entries 1 and 3 and a start of 1 it returns 2. An
     * entry on the file's first line has no preceding newline and is not seen.
     */
    private int getMaxWrapperAdditional(final String wrapperConf, final int lastKnownMaxAdditional) {
        int i;
        for (i = lastKnownMaxAdditional; wrapperConf.contains("\nwrapper.java.additional." + i + '='); ++i) {
            // do nothing
        }
        return i;
    }

    @Override
    public void stopSlaveMode(final String clusterNodeName) throws IOException {
        // The finally block removes the entry and its persisted port property even when the
        // lookup, the port check or the remote call throws.
        try {
            final Slave slave = getSlave(clusterNodeName);
            // A port of -1 means the node's socket address is unknown, so the node cannot be
            // contacted.
            if (slave.getPort() == -1) {
                throw new IllegalArgumentException("cannot deregister slave '" + clusterNodeName + "', port is unknown");
            }
            final RunState runState = slave.getState();
            // The entry is marked OFFLINE before the remote call, so selection ignores it while it
            // is being stopped.
            slave.setState(ClusterManager.RunState.OFFLINE);

            Logging.logInfo("deregister slave '" + clusterNodeName + "', state of slave is " + runState, LOGGER);
            // Only a node reported as not OFFLINE, that is one heard from within 30 s, is
            // contacted to stop; silent nodes are only removed.
            if (runState != ClusterManager.RunState.OFFLINE) {
                final SocketServerCaller caller = createCaller(slave.getHostname(), slave.getPort());
                try {
                    connectCaller(caller);

                    new RemoteManagerProvider(caller).getManager(SlaveManager.class).stopSlaveMode();

                    Logging.logInfo("stopped slave '" + clusterNodeName + '\'', LOGGER);
                } finally {
                    caller.close();
                }
            }
        } finally {
            _slaves.remove(clusterNodeName);
            getManager(ServerManager.class).removeProperty("cluster." + clusterNodeName + ".SOCKET_PORT");
        }
    }

    @Override
    public Map<String, String> getMasterServerConf(final String firstspiritDirectory) throws IOException {
        final File serverDir = new File(firstspiritDirectory);
        final File confDir = new File(serverDir, "conf");
        final File fsserverConf = new File(confDir, "fs-server.conf");

        // Reads the file as UTF-8 properties and copies each entry into a plain string map; a
        // missing file gives an IOException naming the directory.
        if (fsserverConf.isFile()) {
            final Properties properties = new Properties();
            final FileInputStream inputStream = new FileInputStream(fsserverConf);
            properties.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            inputStream.close();

            final Map<String, String> map = new HashMap<String, String>();
            for (final Map.Entry<Object, Object> entry : properties.entrySet()) {
                map.put((String) entry.getKey(),(String) entry.getValue());
            }
            return map;
        }
        throw new IOException("fs-server.conf could not be found in specified base directory: " + firstspiritDirectory);
    }

    @Override
    public void restartSlaves() {
        // With no registered nodes, nothing is copied and there is no wait.
        if (!_slaves.isEmpty()) {
            // The property is in seconds; for example 5 becomes 5000 ms, which is passed to each
            // node's restart.
            final long delay = TimeUnit.SECONDS.toMillis(getManager(ServerManager.class).getLongProperty("cluster.slaveRestartDelay"));

            Logging.logInfo("Restarting slaves with " + delay + " ms delay...", LOGGER);

            // copy fs-update.slave.conf to the update directory
            final Path basePath = getHost().getBaseDir().toPath();
            // Copies conf/fs-update.slave.conf into server/update, replacing any earlier copy; a
            // failure is logged and the restarts still go ahead.
            final Path source = basePath.resolve("conf").resolve("fs-update.slave.conf");
            final Path target = basePath.resolve("server").resolve("update").resolve("fs-update.slave.conf");
            try {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (final IOException e) {
                Logging.logWarning("Unable to write slave restart configuration '" + source + "' - " + e, LOGGER);
            }

            // Only nodes not reported OFFLINE are contacted. Any failure, including an Error, is
            // logged per node so one bad node doesn't stop the others.
            for (final Slave slave : _slaves.values()) {
                if (slave.getState() != ClusterManager.RunState.OFFLINE) {
                    try {
                        restartSlave(slave.getInfos(), delay);
                    } catch (final Throwable e) {
                        Logging.logWarning("cannot connect to slave " + slave.getName() + " (" + slave.getHostname() + ':' + slave.getPort() + ") - " + e, LOGGER);
                    }
                }
            }
            try {
                // Waits 10 s after the requests are sent before returning; an interrupt only ends
                // the wait early.
                Thread.sleep(10000);
            } catch (final InterruptedException ignored) { }
        }
    }

    /**
     * Unknown names do nothing, and there is no license or standalone check. An IOException is
     * logged and rethrown, and the caller is closed in every case.
     */
    public void closeRepository(final String clusterNodeName, final long handle) throws IOException {
        final Slave slave = _slaves.get(clusterNodeName);
        if (slave != null) {
            final SocketServerCaller caller = createCaller(slave.getHostname(), slave.getPort());
            try {
                connectCaller(caller);

                new RemoteManagerProvider(caller).getManager(RepositoryManager.class).closeRepository(handle);

                Logging.logInfo("repository " + handle + " closed on slave '" + clusterNodeName + '\'', LOGGER);
            } catch (final IOException e) {
                Logging.logError("failure closing repository " + handle + " on slave '" + clusterNodeName + "' - " + e, e, LOGGER);
                throw e;
            } finally {
                caller.close();
            }
        }
    }

    /**
     * Works like closeRepository, but failures propagate without being logged.
     */
    public void resetProjectStores(final String clusterNodeName, final long projectId) throws IOException {
        final Slave slave = _slaves.get(clusterNodeName);
        if (slave != null) {
            final SocketServerCaller caller = createCaller(slave.getHostname(), slave.getPort());
            try {
                connectCaller(caller);

                (new RemoteManagerProvider(caller)).getManager(StoreManager.class).resetProjectStores(projectId);

                Logging.logInfo("reset project stores for project " + projectId
                        + " on slave '" + clusterNodeName + '\'', LOGGER);
            } finally {
                caller.close();
            }
        }
    }

    /**
     * Checks the license first, then standalone mode; both failures throw IllegalStateException,
     * while getSlave throws UnsupportedOperationException.
     */
    private void checkMode() {
        checkLicence();
        checkNotStandalone();
    }

    private void checkLicence() {
        if (!_isAllowed) {
            throw new IllegalStateException("invalid licence");
        }
    }

    private void checkNotStandalone() {
        if (_standalone) {
            throw new IllegalStateException("server is running in standalone mode");
        }
    }

    /**
     * Connects before entering backup mode, so a failed connect never starts it. A projectId of -1
     * skips backup mode entirely.
     */
    private RemoteExecutor.RemoteResult executeRemote(final ClusterSlaveNodeType slave, final RemoteExecutor.TaskExecutionParams params) throws Exception {
        final SocketServerCaller caller = createCaller(slave.getHostname(), slave.getPort());
        final long projectId = params.getScheduleEntryDTO().getProjectId();
        boolean resetBackupMode = false;
        try {
            connectCaller(caller);

            if (projectId != -1) {
                resetBackupMode = true;
                // The flag is set before the call, so endProjectBackupMode runs in finally even if
                // startProjectBackupMode throws.
                getManager(BackupManager.class).startProjectBackupMode(projectId);
            }

            return new RemoteManagerProvider(caller).getManager(RemoteExecutor.class).execute(params);
        } finally {
            if (resetBackupMode) {
                getManager(BackupManager.class).endProjectBackupMode(projectId);
            }
            caller.close();
        }
    }

    /**
     * Opens one connection per node restart and closes it even if the remote call fails.
     */
    private void restartSlave(final ClusterSlaveNodeType slave, final long delay) throws IOException {
        final SocketServerCaller caller = createCaller(slave.getHostname(),slave.getPort());
        try {
            connectCaller(caller);

            new RemoteManagerProvider(caller).getManager(SlaveManager.class).restart(delay);
        } finally {
            caller.close();
        }
    }

    /**
     * A runtime failure while constructing the caller is rethrown as ConnectError, which
     * executeRemote's retry loop catches to try another node. Connections are made with the
     * no-encryption and no-compression flags.
     */
    private SocketServerCaller createCaller(final String hostname, final int port) {
        try {
            return new ClusterCaller(hostname, port, FSProtocol.ENCRYPTION_NONE, FSProtocol.COMPRESSION_NONE, getManager(ModuleManager.class));
        } catch (final RuntimeException e) {
            throw new ConnectError("cannot connect " + hostname + ':' + port + " - " + e, e);
        }
    }

    /**
     * Order matters: connect, ping, then authenticate with the VM-internal app password.
     * Authentication failures become IOException, so callers handle a single exception type.
     */
    private static void connectCaller(final SocketServerCaller caller) throws IOException {
        try {
            caller.connect();
            caller.ping();
            caller.authAppPassword(UserManagerImpl.getVmInternalAppPassword());
        } catch (final AuthenticationException e) {
            throw new IOException(e);
        }
    }

    /**
     * Mutable per-node record; its state is reported only while _lastNotify is recent enough.
     */
    private static class Slave {
        private final String _name;
        private String _version;
        private JMXInformations _jmxInformations;
        /**
         * Epoch milliseconds of the last notify; it is 0 until the first one, so new entries
         * report OFFLINE.
         */
        private long _lastNotify;
        /**
         * Read only through getState, which hides it once the timestamp is older than
         * RUN_STATE_VALID_TIME.
         */
        private RunState _state;
        private int _cpuLoad;
        private ClusterSlaveNodeType _infos;

        private Slave(final String name, final ClusterSlaveNodeType infos) {
            _name = name;
            _infos = infos;
        }

        public String getName() {
            return _name;
        }

        public String getVersion() {
            return _version;
        }

        public void setVersion(final String version) {
            _version = version;
        }

        public JMXInformations getJmxInformations() {
            return _jmxInformations;
        }

        public void setJmxInformations(final JMXInformations jmxInformations) {
            this._jmxInformations = jmxInformations;
        }

        public long getLastNotify() {
            return _lastNotify;
        }

        public void setLastNotify(final long lastNotify) {
            this._lastNotify = lastNotify;
        }

        public ClusterManager.RunState getState() {
            // Example: last notify at t, so at t+29999 the stored state is returned, and at
            // t+30000 OFFLINE is.
            if (getLastNotify() > System.currentTimeMillis() - RUN_STATE_VALID_TIME) {
                return _state;
            } else {
                return ClusterManager.RunState.OFFLINE;
            }
        }

        public void setState(final ClusterManager.RunState state) {
            this._state = state;
        }

        public ClusterSlaveNodeType getInfos() {
            return _infos;
        }

        public void setInfos(final ClusterSlaveNodeType infos) {
            this._infos = infos;
        }

        public int getCpuLoad() {
            return _cpuLoad;
        }

        public void setCpuLoad(final int cpuLoad) {
            this._cpuLoad = cpuLoad;
        }

        public String getHostname() {
            return _infos.getHostname();
        }

        public int getPort() {
            return _infos.getPort();
        }

        /**
         * BACKUP and GENERATE map to role flags of the node type. Any other type logs a warning
         * and is rejected; executeRemote already rejects NONE before this.
         */
        public boolean isValidFor(final RemoteTaskType remoteTaskType) {
            switch (remoteTaskType) {
            case BACKUP:
                return _infos.isBackup();
            case GENERATE:
                return _infos.isGenerationSlave();
            default:
                Logging.logWarning("unsupported remote task type " + remoteTaskType, LOGGER);
                return false;
            }
        }
    }

    /**
     * Socket caller whose class loaders come from the module manager.
     */
    private static class ClusterCaller extends SocketServerCaller {

        private final ModuleManager _moduleManager;

        ClusterCaller(final String host, final int port, final byte encryption, final byte compression, final ModuleManager moduleManager) {
            super(host, port, encryption, compression);
            _moduleManager = moduleManager;
        }

        /**
         * Passes the superclass the module manager's class loader (requested with null) and its
         * unified class loader.
         */
        protected void initClassLoaders() {
            initClassLoaders(_moduleManager.getClassLoader(null), _moduleManager.getUnifiedClassLoader());
        }
    }

    //------------------------------------- JMX INTERFACE -------------------------------------

    /**
     * ManagerMBean implementation for Cluster screen.
     */
    public class Manager implements ManagerMBean {
        /**
         * Counts every entry in the map, including offline entries and placeholders loaded from
         * startup properties, and does not look at standalone mode.
         */
        @Override
        public int getNodeCount() {
            return _slaves.size();
        }
    }

    /**
     * ManagerMBean interface for Cluster screen.
     */
    public interface ManagerMBean {

        /**
         * Gets the count of registered cluster nodes.
         *
         * @return the node count
         */
        @ApiDoc(comment = "Count of registered cluster nodes", since = "5.2.406")
        int getNodeCount();
    }
    //-----------------------------------------------------------------------------------------
}
