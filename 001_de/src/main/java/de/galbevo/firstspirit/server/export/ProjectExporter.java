/*
 * Runs one project export as a server action: call() registers a JMX bean reporting the archive's
 * size, opens an appended log file, builds a tgz archive by handing itself and the stream to each
 * export handler in turn, then stores the log inside the archive as export.log. Handlers report
 * back through setStatus, log, setOperationProgress, attributes and closeables. Status, log and
 * progress all go into one ExportProgressImpl that is guarded by _logSync. getProgress returns
 * that object and installs a copy in its place. On success the log file is deleted after being
 * archived; on abort or error it is kept and the exception is put on the progress.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ExportProgress;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ClusterNode;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.action.ServerAction;
import de.galbevo.firstspirit.server.export.exporthandler.ExportHandler;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.storage.Tag;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

/**
 * Project export
 */
@SuppressWarnings("UnnecessaryFullyQualifiedName")
public class ProjectExporter implements Callable<Boolean>, ServerAction<ExportProgress, Boolean> {
    /**
     * Passed to the Logging calls as the logging source; it is a Class, not a logger instance.
     */
    private final static Class<ProjectExporter> LOGGER = ProjectExporter.class;

    /**
     * MBean name
     */
    private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=ProjectExporter";

    /**
     * Default encoding
     */
    public static final String ENCODING = "UTF-8";

    /**
     * Default IO buffer size
     */
    public static final int IO_BUFFER_SIZE = 4096;

    ///////////////////////////////////////////////////////////////////////////
    // Members

    /**
     * Project export host
     */
    private final ManagerHost _host;

    /**
     * Server export parameters
     */
    private final ServerExportParameters _exportParameters;

    /**
     * Log file
     */
    private final File _logFile;

    /**
     * Synchronize access to the log stream
     */
    private final Object _logSync;

    /**
     * Exported project
     */
    private final ProjectDTO _project;

    /**
     * Named values that handlers share during one run through setAttribute and getAttribute;
     * cleanUp empties it.
     */
    private final Map<String, Object> _attributes;

    /**
     * Resources registered by handlers through addCloseable. call() closes them in registration
     * order after the last handler; cleanUp only empties the list without closing anything.
     */
    private final List<Closeable> _closeables;

    /**
     * Log stream
     */
    private PrintWriter _logWriter;

    /**
     * Currently running?
     */
    private boolean _running;

    /**
     * Current export progress
     */
    private ExportProgressImpl _progress;

    /**
     * Tar stream
     */
    private TgzOutputStream _tarOutputStream;

    /**
     * Time the export finished in ms
     */
    private long _finishedTime = -1;

    /**
     * Process start time
     */
    private long _startTime = -1;

    /**
     * Management interface that is registered with the platform MBean server only while call()
     * runs, so the growing archive can be watched over JMX.
     */
    public interface ManagerMBean {
        @ApiDoc(comment = "Get exported bytes", since = "4.2")
        long getExportedBytes();

        @ApiDoc(comment = "Get export file parts", since = "4.2")
        int getParts();
    }

    /**
     * Inner class, so each read sees the exporter's current stream; both getters return -1 until
     * call() has created it.
     */
    public class Manager implements ManagerMBean {
        @Override public long getExportedBytes() {
            if (_tarOutputStream != null) {
                return _tarOutputStream.getBytesWritten();
            }
            return -1;
        }

        @Override public int getParts() {
            if (_tarOutputStream != null) {
                return _tarOutputStream.getParts();
            }
            return -1;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Constructors

    /**
     * Create a new instance with the given export host and parameters
     *
     * @param host             Manager host
     * @param exportParameters Export parameters to use for this export
     */
    public ProjectExporter(final ManagerHost host, final ServerExportParameters exportParameters) {
        _host = host;
        _exportParameters = exportParameters;
        _logSync = new Object();
        // Logs are named after the export's base file name. getExportLogDir throws
        // IllegalStateException if the directory cannot be created, and that aborts construction.
        _logFile = new File(getExportLogDir(), _exportParameters.getBaseFileName() + ".log");
        _progress = new ExportProgressImpl();

        // The project is looked up once here by ID; getProject, tagging and every log message use
        // this object.
        _project = getManager(ProjectManager.class).getProject(exportParameters.getProjectId());
        _attributes = new HashMap<String, Object>();
        _closeables = new ArrayList<Closeable>();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getter methods

    /**
     * Returns the server host instance assigned to this project export
     *
     * @return The server host
     */
    public ManagerHost getManagerHost() {
        return _host;
    }

    /**
     * Returns the currently exported project
     *
     * @return The currently exported project
     */
    public ProjectDTO getProject() {
        return _project;
    }

    /**
     * Get export parameters
     *
     * @return Export parameters
     */
    public ServerExportParameters getExportParameters() {
        return _exportParameters;
    }

    @Override
    public String getActionName() {
        return "Project export "+_exportParameters.getProjectId();
    }

    @Override
    public Callable<Boolean> getCallable() {
        // The exporter is its own task, so running the action means invoking call() on this
        // instance.
        return this;
    }

    @Override
    public boolean isRunning() {
        return _running;
    }

    @Override
    public long getFinishedTime() {
        return _finishedTime;
    }

    @Override
    public void cleanUp() {
        // Only empties the attribute map and the closeable list; progress, log file and archive
        // stream are left as they are.
        _attributes.clear();
        _closeables.clear();
    }

    /**
     * Get process start time
     *
     * @return Process start time
     */
    public long getStartTime() {
        return _startTime;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Code for the inner working of this class

    /**
     * Sets the current status of the progress instance.
     *
     * @param status Current status
     * @param writeStatusToLog add status to log
     */
    public void setStatus(final String status, final boolean writeStatusToLog) {
        // The timestamped line is built outside the lock. The status update and the log writes
        // happen under _logSync because getProgress may swap _progress concurrently, and a write
        // outside the lock could land on the old object.
        final String line = StringUtil.getDateString() + ' ' + status + '\n';
        synchronized (_logSync) {
            _progress.setStatus(status);
            if (writeStatusToLog) {
                _progress.log(line);
                log2File(line);
            }
        }
    }

    /**
     * Turns a fraction into a whole percent. -1 is tested first and passes through as the unknown
     * marker instead of being clamped. Values above 1 become 100 and other negatives become 0;
     * otherwise, for example, 0.456 gives round(45.6) = 46.
     */
    public void setOperationProgress(final float progress) {
        synchronized (_logSync) {
            if(progress == -1) {
                _progress.setProgress(-1);
            } else if(progress > 1) {
                _progress.setProgress(100);
            } else if(progress < 0) {
                _progress.setProgress(0);
            } else {
                _progress.setProgress(Math.round(progress*100f));
            }
        }
    }

    /**
     * Returns the live progress object and puts a copy in its place. The copy constructor takes
     * status, bytes, percent, finished flag and the same file list, but it starts with an empty
     * log and no exception. Each returned object therefore carries only the log lines and
     * exception recorded since the previous call.
     */
    public ExportProgress getProgress() {
        final ExportProgress result;
        synchronized (_logSync) {
            result = _progress;
            _progress = new ExportProgressImpl(result);
        }
        return result;
    }

    public void log(final String message) {
        final String line = de.galbevo.common.StringUtil.getDateString() + ' ' + message + '\n';
        synchronized (_logSync) {
            _progress.log(line);
            log2File(line);
        }
    }

    /**
     * Writes only while the log stream is open. Before initLogStream or after closeLogWriter,
     * lines reach only the in-memory progress log. Every caller in this class holds _logSync.
     */
    private void log2File(final String line) {
        if (_logWriter != null) {
            _logWriter.print(line);
        }
    }

    public void log(final String message, final Throwable throwable) {
        log(message, throwable, false);
    }

    /**
     * Logs the message followed by the stack trace. With forwardError, an Exception (not an Error)
     * is also set as the progress exception; call()'s catch blocks may replace it later.
     */
    public void log(final String message, final Throwable throwable, final boolean forwardError) {
        final String line = StringUtil.getDateString() + ' ' + message + '\n'+ StringUtil.stackTraceToStringWithVersionInfo(throwable) + '\n';
        synchronized (_logSync) {
            _progress.log(line);
            if (forwardError && throwable instanceof Exception) {
                _progress.setException((Exception) throwable);
            }
            log2File(line);
        }
    }

    /**
     * Initializes the log stream.
     */
    private void initLogStream() {
        if (_logWriter == null) {
            try {
                // Opens in append mode, so an existing log file with the same base name is
                // extended rather than replaced.
                final FileWriter fw = new FileWriter(_logFile, true);
                final BufferedWriter bw = new BufferedWriter(fw);
                _logWriter = new PrintWriter(bw, true);
            } catch (IOException e) {
                // On failure _logWriter stays null, so logging continues in memory only and the
                // export itself goes on.
                log("error during log stream initialization", e);
            }
        }
    }

    public CMSManager getManager(final String name) {
        // The host's result is cast to CMSManager; a manager of any other type causes a
        // ClassCastException here.
        return (CMSManager) _host.getManager(name);
    }

    public <M> M getManager(final Class<M> managerClass) {
        return _host.<M>getManager(managerClass);
    }

    public ProjectManager getProjectManager() {
        return _host.<ProjectManager>getManager(ProjectManager.class);
    }

    public UserManager getUserManager() {
        return _host.<UserManager>getManager(UserManager.class);
    }

    /**
     * Get store manager.
     * @return store manager.
     */
    public ServerStoreManager getStoreManager() {
        return _host.<ServerStoreManager>getManager(ServerStoreManager.class);
    }

    public RepositoryManager getRepositoryManager() {
        return _host.<RepositoryManager>getManager(RepositoryManager.class);
    }

    /**
     * Create tag on server or cluster host
     * @param revisionId revision id to tag
     * @param name tag name
     * @param comment tag comment
     * @return the created tag
     * @throws IOException if the tag could not be created
     */
    public Tag createTag(long revisionId, String name, String comment) throws IOException {
        // On a cluster node the tag is created through the remote RepositoryManager, otherwise
        // through the local one. Both calls pass the same project ID, revision, name, this class's
        // simple name, the comment and a null last argument.
        if (_host instanceof ClusterNode) {
            ClusterNode clusterHost = (ClusterNode) _host;
            return clusterHost.getRemoteManager(RepositoryManager.class).createTag(_project.getID(),
                    revisionId, name, this.getClass().getSimpleName(), comment,
                    null);
        }
        return getRepositoryManager().createTag(_project.getID(), revisionId, name, this.getClass().getSimpleName(), comment, null);
    }

    public Object getAttribute(final String name) {
        return _attributes.get(name);
    }

    public void setAttribute(final String name, final Object obj) {
        _attributes.put(name, obj);
    }

    public void addCloseable(final Closeable closeable) {
        _closeables.add(closeable);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implemented methods

    /**
     * Runs the project export.
     *
     * @return true if exported successfully, otherwise false
     */
    @Override
    public Boolean call() {
        // Assigned only once the archive is complete; the finally block adds whatever value it
        // holds to the progress.
        ExportFile exportFile = null;
        // Stays true only on success; both catch blocks clear it so the log file survives a failed
        // run.
        boolean deleteLogFile = true;

        try {
            // The name combines the project ID with this instance's hash code so that two exports
            // of one project normally get different beans. finally rebuilds the same name to
            // unregister it. Registration errors are only logged and never stop the export.
            final ObjectName name = new ObjectName(JMX_NAME + ",name=project_" + _project.getID() + "#" + this.hashCode());
            ManagementFactory.getPlatformMBeanServer().registerMBean(new DocumentedMBean(new Manager(), ManagerMBean.class), name);
        }
        catch (InstanceAlreadyExistsException e) {
            Logging.logError("MBean already registerd: " + e.getMessage(), LOGGER);
        }
        catch (Exception e) {
            Logging.logError("Couldn't register MBean!", e, LOGGER);
        }

        try {
            final long time = System.currentTimeMillis();
            _running = true;
            _startTime = time;

            /*
             * Do we need to put the export file into the backup directory?
             */
            final File dir = ExportUtil.getExportBackupDirectory(_host, _exportParameters.isBackup());
            final File file = new File(dir, _exportParameters.getFileName());

            // Must run before the first log call so the start line reaches the file.
            initLogStream();

            log("Starting project export of " + _project.getName());

            // archive parts of at most 1 GiB each
            _tarOutputStream = new TgzOutputStream(file, 1073741824L);
            
            // The partial flag picks the handler list; the backup type matters only later, when
            // the ExportType is chosen.
            List<ExportHandler> exportHandlers;
            if(_exportParameters.isPartialExport()) {
            	exportHandlers = ExportUtil.getPartialExportHandlers();
            } else {
            	exportHandlers = ExportUtil.getExportHandlers();
            }
            
            for (final ExportHandler handler: exportHandlers) {
                // Interruption is checked only between handlers, so a handler already running
                // completes before ExportAbortedException ends the loop.
                if(Thread.currentThread().isInterrupted()) {
                    throw new ExportAbortedException("Export interrupted");
                }
                handler.transfer(this, _tarOutputStream);
                // Resets the percentage to -1 (unknown) after each handler, so the next handler
                // starts from an unknown state.
                setOperationProgress(-1);
            }

            // Runs after all handlers and before the archive is finalized; an IOException from any
            // close fails the whole export.
            for (final Closeable closeable : _closeables) {
                closeable.close();
            }

            log("Export of " + _project.getName() + " finished in " + StringUtil.getDurationString(System.currentTimeMillis() - time));

            // The writer is flushed and closed before the file is read back, so export.log
            // includes the finish line. false keeps the file here; deletion is decided in finally.
            closeLogWriter(false);

            final FileInputStream logInputStream = new FileInputStream(_logFile);
            ExportUtil.writeExportEntry(_tarOutputStream, "export.log", logInputStream);
            logInputStream.close();
            // Closing here makes getBytesWritten and getParts final for the ExportFileImpl below;
            // finally closes the stream once more.
            _tarOutputStream.close();

            // Full exports are TGZ. Partial exports become INCREMENTAL or DIFFERENTIAL according
            // to the backup type, and stay TGZ for any other type.
            ExportFile.ExportType type = ExportFile.ExportType.TGZ;
            if (_exportParameters.isPartialExport()) {
                if (_exportParameters.getBackupType() == BackupType.INCREMENTAL) {
                    type = ExportFile.ExportType.INCREMENTAL;
                } else if (_exportParameters.getBackupType() == BackupType.DIFFERENTIAL) {
                    type = ExportFile.ExportType.DIFFERENTIAL;
                }
            }

            exportFile = new ExportFileImpl(_exportParameters.getFileName(),
                                            type,
                                            _tarOutputStream.getBytesWritten(),
                                            _tarOutputStream.getParts(),
                                            _exportParameters.isBackup(),
                                            Collections.singletonMap("ProjectName", _project.getName()));

            // false because the log writer is already closed at this point; the status is still
            // shown through the progress.
            setStatus("Export finished", false);

	        Logging.logInfo("Export of project '" + _project.getName() + "' (ID: " + _project.getID() + ") finished successfully", LOGGER);

            return true;
        } catch (ExportAbortedException e) {
            log("Project export aborted - " + e.getMessage());
            Logging.logWarning("Export of project '" + _project.getName() + "' (ID: " + _project.getID() + ") aborted - " + e.getMessage(), LOGGER);
            // Setting the exception without the lock matches no other writer of _progress;
            // deleteLogFile=false keeps the log file.
            _progress.setException(e);
            deleteLogFile = false;
        } catch (final Throwable e) {
            final String message = "Error exporting project " + _project.getName() + " - " + e;
            final String stacktrace = de.galbevo.common.StringUtil.stackTraceToStringWithVersionInfo(e);
            Logging.logError(message, e, LOGGER);
            log(message);
            log(stacktrace);
            synchronized (_logSync) {
                if(e instanceof Exception){
                    _progress.setException((Exception) e);
                } else {
                    _progress.setException(new RuntimeException(e));
                }
                deleteLogFile = false;
            }
        } finally {
            try {
                final ObjectName name = new ObjectName(JMX_NAME + ",name=project_" + _project.getID() + "#" + this.hashCode());
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
            } catch (Exception e) {
                Logging.logError("Couldn't unregister MBean!", e, LOGGER);
            }

            // The finish time and running flag are set on every path, success or failure, after
            // the bean is unregistered.
            _finishedTime = System.currentTimeMillis();
            _running = false;
            // The file entry and the finished flag are set under one lock, so a getProgress reader
            // sees both or neither.
            synchronized (_logSync) {
                _progress.addExportFile(exportFile);
                _progress.setFinished(true);
            }

            // On success this deletes the log file, whose content is already in the archive as
            // export.log; on failure it closes the writer and keeps the file.
            closeLogWriter(deleteLogFile);

            // Covers failure paths where the archive stream was left open; on success it was
            // already closed above.
            IoUtil.safeClose(_tarOutputStream);
        }

        // Reached only after a caught exception, since the success path returns true inside the
        // try.
        return false;
    }

    /**
     * Returns (and creates if it not already exists) the directory where the log files should be stored.
     *
     * @return The log directory
     */
    private File getExportLogDir() {
        // Created on first use under the host base directory; if mkdirs fails,
        // IllegalStateException propagates to the constructor.
        final File dir = new File(_host.getBaseDir(), "log/export/");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Error creating directory: " + dir);
        }
        return dir;
    }

    /**
     * Closes the log writer and deletes the file, if set so.
     *
     * @param deleteLogFile Flag for deleting the log file
     */
    private void closeLogWriter(final boolean deleteLogFile) {
        if (_logWriter != null) {
            _logWriter.flush();
            _logWriter.close();
            // Nulling the writer sends later log lines to memory only and lets a second call skip
            // the close.
            _logWriter = null;
        }

        if (deleteLogFile && _logFile != null && _logFile.exists()) {
            if (!_logFile.delete()) {
                Logging.logError("could not delete export log '" + _logFile.getName() + '\'', LOGGER);
            }
        }
    }
}
