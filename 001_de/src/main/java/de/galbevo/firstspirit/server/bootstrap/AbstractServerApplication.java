/*
 * Bootstraps a server application either directly or under the Tanuki service wrapper, then blocks
 * until the server reports itself started. start(AppEnvironment) stores the environment and
 * reaches start(String[]), through the wrapper when the wrapper.version property is set. That
 * method calls prepareStart, runs start() on a worker thread and waits for it, shutting down on
 * failure. The _started flag, set by the worker and cleared by stop, is polled by
 * waitForServerStartup before performPostStartupTasks runs.
 */
package de.galbevo.firstspirit.server.bootstrap;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.bootstrap.AppEnvironment;
import de.galbevo.common.bootstrap.Application;
import de.galbevo.common.bootstrap.ApplicationException;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Basis Application Klasse für FirstSpirit Server Application
 */
public abstract class AbstractServerApplication implements Application, WrapperListener {
    private static final Class<?> LOGGER = AbstractServerApplication.class;
    private static final String ROOT_DIR_PROPERTY = "cmsroot";

    /**
     * Chooses between the wrapper and direct start paths, and gates controlEvent.
     */
    private final boolean _isRunningWithTanukiWrapper = System.getProperty("wrapper.version") != null;
    /**
     * The field initializer runs before any constructor body, so the root path is resolved, and
     * possibly published as cmsroot, before subclass code runs.
     */
    final String _rootpath = calculateRootPath();
    private AppEnvironment _environment;
    /**
     * Volatile because the start worker thread writes it while waitForServerStartup reads it on
     * the calling thread.
     */
    private volatile boolean _started;

    AbstractServerApplication() {
        Logging.logDebug("root path: " + _rootpath, LOGGER);
    }

    @Override
    public void start(final AppEnvironment environment) throws ApplicationException {
        _environment = environment;
        if (_isRunningWithTanukiWrapper) {
            // The wrapper calls back start(String[]) on this listener, so both branches end up
            // there.
            startWithWrapper();
        } else {
            start((String[]) null);
        }

        // Allows up to 600 one-second sleeps, about ten minutes, for _started, then throws
        // IllegalStateException.
        waitForServerStartup();

        performPostStartupTasks();
    }

    void startWithWrapper() {
        WrapperManager.start(this, null);
    }

    protected abstract void performPostStartupTasks();

    @Override
    public abstract void shutdown();

    @Override
    public void controlEvent(final int event) {
        // Any control event triggers shutdown, but only when the wrapper classes are present
        // without the native wrapper process in control.
        if (_isRunningWithTanukiWrapper && !WrapperManager.isControlledByNativeWrapper()) {
            // zB. Log-out & Restart
            shutdown();
        }
    }

    @Override
    public final Integer start(final String[] args) {
        // Subclass setup runs on the calling thread before the worker starts.
        prepareStart();

        Logging.logDebug("starting server..", LOGGER);

        // start async queue
        final ExecutorService executorService = Executors.newCachedThreadPool(ConfigurableThreadFactory.create(getClass().getName() + "#start", true));

        // submit execution
        final Future<?> startFuture = executorService.submit(new Runnable() {
            @Override
            public void run() {
                AbstractServerApplication.this.start();
                // Set only when start() returns normally; a throw leaves it false.
                _started = true;
            }
        });

        // wait for completion, with close on error
        try {
            waitForStart(startFuture);
        } catch (final ApplicationException e) {
            Logging.logError("shutting down because of start failure: " + e, LOGGER);
            // Shutdown runs before the exception propagates, so a partial startup is torn down.
            shutdown();
            throw e;
        } finally {
            // shutdownNow interrupts the worker if it is still running; after a normal get it has
            // already finished.
            executorService.shutdownNow();
        }

        // A null result tells the wrapper that startup succeeded and the application should keep
        // running.
        return null;
    }

    private void waitForServerStartup() {
        int secondsToWait = 600;
        while (!_started && secondsToWait > 0) {
            IOUtil.sleep(1000L);
            secondsToWait--;
        }

        if (!_started) {
            throw new IllegalStateException("Timeout waiting for server startup!");
        }
    }

    public abstract void prepareStart();

    public abstract void start();

    @Override
    public final int stop(int exitCode) {
        shutdown();
        _started = false;

        return exitCode;
    }

    /**
     * ApplicationExceptions thrown by start() are rethrown as they are and other causes are
     * wrapped. On interruption, the thread's interrupt flag is restored before failing.
     */
    private void waitForStart(final Future<?> startFuture) throws ApplicationException {
        try {
            startFuture.get();
            Logging.logDebug("server started", LOGGER);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApplicationException("start process interrupted", e);
        } catch (final ExecutionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof ApplicationException) {
                throw (ApplicationException) cause;
            } else {
                throw new ApplicationException("starting application failed", cause);
            }
        }
    }

    /**
     * Uses the cmsroot property if set; otherwise it takes the parent of the absolute path of a
     * dummy name, which is the working directory, and writes it back to cmsroot so later readers
     * agree. The result is normalized, so /opt/fs/./bin/.. becomes /opt/fs.
     */
    private String calculateRootPath() {
        String rootpath = System.getProperty(ROOT_DIR_PROPERTY, null);
        if (rootpath == null) {
            // fallback: use current working directory
            rootpath = new File(new File("dummy").getAbsolutePath()).getParent();
            if (rootpath == null) {
                throw new ApplicationException(-1, "Cannot determine current working directory!");
            }
            System.setProperty(ROOT_DIR_PROPERTY, rootpath);
            Logging.logDebug("using current working directory \"" + rootpath +
                    "\" as " + ROOT_DIR_PROPERTY + '.', LOGGER);
        }
        return Paths.get(rootpath).normalize().toString();
    }

    public AppEnvironment getEnvironment() {
        return _environment;
    }

    String getRootpath() {
        return _rootpath;
    }

    public static void logServerStartedEvent(final ServerManager serverManager, final Class<?> logger) {
        Logging.logInfo("", logger);
        Logging.logInfo("FirstSpirit Server Version " + VersionManager.getDisplayVersionWithRevision() +
                " is running using TCP port " + serverManager.getProperty("SOCKET_PORT") +
                " for SOCKET and " + serverManager.getProperty("HTTP_PORT") + " for HTTP", logger);
        Logging.logInfo("FirstSpirit Server started successfully!", logger);
        Logging.logInfo("", logger);
    }

    @SuppressWarnings("UnnecessaryBoxing")
    public static ScheduledFuture<?> startUptimeLogger(final ExecutionManager executionManager, final ServerManager serverManager, final Class<?> logger) {

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Both values are Runtime MXBean attributes fetched through the server manager:
                // Uptime in milliseconds and StartTime in epoch milliseconds, the latter also
                // shown as a local date.
                final long uptime = (Long) serverManager.getServerInfo(ManagementFactory.RUNTIME_MXBEAN_NAME, "Uptime");
                final long startTime = (Long) serverManager.getServerInfo(ManagementFactory.RUNTIME_MXBEAN_NAME, "StartTime");

                final NumberFormat numberFormat = NumberFormat.getInstance();
                final DateFormat dateFormat = DateFormat.getDateTimeInstance();
                Logging.logInfo("Uptime " + numberFormat.format(uptime) + ", StartTime " + numberFormat.format(startTime) + " (" + dateFormat.format(new Date(startTime)) + ')', logger);
            }
        };

        long oneHour = 3600000;
        // The first line is logged at once (delay 0), then every 3,600,000, which is one hour in
        // milliseconds.
        return executionManager.scheduleAtFixedRate(
                runnable,
                "UptimeLogger",
                0L,
                oneHour
        );
    }
}
