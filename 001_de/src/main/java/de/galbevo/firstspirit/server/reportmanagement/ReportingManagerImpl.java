/*
 * Collects logged errors from the server's root logger into a bounded buffer and turns them into
 * report files under the log directory's report folder. Reports are written when the buffer fills,
 * when a caller forces one, before a compaction run and once more on shutdown. Every report is
 * built and written on one single-thread executor, so writes happen one at a time in submission
 * order. On a cluster node each report is also streamed to the remote reporting manager. A JMX
 * MBean exposes listing, generation and compaction statistics. startManager must run after init,
 * because it uses the executor, collector and directory that init sets up.
 */
package de.galbevo.firstspirit.server.reportmanagement;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.LogLevel;
import de.galbevo.common.VersionInfo;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.common.util.SystemSettings;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryRunningException;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.DefaultClientHandler;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.ReportingManager;
import de.galbevo.firstspirit.manager.ServerInformation;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.report.CollectorListener;
import de.galbevo.firstspirit.report.CompactionStorage;
import de.galbevo.firstspirit.report.ExceptionCollectorEntry;
import de.galbevo.firstspirit.report.Report;
import de.galbevo.firstspirit.report.ReportFile;
import de.galbevo.firstspirit.report.ReportFileImpl;
import de.galbevo.firstspirit.report.ReportUtil;
import de.galbevo.firstspirit.report.XmlSystemReportImpl;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.ClusterNode;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ServerShuttingDownException;
import de.galbevo.firstspirit.server.logging.LoggingUtil;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import org.apache.commons.lang.time.FastDateFormat;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.management.ThreadInfo;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import org.apache.log4j.Logger;

/**
 * Server side reporting manager collecting logged errors into report files.
 */
public class ReportingManagerImpl extends AbstractManager implements ReportingManager, CollectorListener {
    /**
     * Logging key passed to every Logging call in this class; it is a class object, not a logger
     * instance.
     */
    private static final Class<?> LOGGER = ReportingManagerImpl.class;
    /**
     * Object name used both to register the MBean in startManager and to unregister it in
     * stopManager, so the two must stay identical.
     */
    private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=ReportingManager";

    /**
     * Shared empty deadlock array handed to the report builders; createServerReport does not read
     * its contents.
     */
    private static final ThreadInfo[] EMPTY_THREAD_INFO_ARRAY = new ThreadInfo[0];
    /**
     * Buffer capacity for the exception collector; onCollect writes a report once the collected
     * count equals this capacity, so by default every 50th error triggers one.
     */
    private static final int ENTRY_BUFFER_CAPACITY = 50;

    /**
     * Maximum time in milliseconds (30 * 1000 = 30,000) that a blocking generateReport waits for
     * the executor to finish; after that the caller gets null while the task keeps running.
     */
    private static final int GENERATE_REPORT_WAIT_TIMEOUT = 30 * 1000;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; package-visible so other classes in this package can use it,
     * since nothing in this class reads it.
     */
    static final int THIRTY_MINUTES_LOOK_AHEAD = 30 * 60 * 1000;

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int before widening; if the
     * last bundle submit is at least this old, transmitTimedOutPendingBundles starts the
     * compaction schedule entry.
     */
    static final long NO_COMPACTION_RUN_TRESHOLD = 7 * 24 * 60 * 60 * 1000;

    /** filter used to find only report files */
    private final FileFilter _reportFileFilter = new ReportFileFilter();

    /** the comparator used to order the reports by date */
    private final Comparator<ReportFile> _reportFileComparator = new ReportFileDateComparator();

    /**
     * Path to the report directory
     */
    private String _reportingDir;

    /**
     * Created once in init and reused across stop/start cycles; it receives root-logger events
     * only while reporting is enabled and the manager is started.
     */
    private ServerExceptionCollector _exceptionCollector;

    /**
     * Holds the single Compaction instance, created on the first executeCompaction call and reused
     * afterwards; it is only written inside the synchronized executeCompaction.
     */
    private final AtomicReference<Compaction> _compaction = new AtomicReference<>();

    /**
     * Single-thread executor that serializes report writing; stopManager shuts it down and
     * startManager replaces it if it is already shut down.
     */
    private ExecutorService _executorService;

    /**
     * Assigned as the last step of startManager, so it stays unset if an earlier step there
     * throws; the MBean statistics and transmitTimedOutPendingBundles read it.
     */
    private CompactionStorage _compactionStorage;

    /**
     * Time of the last report, reset when the manager starts and updated whenever
     * createServerReport builds a report on the executor thread.
     */
    private long _lastReportTime;

    static {
        // force the JDK's built-in StAX implementations
        System.setProperty(XMLInputFactory.class.getName(), "com.sun.xml.internal.stream.XMLInputFactoryImpl");
        // These properties are JVM-wide, so every later StAX factory lookup through the system
        // property resolves to these classes, not only lookups made by this manager.
        System.setProperty(XMLOutputFactory.class.getName(), "com.sun.xml.internal.stream.XMLOutputFactoryImpl");
    }

    /**
     * Server-side call handler bound to this instance, so remote calls on the ReportingManager
     * interface reach the methods below.
     */
    @Override
    public ManagerCallHandler _getServerHandler() {
        return new DefaultServerHandler(getHost(), this);
    }

    @Override
    public Class<? extends ManagerCallHandler> getClientHandler() {
        return DefaultClientHandler.class;
    }

    @Override
    public String getName() {
        return "ReportingManager";
    }

    @Override
    public void init(ManagerHost host) {
        // The host must be set first because the collector and the log directory lookup below both
        // depend on it.
        super.init(host);

        // Executor is created here as well as in startManager, so a manager that is initialized
        // but never started still has one for stopManager to shut down.
        _executorService = Executors.newSingleThreadExecutor(new ReportingManagerThreadFactory());

        _exceptionCollector = new ServerExceptionCollector(getHost(), ENTRY_BUFFER_CAPACITY, LogLevel.ERROR);
        final String logDirectory = LoggingUtil.getLogDir(host);
        // The log directory string is joined directly with "report", so it is expected to end with
        // a separator already.
        _reportingDir = logDirectory + "report";
    }

    @Override
    public void startManager() {
        // Every failure inside this block, including a directory that cannot be created, is caught
        // below and only logged, so startup of the host continues.
        try {

            // replace the executor service if it has been shut down before
            if (_executorService.isShutdown()) {
                _executorService = Executors.newSingleThreadExecutor(new ReportingManagerThreadFactory());
            }

            // Minimum level for collected entries, read from the "reporting.level" server property
            // with ERROR as default, then trimmed and upper-cased; for example " warn " becomes
            // "WARN".
            String minLogLevel;
            try {
                final ServerManager serverManager = getHost().getManager(ServerManager.class);
                minLogLevel = serverManager.getProperty("reporting.level", LogLevel.ERROR.name()).trim()
                        .toUpperCase(Locale.ENGLISH);
                Logging.logInfo("using log level " + minLogLevel, LOGGER);
            } catch(RuntimeException e) {
                // Any runtime failure while reading the property falls back to ERROR, so the
                // collector always receives a level name.
                minLogLevel = LogLevel.ERROR.name().toUpperCase(Locale.ENGLISH);
                Logging.logInfo("fallback to log level ERROR - " + e, LOGGER);
            }

            // Restarts the report clock so getLastReportTimestamp reflects this start rather than
            // an earlier run.
            _lastReportTime = System.currentTimeMillis();

            _exceptionCollector.setLogLevel(LogLevel.fromLogName(minLogLevel));

            // Throws IllegalStateException when the directory is missing and mkdirs fails; the
            // outer catch logs it and the remaining steps, including compaction storage setup, are
            // skipped.
            createReportingDirIfAbsent();

            if(isReportingEnabled()) {

                // make sure the DiscoveryManager is available
                getManager(DiscoveryManager.class);

                // register via jmx MBean
                try {
                    getMBeanServer().registerMBean(
                            new DocumentedMBean(new Manager(this), ManagerMBean.class),
                            new ObjectName(JMX_NAME));
                } catch(InstanceAlreadyExistsException e) {
                    Logging.logError("MBean already registered: " + e.getMessage(), LOGGER);
                } catch(Exception e) {
                    Logging.logError("Couldn't register MBean!", e, LOGGER);
                }

                // The listener is attached before the collector joins the root logger, so the
                // first event the collector receives can already trigger onCollect.
                _exceptionCollector.addListener(this);

                Logger.getRootLogger().addAppender(_exceptionCollector);
            } else {
                Logging.logInfo("Reporting disabled.'reporting.disabled'", LOGGER);
            }

            // Super start runs whether or not reporting is enabled, so the manager counts as
            // started even with reporting switched off.
            super.startManager();

            // Compaction storage is initialized even when reporting is disabled, so the MBean
            // statistics and getCompactionStorage can use it either way.
            _compactionStorage = CompactionStorage.init(_reportingDir);

        } catch(Throwable t) {
            // do not propagate start failures to the caller
            Logging.logWarning("Unable to start ReportingManager - " + t, t, LOGGER);
        }
    }

    /**
     * Used before report files are written so that a report directory deleted while running is
     * created again; it fails only when the directory is absent and mkdirs returns false.
     */
    private void createReportingDirIfAbsent() {
        final File reportDir = new File(_reportingDir);
        if(!reportDir.exists() && !reportDir.mkdirs()) {
            throw new IllegalStateException("Error creating directory: " + reportDir);
        }
    }

    @Override
    public void stopManager() {
        // The final forced report is written before the appender and listener are detached, so
        // errors collected up to this point still end up in a file; this call can block for up to
        // the generation timeout.
        if(isReportingEnabled()) {
            // generate a final report
            generateReport(true);

            // The appender is removed by name rather than by reference, so this only detaches the
            // collector if it is registered under this name.
            Logger.getRootLogger().removeAppender("ServerReportingAppender");

            _exceptionCollector.removeListener(this);
            _exceptionCollector.shutdown();
        }

        // Shut down after the final report has been submitted, so that report task is still
        // accepted; tasks already queued still run.
        _executorService.shutdown();

        try {
            if(isReportingEnabled()) {
                final ObjectName name = new ObjectName(JMX_NAME);
                final MBeanServer mBeanServer = getMBeanServer();
                if(mBeanServer.isRegistered(name)) {
                    mBeanServer.unregisterMBean(name);
                }
            }
        } catch(RuntimeException | MalformedObjectNameException | MBeanRegistrationException | InstanceNotFoundException e) {
            Logging.logError("Couldn't unregister MBean!", e, LOGGER);
        } finally {
            // Super stop runs in finally, so a failing MBean unregistration never keeps the
            // manager from stopping.
            super.stopManager();
        }
    }

    /**
     * Decides enablement in three cases: property absent and license user without the checked
     * substring gives false; property absent with it gives true; property present gives the
     * inverse of "reporting.disabled". For example, reporting.disabled=true disables reporting
     * whatever the license user is.
     */
    @Override
    public boolean isReportingEnabled() {
        final ServerManager serverManager = getHost().getManager(ServerManager.class);

        // Matching is case-insensitive because the license user name is lower-cased with a fixed
        // locale before the substring test.
        final boolean isEsLicense = serverManager.getLicenseUser().toLowerCase(Locale.ENGLISH).contains("e-spirit");
        if(!isReportingPropSet(serverManager) && (!isEsLicense)) {
            return false;
        }

        if(!isReportingPropSet(serverManager) && isEsLicense) {
            // default for es license - reporting activated
            return true;
        }

        return !serverManager.getBooleanProperty("reporting.disabled", false);
    }

    /**
     * Checks whether the property reporting.disabled is set.
     * 
     * @param serverManager the server manager testing for the requested prop
     * @return true if this prop is in use otherwise false.
     */
    private static boolean isReportingPropSet(final ServerManager serverManager) {
        // Presence is detected by calling the one-argument lookup and treating an
        // IllegalArgumentException as "not set"; any other exception propagates to the caller.
        try {
            serverManager.getBooleanProperty("reporting.disabled");
            return true;
        } catch(IllegalArgumentException ignored) {
            return false;
        }
    }

    @Override
    public Class<?> getManagerInterface() {
        return ReportingManager.class;
    }

    /**
     * Supplies the report file date pattern used both to build file names and to format dates in
     * the MBean listing.
     */
    private static FastDateFormat getReportFileDateFormat() {
        return REPORT_FILE_DATE_FORMAT;
    }

    @Override
    public String getReportingDir() {
        return _reportingDir;
    }

    /**
     * Creates a report filename suggestion while getting the date from millisSinceEpoch. This method does
     * not check the file system is for a file with this name.
     * 
     * @param pid the PID of the manager's host
     * @param extension the file extension, null for default fsr extension.
     * @param millisSinceEpoch millis Since Epoch
     * @return file name with date
     */
    private static String makeReportFilename(final String pid, final String extension, final long millisSinceEpoch) {
        // The host part is whatever follows the first '@' in the pid; for example "4711@node1"
        // yields "node1". A pid without '@' gives indexOf -1, so the whole pid is kept.
        String dateString = getReportFileDateFormat().format(millisSinceEpoch);
        String hostname = pid.substring(pid.indexOf('@') + 1);
        // A null extension produces the ".fsr" suffix that ReportFileFilter recognizes; any other
        // extension produces a file that getReports does not list.
        return "fs_report_" + hostname + '_' + dateString + (extension == null ? ".fsr" : '.' + extension);
    }

    /**
     * Creates a report file name while getting the date from <code>System.currentTimeMillis()</code>. Checks the file system if there is file
     * with that name and increments the timestamp if needed.
     * 
     * @param pid the PID of the manager's host
     * @param extension file extension - or null for default format.
     * @return the report file name
     * @see #makeReportFilename(String, String, long)
     */
    private File makeReportFile(final String pid, final String extension) {
        // Starts from the current time and moves forward one millisecond per collision until a
        // name is free, so two reports written in the same millisecond do not overwrite each
        // other.
        long millis = System.currentTimeMillis();
        File file = new File(getReportingDir(), makeReportFilename(pid, extension, millis));
        while(file.exists()) {
            file = new File(getReportingDir(), makeReportFilename(pid, extension, ++millis));
        }
        return file;
    }

    /**
     * Saves the message as a new ".fsr" file; it returns null when the new file name cannot be
     * parsed back into a ReportFile, while the file itself stays on disk.
     */
    public ReportFile writeReport(final String message, final String pid) {
        ReportFile reportFile = null;
        try {
            final File file = makeReportFile(pid, null);
            FileUtilities.saveStringToFile(file, message);
            reportFile = new ReportFileImpl(file);
        } catch(ParseException e) {
            Logging.logInfo("ReportFile creation failed.", e, LOGGER);
        }
        return reportFile;
    }

    /**
     * Copies the file into the report directory under a new name that keeps its extension, and
     * returns null if the copy or the name parsing fails.
     */
    public ReportFile writeReport(final File file, final String pid) {
        try {
            createReportingDirIfAbsent();
            final String extension = FileUtilities.extractExtension(file.getAbsolutePath());
            final File dest = makeReportFile(pid, extension);
            final boolean copyFile = IoUtil.copyFile(file, dest);
            if(!copyFile) {
                return null;
            }
            return new ReportFileImpl(dest);
        } catch(ParseException e) {
            Logging.logInfo("ReportFile creation failed.", e, LOGGER);
        } finally {
            // The source file or tree is deleted in every case, including a failed copy, so
            // callers must not use it afterwards.
            IoUtil.deleteTree(file);
        }
        return null;
    }

    /**
     * Stores the stream as a new ".fsr" report and returns true only if both the copy and the
     * parsing of the new name succeed; the stream is always closed, even on failure.
     */
    @Override
    public boolean writeReport(final InputStream stream, final String pid) {
        boolean done = false;
        try {
            createReportingDirIfAbsent();
            final File dest = makeReportFile(pid, null);
            try {
                FileOutputStream out = new FileOutputStream(dest);
                IoUtil.copyStream(stream, out, true);
                // The ReportFileImpl is built only to check that the new name parses; a
                // ParseException here leaves done false.
                new ReportFileImpl(dest);
                done = true;
            } catch(IOException e) {
                Logging.logInfo("Saving report stream failed.", e, LOGGER);
            }
        } catch(ParseException e) {
            Logging.logInfo("ReportFile creation failed.", e, LOGGER);
        } finally {
            IoUtil.safeClose(stream);
        }
        return done;
    }

    /**
     * Convenience overload; both dates must be non-null because they are converted with getTime.
     */
    public List<ReportFile> getReports(final ReportType type, final Date fromDate, final Date untilDate) {
        return getReports(type, fromDate.getTime(), untilDate.getTime());
    }

    @Override
    public List<ReportFile> getReports(final ReportType type, final long fromDate, final long untilDate) {
        // Includes a file when the type is BOTH or equal to the file's type and its date lies in
        // the inclusive range from..until; files whose names do not parse are logged and skipped.
        final List<ReportFile> result = new ArrayList<ReportFile>();
        final File dir = new File(getReportingDir());
        final File[] files = dir.listFiles(_reportFileFilter);
        // listFiles returns null when the directory is missing or cannot be read, and the result
        // is then simply an empty list.
        if(files != null) {
            for(File file : files) {
                if(file != null) {
                    try {
                        final ReportFile reportFile = new ReportFileImpl(file);
                        final long reportDate = reportFile.getReportDate();
                        if((type == ReportType.BOTH || type == reportFile.getReportType()) && (reportDate >= fromDate) && (reportDate <= untilDate)) {
                            result.add(reportFile);
                        }
                    } catch(ParseException e) {
                        Logging.logError("ParsingError: ReportFile creation failed. file=" + file.getName(), e, LOGGER);
                    }
                }
            }
        }
        // Sorted by report date in ascending order, so the oldest report comes first.
        result.sort(_reportFileComparator);
        return result;
    }

    @Override
    public ReportFile getReportByName(final String simpleReportName) {
        // Linear scan over all reports that returns the first one whose simple name matches, or
        // null.
        final List<ReportFile> allReports = getAllReports();
        for(ReportFile reportFile : allReports) {
            if(reportFile.getSimpleName().equals(simpleReportName)) {
                return reportFile;
            }
        }
        return null;
    }

    @Override
    public void clearReports(ReportType type, final long fromDate, final long untilDate) {
        // Deletion uses the same selection as getReports; a file that cannot be deleted is only
        // logged at debug level and the loop moves on.
        final List<ReportFile> reports = getReports(type, fromDate, untilDate);
        if(Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Clear reportFiles fromDate=" + fromDate + ", untilDate=" + untilDate, LOGGER);
        }
        for(ReportFile report : reports) {
            if(!report.delete()) {
                Logging.logDebug("Could not delete physical reportFile. Not critical!", LOGGER);
            } else {
                if(Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("Deleted reportFile=" + report, LOGGER);
                }
            }
        }
    }

    @Override
    public void clearAllReports() {
        // The upper bound is 100 ms past now so that a report stamped in this same moment still
        // falls inside the inclusive range.
        clearReports(ReportType.BOTH, 0, System.currentTimeMillis() + 100);
    }

    @Override
    public List<ReportFile> getAllReports() {
        return getReports(ReportType.BOTH, 0, System.currentTimeMillis() + 100);
    }

    public File getReportFile(final String filename) {
        // Matches on the full file name and returns a new File for it, or null when no listed
        // report matches.
        final List<ReportFile> allReports = getAllReports();
        for(ReportFile reportFile : allReports) {
            if(reportFile.getFilename().equals(filename)) {
                return new File(reportFile.getFilename());
            }
        }
        return null;
    }

    /**
     * Creates a new SystemReport with the current error collector entries.
     * 
     * @param deadlocks list of threads in deadlock situation
     * @param forced whether the report was forced
     * @return the report
     */
    private Report createServerReport(final ThreadInfo[] deadlocks, final boolean forced) {
        // Takes a copy of the buffered entries and then empties the collector, so each collected
        // entry goes into one report only.
        final List<ExceptionCollectorEntry> exceptionEntries = new ArrayList<ExceptionCollectorEntry>(_exceptionCollector.getEntries());
        _exceptionCollector.clear();

        final DiscoveryManager discoveryManager = getManager(DiscoveryManager.class);
        final ServerInformation ownServerInformation = discoveryManager.getOwnServerInformation();

        final ServerXmlReportDataImpl report =
            new ServerXmlReportDataImpl(getHost(), ownServerInformation, discoveryManager.getOwnModulesInformation(), exceptionEntries);

        final Report xmlSystemReport = new XmlSystemReportImpl(report);
        // The same timestamp is used for _lastReportTime and the report's own time stamp.
        _lastReportTime = System.currentTimeMillis();
        xmlSystemReport.setCreator(ReportingManager.class.getSimpleName() + " - ("
            + getHost().getManager(ServerManager.class).getSystemProperty("HOSTNAME") + ") "
            + ReportUtil.getRuntimeMXBeanName());
        xmlSystemReport.setTimeStamp(_lastReportTime);
        final String isoText;
        // The comment gets an " (I)" marker when the server manager reports RISO mode; for example
        // a forced report ends with "(I); forced=true".
        if(getManager(ServerManager.class).isRisoMode()) {
            isoText = " (I)";
        } else {
            isoText = "";
        }
        String comment =
            "Server-Report: " + ownServerInformation.getServerName() + '/' + ownServerInformation.getHostname() + ' ' + VersionInfo
                .getFullSystemInfoString() + isoText + "; forced=" + forced;
        xmlSystemReport.setComment(comment);
        // The thread dump field is set to an empty string, so reports from this path carry no
        // thread information.
        xmlSystemReport.setThreadDump("");
        return xmlSystemReport;
    }

    /**
     * Creates a Report with error informations without data on deadlocks
     * 
     * @return the report
     */
    public Report createServerReport() {
        return createServerReport(EMPTY_THREAD_INFO_ARRAY, false);
    }

    /**
     * Creates a Report with error informations without data on deadlocks.
     * 
     * @param force whether the report was forced
     * @return the report
     */
    private Report createServerReport(final boolean force) {
        return createServerReport(EMPTY_THREAD_INFO_ARRAY, force);
    }

    /**
     * @return the timestamp of the last report
     */
    public long getLastReportTimestamp() {
        return _lastReportTime;
    }

    @Override
    public CompactionState executeCompaction() {
        return executeCompaction(0);
    }

    @Override
    public synchronized CompactionState executeCompaction(long maxRuntimeMillis) {

        // Returns REPORTING_DISABLED without flushing the buffer or creating a compaction when
        // reporting is off.
        if(!isReportingEnabled()) {
            Logging.logInfo("reporting disabled - abort compaction", LOGGER);
            return CompactionState.REPORTING_DISABLED;
        }

        // write the currently collected entries into a report before compacting
        if(_exceptionCollector.getEntries().size() >= 1) {
            // A non-forced, blocking generation, so the entries are on disk (or the 30 s wait has
            // passed) before compaction starts.
            generateReport();
        }

        if(_compaction.get() == null) {
            // The runtime limit is used only when the instance is first created; later calls reuse
            // that instance with the limit from the first call.
            final Compaction.CompactionParam param = new Compaction.CompactionParam(this, getHost(), maxRuntimeMillis);
            _compaction.set(new Compaction(param));
        }

        return _compaction.get().invoke();
    }

    @Override
    public void onCollect(CollectorEvent event) {
        // Triggers on equality only, so a report is written the moment the buffer reaches its
        // capacity and not again until the count comes back to it.
        final int capacity = _exceptionCollector.getCapacity();
        if(capacity == event.getCount()) {
            generateReport();
        }
    }

    /**
     * Non-forced and blocking: it does nothing when the buffer is empty.
     */
    private ReportFile generateReport() {
        return generateReport(false);
    }

    @Override
    public ReportFile generateReport(final boolean force) {
        return generateReport(force, false);
    }

    /**
     * Submits the task and returns at once; the report is written later on the executor thread.
     */
    @Override
    public void nonBlockingGenerateReport(final boolean force) {
        generateReport(force, true);
    }

    private ReportFile generateReport(final boolean force, final boolean nonBlocking) {
        // A non-forced request with an empty buffer returns null without submitting work or
        // checking pending bundles.
        if(!force && _exceptionCollector.getEntries().isEmpty()) {
            // already empty - or not forced - nothing to do.
            return null;
        }
        Logging.logInfo("generating report ...", LOGGER);
        ReportFile reportFile = null;

        try {
            // Runs on the single executor thread, so createServerReport and the file writes never
            // overlap with another report task.
            Callable<ReportFile> task = () -> {
                Report report = createServerReport(force);
                // A cluster node first streams the report to the remote manager and then keeps a
                // local copy; an IOException skips the local copy and the task returns null.
                if(getHost() instanceof ClusterNode) {
                    try {
                        final FixedLengthInputStream stream = FixedLengthInputStream.create(Objects.requireNonNull(report.toFile()));
                        try {
                            final ReportingManager remoteManager = ((ClusterNode)getHost()).getRemoteManager(ReportingManager.class);
                            remoteManager.writeReport(stream, report.getName());
                            // writeReport deletes the file produced by toFile once it has been
                            // copied into the report directory.
                            return writeReport(Objects.requireNonNull(report.toFile()), report.getName());
                        } finally {
                            IoUtil.safeClose(stream);
                        }
                    } catch(IOException e1) {
                        Logging.logError("Failed to send error report: " + e1, e1, LOGGER);
                    }
                } else {
                    return writeReport(Objects.requireNonNull(report.toFile()), report.getName());
                }
                return null;
            };
            final Future<ReportFile> result = _executorService.submit(task);
            if(nonBlocking) {
                // Returning here still runs the finally block below, so pending bundles are
                // checked for non-blocking calls too.
                return null;
            }
            // Waits at most GENERATE_REPORT_WAIT_TIMEOUT; a timeout returns null while the task
            // keeps running and writes its file later.
            reportFile = result.get(GENERATE_REPORT_WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch(InterruptedException e) {
            Logging.logDebug("Report generation unexpectedly interrupted.", e, LOGGER);
        } catch(TimeoutException e) {
            Logging.logDebug(
                "Report generation failed due to timeout on retrieving the computation result. No problem, report has been async generated.",
                e,
                LOGGER);
        } catch(Exception e) {
            Logging.logDebug("Report generation failed.", e, LOGGER);
        }
        finally {
            // Runs after every submitted generation, whatever its outcome.
            transmitTimedOutPendingBundles();
        }
        return reportFile;
    }

    /**
     * Starts the report compaction schedule only when reporting is enabled and the last submit is
     * at least seven days old; for example a last submit eight days ago gives 691,200,000 ms
     * elapsed, which is above the 604,800,000 threshold.
     */
    private void transmitTimedOutPendingBundles() {
        if (!isReportingEnabled()) {
            return;
        }
        final CompactionStorage.CompactionInformation compactionInformation = getCompactionStorage().getCompactionInformation();
        if ((System.currentTimeMillis() - compactionInformation.getLastSubmit()) < NO_COMPACTION_RUN_TRESHOLD) {
            return;
        }
        try {
            ScheduleManager scheduleManager = getManager(ScheduleManager.class);
            final List<ScheduleEntryDTO> schedule = scheduleManager.getSchedule(false);
            for (ScheduleEntryDTO scheduleEntry : schedule) {
                // Schedule entries are matched by their exact display name; every matching entry
                // that is not already running is set active and started.
                if ("Report compaction".equals(scheduleEntry.getName())) {
                    if (!scheduleManager.isScheduleEntryRunning(scheduleEntry.getId())) {
                        scheduleEntry.setActive(true);
                        try {
                            scheduleManager.start(scheduleEntry);
                        } catch (ScheduleEntryRunningException e) {
                            Logging.logDebug("Transmitting timed out pending report bundles failed!", e, LOGGER);
                        }
                    }
                }
            }
        } catch (ServerShuttingDownException e) {
            Logging.logDebug("Transmitting pending report bundles failed - server ist shutting down. Could not get ScheduleManager any more.", e, LOGGER);
        }
    }

    /**
     * Package-visible accessor used by the MBean for buffer statistics.
     */
    ServerExceptionCollector getCollector() {
        return _exceptionCollector;
    }

    @Override
    public void collect(final String throwable, final long timestamp, final String message, final String logLevel) {
        // Passes externally supplied entries into the same collector, so they count toward the
        // buffer capacity and can trigger onCollect.
        getCollector().collect(throwable, timestamp, message, logLevel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompactionStorage getCompactionStorage() {
        return _compactionStorage;
    }

    /**
     * A simple filter for report files.
     * 
     */
    private static class ReportFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // The suffix check ignores case because the name is lower-cased with a fixed locale,
            // so ".FSR" files are accepted as well.
            String name = file.getName().toLowerCase(Locale.ENGLISH);
            return name.endsWith(".fsr");
        }
    }

    /**
     * Helper class used to compare two report files by date.
     * 
     */
    private static class ReportFileDateComparator implements Comparator<ReportFile>, Serializable {
        private static final long serialVersionUID = -1L;

        @Override
        public int compare(ReportFile f1, ReportFile f2) {
            // Dates are boxed so that Long.compareTo gives the ascending order without subtraction
            // overflow.
            Long d1 = f1.getReportDate();
            Long d2 = f2.getReportDate();
            return d1.compareTo(d2);
        }
    }

    /**
     * JMX management view; each ApiDoc comment becomes the description shown for that operation or
     * attribute.
     */
    public interface ManagerMBean {
        @ApiDoc(comment = "Generate a a new server report.", since = "4.2")
        File generateReport();

        @ApiDoc(comment = "Get count of all report actually stored on the server side of life", since = "4.2")
        int getReportCount();

        @ApiDoc(comment = "Get reports from/until date", since = "4.2")
        List<String> getReports(long fromDate, long untilDate);

        @ApiDoc(comment = "List all reports actually stored on the server side of life", since = "4.2")
        Map<String, String> listReports();

        @ApiDoc(comment = "Clear all reports actually stored on the server side of life", since = "4.2")
        String clearReports();

        @ApiDoc(comment = "The collector ring buffer capacity. If filled a report will be written.", since = "4.2")
        int getBufferCapacity();

        @ApiDoc(comment = "The collector ring buffer capacity. If filled a report will be written.", since = "4.2")
        int getBufferCharge();

        @ApiDoc(comment = "The over all compacted error count.", since = "4.2")
        int getTotalErrorCount();

        @ApiDoc(comment = "The over all compacted duplicate error count.", since = "4.2")
        int getTotalDuplicateCount();

        @ApiDoc(comment = "The compacted error count.", since = "4.2")
        int getTotalCompactedErrorCount();

        @ApiDoc(comment = "The timestamp of the last compacted error.", since = "4.2")
        String getLastErrorTimestamp();

        @ApiDoc(comment = "The timestamp of the last compaction run.", since = "4.2")
        String getLastCompactionTimeStamp();

        @ApiDoc(comment = "The timestamp of the last report submit/upload.", since = "4.2")
        String getLastSubmitTimeStamp();

        @ApiDoc(comment = "The over all compaction time.", since = "4.2")
        String getTotalCompactionTime();

        @ApiDoc(comment = "The average compaction time per report.", since = "4.2")
        String getAverageCompactionTime();

        @ApiDoc(comment = "Start report(s) compaction. WARNING: this may take some time and may cpu intensive.", since = "4.2")
        String executeCompaction();

        @ApiDoc(comment = "Last compaction end timestamp.", since = "4.2")
        String getLastCompactionEndTime();

        @ApiDoc(comment = "Is dynamic ring buffer size increasing enabled.", since = "4.2")
        boolean getDynamicBufferSize();

        @ApiDoc(comment = "Is the crc storage already loaded/unloaded.", since = "4.2")
        int getCrcStorageInitialized();

        @ApiDoc(comment = "The total count of compacted report bundles which are currently not submitted.", since = "4.2")
        int getPendingReportBundles();

        @ApiDoc(comment = "List all pending (not submitted) report bundles actually stored on the server side of life", since = "4.2")
        List<String> listPendingReportBundles();
    }

    /**
     * static MBean implementation.
     */
    public static class Manager implements ManagerMBean {

        /**
         * Medium date and medium time format shared by every timestamp attribute of the MBean.
         */
        private static final FastDateFormat DATE_TIME_INSTANCE = FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.MEDIUM);
        /**
         * Expected to be a ReportingManagerImpl, since the buffer attributes below cast to it to
         * reach the collector.
         */
        private final ReportingManager _manager;

        Manager(final ReportingManager manager) {
            _manager = manager;
        }

        @Override
        public File generateReport() {
            // Forces a blocking report and returns null when generation fails or exceeds the 30 s
            // wait.
            final ReportFile reportFile = _manager.generateReport(true);
            if(reportFile != null) {
                return new File(reportFile.getFilename());
            }
            return null;
        }

        @Override
        public int getReportCount() {
            return _manager.getAllReports().size();
        }

        @Override
        public List<String> getReports(final long fromDate, final long untilDate) {
            // Both bounds are inclusive and the names are returned in ascending date order.
            List<ReportFile> reports = _manager.getReports(ReportType.BOTH, fromDate, untilDate);
            final List<String> result = new ArrayList<String>(reports.size());
            for(ReportFile report : reports) {
                result.add(report.getSimpleName());
            }
            return result;
        }

        @Override
        public Map<String, String> listReports() {
            // Keyed by simple name, so two reports with the same simple name would leave only the
            // later one in the map.
            final List<ReportFile> reports = _manager.getReports(ReportingManager.ReportType.BOTH, 0L, System.currentTimeMillis());
            final Map<String, String> result = new HashMap<String, String>(reports.size());
            for(ReportFile report : reports) {
                result.put(report.getSimpleName(),
                    getReportFileDateFormat().format(report.getReportDate()) + "; " + report.getHost() + "; " + report.getReportType());
            }
            return result;
        }

        @Override
        public String clearReports() {
            // Deletion is only possible in dev mode; otherwise a message string is returned and
            // nothing is removed.
            if(SystemSettings.isDevMode()) {
                _manager.clearReports(ReportType.BOTH, 0L, System.currentTimeMillis());
                return "done.";
            }
            return "Method call not available in this environment.";
        }

        @Override
        public int getBufferCapacity() {
            return ((ReportingManagerImpl)_manager).getCollector().getCapacity();
        }

        @Override
        public int getBufferCharge() {
            return ((ReportingManagerImpl)_manager).getCollector().size();
        }

        @Override
        public int getTotalErrorCount() {
            return _manager.getCompactionStorage().getCompactionInformation().getTotalErrorCount();
        }

        @Override
        public int getTotalDuplicateCount() {
            return _manager.getCompactionStorage().getCompactionInformation().getTotalDuplicateCount();
        }

        @Override
        public int getTotalCompactedErrorCount() {
            return _manager.getCompactionStorage().getCompactionInformation().getTotalCompactedErrorCount();
        }

        @Override
        public String getLastErrorTimestamp() {
            return getDateTimeInstance().format(_manager.getCompactionStorage().getCompactionInformation().getLastErrorTimeStamp());
        }

        @Override
        public String getLastCompactionTimeStamp() {
            return getDateTimeInstance().format(_manager.getCompactionStorage().getCompactionInformation().getLastCompactionTimeStamp());
        }

        @Override
        public String getLastSubmitTimeStamp() {
            return getDateTimeInstance().format(_manager.getCompactionStorage().getCompactionInformation().getLastSubmit());
        }

        @Override
        public String getTotalCompactionTime() {
            return formatDuration(_manager.getCompactionStorage().getCompactionInformation().getTotalCompactionTime());
        }

        private static String formatDuration(final Long durationMs) {
            // Returns the raw millisecond count as text; a null value becomes "null".
            return String.valueOf(durationMs);
        }

        @Override
        public String getAverageCompactionTime() {
            return formatDuration(_manager.getCompactionStorage().getCompactionInformation().getAverageCompactionTime());
        }

        @Override
        public String executeCompaction() {
            // Runs the compaction synchronously on the JMX caller's thread and returns the state's
            // name.
            return _manager.executeCompaction().toString();
        }

        @Override
        public String getLastCompactionEndTime() {
            return getDateTimeInstance().format(_manager.getCompactionStorage().getCompactionInformation().getLastCompactedUntil());
        }

        @Override
        public boolean getDynamicBufferSize() {
            return ((ReportingManagerImpl)_manager).getCollector().isBufferSizeIncreasingEnabled();
        }

        @Override
        public int getCrcStorageInitialized() {
            // Reported as 1 or 0 instead of a boolean.
            return _manager.getCompactionStorage().isCrcStorageLoaded() ? 1 : 0;
        }

        @Override
        public int getPendingReportBundles() {
            return _manager.getCompactionStorage().getCompactionInformation().getPendingReportBundles().size();
        }

        @Override
        public List<String> listPendingReportBundles() {
            // Returned as a new list, so callers can change the result without touching the
            // storage's collection.
            return new ArrayList<String>(_manager.getCompactionStorage().getCompactionInformation().getPendingReportBundles());
        }

        public static synchronized FastDateFormat getDateTimeInstance() {
            return DATE_TIME_INSTANCE;
        }

        @Override
        public String toString() {
            return "Manager{" + "ReportingManager.MBean=" + ReportingManager.class.getSimpleName() + '}';
        }
    }

    /**
     * Thread factory - with unique/clean names.
     */
    private static class ReportingManagerThreadFactory implements ThreadFactory {
        /**
         * Fixed tail of every executor thread name, so threads show up as, for example,
         * "pool-1-thread-ReportingManager.Executor".
         */
        private static final String NAME_SUFFIX = ReportingManager.class.getSimpleName() + ".Executor";
        /**
         * Only its current value goes into thread names and toString.
         */
        private final AtomicInteger _poolNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            final String namePrefix = "pool-" + _poolNumber + "-thread-";
            // Each thread gets a new ThreadGroup named after the manager interface.
            Thread t = new Thread(new ThreadGroup(ReportingManager.class.getSimpleName()), runnable, namePrefix + NAME_SUFFIX);
            // Daemon threads do not keep the JVM alive, so a report still queued at exit can be
            // dropped.
            t.setDaemon(true);
            return t;
        }

        @Override
        public String toString() {
            return "ReportingManagerThreadFactory{" + "NAME_SUFFIX=" + NAME_SUFFIX + "_poolNumber=" + _poolNumber + '}';
        }
    }
}
