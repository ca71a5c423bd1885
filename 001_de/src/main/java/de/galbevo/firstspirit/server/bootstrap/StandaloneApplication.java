/*
 * Runs the server as a standalone process. The constructor switches on process-wide RISO flags.
 * prepareStart must run before start, because it creates the FirstSpiritServer and adds the
 * managers named in a class-path config file. start raises the run level, takes a file lock on the
 * root path, starts the manager host and schedules uptime logging. shutdown undoes these steps in
 * reverse order and releases the lock.
 */
package de.galbevo.firstspirit.server.bootstrap;

import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.bootstrap.ApplicationException;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.CMSServer;
import de.galbevo.firstspirit.server.FirstSpiritServer;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.RunLevel;
import de.galbevo.firstspirit.server.RunLevelHolder;
import de.galbevo.firstspirit.server.ServerServerManager;
import de.galbevo.firstspirit.server.setup.DownstreamManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.file.Paths;
import java.util.concurrent.ScheduledFuture;

/**
 * This application implements a standalone FirstSPIRIT server.
 *
 */
public class StandaloneApplication extends AbstractServerApplication {
    private static final Class<?> LOGGER = StandaloneApplication.class;
    private FirstSpiritServer _server;
    private ScheduledFuture<?> _uptimeLogger;

    /**
     * Both flags are static, so creating an instance changes behaviour for the whole JVM.
     */
    public StandaloneApplication() {
        CMSServer.RISO = true;
        VersionManager.setRisoMode(true);
    }

    @Override
    public void prepareStart() {
        _server = new FirstSpiritServer(getEnvironment(), getRootpath(), ManagerHost.ServerType.STANDALONE);

        // init, connect and start all managers
        initManagers(_server);
    }

    @Override
    public void start() {
        // Checked before any run level change or lock, so a missing environment fails without side
        // effects.
        if (getEnvironment() == null) {
            throw new IllegalStateException("app environment not set");
        }

        // Run level goes to IN_PROGRESS before the lock is taken and to CORE_STARTED only after
        // the managers and the uptime logger are running.
        RunLevelHolder.advanceRunLevel(RunLevel.IN_PROGRESS);

        // set a file lock
        RunLevelHolder.acquireFileLock(Paths.get(_rootpath));

        _server.startManagerHost();
        final ServerManager serverManager = _server.getManager(ServerManager.class);
        logServerStartedEvent(serverManager, LOGGER);

        // The future is kept so that shutdown can cancel the periodic logging.
        _uptimeLogger = startUptimeLogger(_server.getManager(ExecutionManager.class), serverManager, LOGGER);

        RunLevelHolder.advanceRunLevel(RunLevel.CORE_STARTED);
    }

    @Override
    protected void performPostStartupTasks() {
        _server.addManagerToHost(new DownstreamManager());
        _server.getManager(DownstreamManager.class);
    }

    @Override
    public void shutdown() {
        RunLevelHolder.reduceRunLevel(RunLevel.IN_PROGRESS);
        // Null checks let shutdown run safely before start, or more than once.
        if (_uptimeLogger != null) {
            _uptimeLogger.cancel(true);
            _uptimeLogger = null;
        }
        // FsUpdate.jar is written while the manager host is still running, because it needs
        // ServerServerManager; _server is cleared afterwards so a repeated call skips this block.
        if (_server != null) {
            // write FsUpdate.jar
            final ServerServerManager serverManager = _server.getManager(ServerServerManager.class);
            serverManager.writeFsUpdateJar();

            Logging.logInfo("shutdown requested", LOGGER);
            _server.shutdownManagerHost();
            _server = null;
            Logging.logInfo("shutdown finished", LOGGER);
        }

        // The file lock is released only after the managers have stopped and the run level has
        // dropped to SHUTDOWN.
        RunLevelHolder.reduceRunLevel(RunLevel.SHUTDOWN);

        // release the file lock
        RunLevelHolder.releaseFileLock();
    }

    /**
     * Reads "<SimpleClassName>.conf" next to this class. Each trimmed line that is not empty and
     * does not start with "#" is a fully qualified manager class name, added in file order.
     */
    private void initManagers(final FirstSpiritServer server) throws ApplicationException {
        try {
            final InputStream stream = getClass().getResourceAsStream(getClass().getSimpleName() + ".conf");
            try (final LineNumberReader in = new LineNumberReader(new InputStreamReader(stream, "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    final String className = line.trim();
                    if (!(className.isEmpty() || className.startsWith("#"))) {
                        Logging.logDebug("add manager '" + className + '\'', LOGGER);

                        Class<?> clazz = Class.forName(className);
                        // Each class needs an accessible no-argument constructor and must
                        // implement CMSManager; otherwise the ClassCastException or reflective
                        // error becomes an ApplicationException.
                        CMSManager manager = (CMSManager) clazz.newInstance();
                        server.addManagerToHost(manager);
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException | ClassCastException e) {
            throw new ApplicationException(-1, e.toString(), e);
        }
    }

}
