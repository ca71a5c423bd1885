/*
 * Runs a cluster node that obtains its managers from a remote master over a socket connection.
 * prepareStart builds the configuration and ClusterNodeImpl, and start hands connectToMaster to a
 * background thread. That thread retries each second until createRemoteManagerProvider connects
 * and authenticates, then registers the managers listed in a bundled .conf resource and starts
 * them. Once connected, this object is the socket caller's exception handler, and lost connections
 * trigger a node restart. The volatile _stopping flag guards shutdown and also ends the retry
 * loop.
 */
package de.galbevo.firstspirit.server.bootstrap;

import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.bootstrap.ApplicationException;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.client.io.ServerCaller;
import de.galbevo.firstspirit.client.io.SocketServerCaller;
import de.galbevo.firstspirit.client.nio.ClosedIOException;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.server.CMSServer;
import de.galbevo.firstspirit.server.ClusterHost;
import de.galbevo.firstspirit.server.ClusterNodeImpl;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.io.NotAuthorizedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Cluster node
 */
public class ClusterNodeApplication extends AbstractServerApplication implements ServerCaller.ExceptionHandler {
    private static final Class<?> LOGGER = ClusterNodeApplication.class;

    private ClusterNodeImpl _clusterNode;
    private MasterConfiguration _config;
    private volatile boolean _stopping;

    public ClusterNodeApplication() {
        // RISO Mode aktiv
        CMSServer.RISO = true;
        VersionManager.setRisoMode(true);
    }

    @Override
    public void prepareStart() {
        // The working directory comes from user.dir, while the root path is the one resolved by
        // the base class.
        Path currentWorkDir = Paths.get(System.getProperty("user.dir"));
        _config = new MasterConfiguration(Paths.get(_rootpath), currentWorkDir);
        _clusterNode = new ClusterNodeImpl(_config, getEnvironment());
        // Resetting the flag allows a new start after an earlier shutdown.
        _stopping = false;
    }

    @Override
    public void start() {
        // Returns at once, so the base class marks the server started before any master connection
        // exists; isConnected gives the real state.
        doAsync(this::connectToMaster, LOGGER.getSimpleName() + ".start");
    }

    @Override
    protected void performPostStartupTasks() {

    }

    @Override
    public void shutdown() {
        // Only the first call acts; later calls return until prepareStart resets the flag.
        if (_stopping) {
            return;
        }
        _stopping = true;
        if (_clusterNode != null) {
            Logging.logInfo("shutdown requested", LOGGER);
            IoUtil.safeClose(_clusterNode);
            // With both fields cleared, getClusterNode and getMasterConfiguration throw from now
            // on.
            _clusterNode = null;
            _config = null;
            Logging.logInfo("shutdown finished", LOGGER);
        } else {
            Logging.logWarning("shutdown before initialization sequence finished", LOGGER);
        }
    }

    public boolean isConnected() {
        return (_clusterNode != null) && _clusterNode.isConnected() && _clusterNode.isInitialized();
    }

    @Override
    public void handleException(final RuntimeException error) {
        boolean restart = false;
        // Auslöser pruefen: bei typischen Verbindungsproblemen den Cluster Node neu starten.
        if (error instanceof NotAuthorizedException) {
            restart = true;
        }
        if ((error instanceof ClosedIOException) || error.getCause() instanceof ClosedIOException) {
            restart = true;
        }
        if (_stopping || !restart) {
            Logging.logWarning("connection problem detected - " + error, LOGGER);
        } else {
            Logging.logError("connection to master lost, restarting cluster node - " + error, error, LOGGER);
            doAsync(() -> getClusterNode().restartClusterNode(0L), LOGGER.getSimpleName() + ".handleException");
        }
    }

    /**
     * Creates a ManagerProvider that connects to the remote master
     *
     * @return a connected {@code MasterManagerProvider}
     */
    protected MasterManagerProvider createRemoteManagerProvider() {
        final MasterConfiguration config = getMasterConfiguration();
        // Encryption and compression default to 0. A non-numeric value, or one outside -128..127,
        // throws NumberFormatException.
        final byte encryption = Byte.parseByte(config.getNodeProperty("firstspirit.encryption", "0"));
        final byte compression = Byte.parseByte(config.getNodeProperty("firstspirit.compression", "0"));
        final String appPassword = config.getNodeProperty("firstspirit.password", "");

        final SocketServerCaller socketCaller = new SocketServerCaller(config.getMasterHostname(),
                config.getMasterPort(), encryption, compression);

        // SSL properties are applied before connect so that they take effect for the connection.
        for (final Map.Entry<String, String> entry : config.getSslProperties().entrySet()) {
            socketCaller.addIOProperty(entry.getKey(), entry.getValue());
        }

        // connect to master
        socketCaller.connect();
        socketCaller.ping();

        try {
            // authenticate as application (default password if no property set)
            socketCaller.authAppPassword(appPassword.isEmpty() ? VersionManager.getDefaultApplicationPassword() : appPassword.toCharArray());
        } catch (AuthenticationException e) {
            throw new ApplicationException("cannot authenticate to master", e);
        }

        Logging.logInfo("connected to master " + config.getMasterHostname() + ':' + config.getMasterPort(), LOGGER);

        // connection errors are handled by this application
        socketCaller.setExceptionHandler(this);
        // The handler was set only after authentication, so failures during connect, ping or login
        // propagate to connectToMaster rather than to handleException.
        final ManagerProvider remoteManagerProvider = socketCaller.getManagerProvider();

        // Each manager obtained here is a local proxy built from the remote proxy, the requested
        // name and the shared socket caller; close closes that caller.
        return new MasterManagerProvider() {
            public void close() {
                socketCaller.close();
            }

            public <T> T getManager(final Class<T> managerInterface, final String name) {
                final Object managerProxy = remoteManagerProvider.getManager(managerInterface);
                // create a "local" interface and an InvocationHandler
                return managerInterface.cast(ClusterHost.RemoteManager.create(managerInterface, managerProxy, name, socketCaller));
            }

            public Object getManager(final String name) {
                // A lookup by name first resolves the interface through the caller, then follows
                // the typed path.
                return getManager(socketCaller.findManager(name), name);
            }

            public Class<?> findManager(final String name) {
                return socketCaller.findManager(name);
            }
        };
    }

    /**
     * Verbindet mit dem Master
     */
    private void connectToMaster() {
        // Only the first IOError is logged, so a master that stays down does not flood the log.
        boolean doLog = true;
        MasterManagerProvider remoteManagerProvider;
        // try to create a MasterManagerProvider - if the master is not running, retry every second and log only once
        while (!_stopping && !Thread.currentThread().isInterrupted()) {
            try {
                // Only IOError leads to another attempt; any other exception ends this thread.
                remoteManagerProvider = createRemoteManagerProvider();
                // init cluster node
                final ClusterNodeImpl clusterNode = getClusterNode();
                clusterNode.setMasterNodeManagerProvider(remoteManagerProvider);
                initManagers();
                clusterNode.startManagers();
                // The provider is installed before the managers are registered and started, and
                // the node is marked initialized last, which isConnected checks.
                clusterNode.setInitialized();
                break;
            } catch (IOError e) {
                if (doLog) {
                    Logging.logError("communication error with master - " + e.getMessage(), LOGGER);
                    doLog = false;
                }
            }
            try {
                // wait a second before issuing the next request
                Thread.sleep(TimeUnit.SECONDS.toMillis(1));
            } catch (InterruptedException e) {
                // Interruption keeps the flag set and leaves the loop.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // can we actually connect to master?
        if (!getClusterNode().isConnected()) {
            // Also reached when stopping or interrupted before a connection was made.
            Logging.logWarning("unable to connect to master!", LOGGER);
        }
    }

    /**
     * Initializes the {@code ClusterNode} by registering all managers
     */
    private void initManagers() {
        // Reads the resource in UTF-8, one class name per line. Lines are trimmed, blank lines and
        // lines starting with # are skipped, and each remaining class is loaded and added to the
        // node in file order. A read or class-loading failure becomes an ApplicationException with
        // code -1 and stops registration.
        try (final InputStream stream = getConfig()) {
            final LineNumberReader in = new LineNumberReader(new InputStreamReader(stream, StandardCharsets.UTF_8));

            String line;
            while ((line = in.readLine()) != null) {
                final String className = line.trim();
                // ignore empty lines and comments
                if (className.isEmpty() || className.startsWith("#")) {
                    continue;
                }

                Logging.logDebug("add manager '" + className + '\'', LOGGER);
                final Class<?> clazz = Class.forName(className);
                getClusterNode().addManager(clazz);
            }
        } catch (final IOException | ReflectiveOperationException | ClassCastException e) {
            throw new ApplicationException(-1, e.toString(), e);
        }
    }

    /**
     * @return the resource-{@code InputStream} to the config-file for the managers and services of this {@code ClusterNodeApplication}
     */
    private InputStream getConfig() {
        // The resource is named after the class and looked up relative to this class's package.
        return LOGGER.getResourceAsStream(LOGGER.getSimpleName() + ".conf");
    }

    public ClusterNodeImpl getClusterNode() {
        // Throws before prepareStart and after shutdown.
        if (_clusterNode == null) {
            throw new IllegalStateException("cluster node not initialized");
        }
        return _clusterNode;
    }

    private MasterConfiguration getMasterConfiguration() {
        if (_config == null) {
            throw new IllegalStateException("cluster node not initialized");
        }
        return _config;
    }

    public static void doAsync(final Runnable runner, final String threadName) {
        // A new named thread is started on each call, and the method returns without waiting.
        final Thread thread = new Thread(runner, threadName);
        // non-daemon thread, keeps the JVM alive while it runs
        thread.setDaemon(false);
        thread.start();
    }
}
