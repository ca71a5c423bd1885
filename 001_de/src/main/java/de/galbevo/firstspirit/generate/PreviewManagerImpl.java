/*
 * Server-side preview manager that counts previews while the superclass does the rendering. It
 * follows a host lifecycle: init stores the host and checks a writable "work/preview" temp
 * directory; startManager marks the manager started, registers the JMX bean and creates the
 * statistics counter; stopManager undoes these steps. Each getPreview raises the running count
 * while it works, tags logging with the project and counts previews that finish. The nested
 * Manager reports both figures through JMX. getPreview uses the counter, so startManager must run
 * before it.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Counter;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.base.store.PreviewPathModel;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.manager.PreviewManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.statistic.ServerStatisticLogger;
import de.galbevo.firstspirit.server.storemanagement.ReadOnlyUserService;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Server side implementation of the {@link PreviewManager}.
 */
public class PreviewManagerImpl extends AbstractPreviewManager implements CMSManager {

    /**
     * Passed to Logging as the category.
     */
    private static final Class<PreviewManagerImpl> LOGGER = PreviewManagerImpl.class;

    public static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=PreviewManager";
    /**
     * Property names equal the MBean getter names without "get".
     */
    public static final String JMX_PROPERTY_AVERAGE_PREVIEWS_COUNT = "AveragePreviewCount";
    public static final String JMX_PROPERTY_RUNNING_PREVIEWS_COUNT = "RunningPreviews";

    private ManagerHost _host;
    /**
     * volatile, so isStarted sees changes made in the synchronized start and stop without taking
     * the lock.
     */
    private volatile boolean _isStarted;

    /**
     * Null until startManager creates it; Manager reports 0 while it is null.
     */
    private Counter _previews;
    /**
     * Atomic because several previews can run at once.
     */
    private final AtomicInteger _runningPreviews = new AtomicInteger();

    @Override
    protected void sync() {
    }

    /*
      Build a preview and write it to the OutputStream out.
      If webedit is true, webedit markup is written
    */
    @Override
    public void getPreview(final OutputStream out, final String contextName, final PreviewPathModel.ContentProducerNodeParameter params,
                                     final ElementInfoProvider elementInfoProvider, boolean webedit) {
        // The count goes up before rendering and down in finally, so a failing preview does not
        // stay counted. The project logging info is reset there too.
        _runningPreviews.incrementAndGet();
        ServerLogging.setProjectInfo(params.getProjectId());
        try {
            super.getPreview(out, contextName, params, elementInfoProvider, webedit);
        } finally {
            _runningPreviews.decrementAndGet();
            ServerLogging.resetProjectInfo();
        }
        // Reached only after normal completion, so failed previews are not counted.
        _previews.inc();
    }

    /*
      Get the ManagerHost
    */
    @Override
    protected ManagerProvider getHost() {
        return _host;
    }

    @Override
    protected UserService getActualUserService(final StoreManager storeManager, final long projectId) {
        // The store manager must be a ServerStoreManager for this cast; an unknown project yields
        // a null service and an IllegalArgumentException.
        final ReadOnlyUserService readOnlyUserService = ((ServerStoreManager) storeManager).getReadOnlyUserService(projectId);
        if (readOnlyUserService == null) {
            throw new IllegalArgumentException("invalid project id " + projectId);
        }
        return readOnlyUserService;
    }

    /*
      Get the Name of the PreviewManager
    */
    @Override
    public String getName() {
        return "PreviewManager";
    }

    @Override
    public void init(final ManagerHost host) {
        _host = host;
        // The result of mkdirs is not checked; the isDirectory test covers both a new and an
        // existing directory.
        final File tmpDir = new File(_host.getBaseDir(), "work" + File.separatorChar + "preview");
        tmpDir.mkdirs();
        if (!tmpDir.isDirectory()) {
            throw new IllegalStateException("cannot create preview directory");
        }
        if (!tmpDir.canWrite()) {
            throw new IllegalStateException("preview directory '" + tmpDir.getAbsolutePath() + "' is not writeable");
        }
        setTempDir(tmpDir);
    }

    /*
      Start the PreviewManager
    */
    @Override
    public synchronized void startManager() {
        // Clearing the handler makes the next getServerHandler call build a new one bound to the
        // current host.
        _serverHandler = null;
        _isStarted = true;

        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            mbs.registerMBean(new DocumentedMBean(new Manager(), ManagerMBean.class), new ObjectName(JMX_NAME));
        } catch (final InstanceAlreadyExistsException e) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("could not register mbean " + JMX_NAME + " - instance already exists", e, LOGGER);
            }
        } catch (final Exception e) {
            Logging.logError("could not register mbean " + JMX_NAME, e, LOGGER);
        }

        // The counter comes from the host's ServerStatisticLogger, so init must have set _host.
        _previews = _host.getManager(ServerStatisticLogger.class).createCounter();
    }

    /**
     * Stops the PreviewManager.
     */
    @Override
    public synchronized void stopManager() {
        _isStarted = false;
        // The running count is reset to zero on stop.
        _runningPreviews.set(0);

        // The counter is removed from the statistics logger, but the field keeps its reference.
        _host.getManager(ServerStatisticLogger.class).removeCounter(_previews);

        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            mbs.unregisterMBean(new ObjectName(JMX_NAME));
        } catch (final Exception e) {
            Logging.logWarning("couldn't unregister mbean!", e, LOGGER);
        }

        _serverHandler = null;
    }

    /*
      Is the PreviewManager started ?
    */
    @Override
    public boolean isStarted() {
        return _isStarted;
    }

    /*
      Get the managerInterface
    */
    @Override
    public Class<?> getManagerInterface() {
        return PreviewManager.class;
    }

    /*
      Get the ClientHandler of the PreviewManager
    */
    @Override
    public Class<ExtendedClientHandler> getClientHandler() {
        return ExtendedClientHandler.class;
    }

    /**
     * Built on first request and cleared by both start and stop.
     */
    private ExtendedServerHandler _serverHandler;

    /**
     * {@inheritDoc}
     */
    @Override
    public ManagerCallHandler getServerHandler() {
        if (_serverHandler == null) {
            _serverHandler = new ExtendedServerHandler(_host, this);
        }
        return _serverHandler;
    }

    /**
     * DocumentedMBean wraps Manager with this interface when the bean is registered.
     */
    @ApiDoc(since = "4.0", comment = "Statistic information for preview calculations")
    public interface ManagerMBean {
        @ApiDoc(since = "4.0", comment = "Average preview count for the last minute (cached previews not included)")
        int getAveragePreviewCount();

        @ApiDoc(since = "4.0", comment = "Count of running previews (calculations started but not yet finished) ")
        int getRunningPreviews();
    }

    /**
     * An inner class, so it reads the enclosing manager's counters directly.
     */
    public class Manager implements ManagerMBean {
        @Override
        public int getAveragePreviewCount() {
            if (_previews == null) {
                return 0;
            }
            return _previews.get();
        }

        @Override
        public int getRunningPreviews() {
            return _runningPreviews.get();
        }
    }
}
