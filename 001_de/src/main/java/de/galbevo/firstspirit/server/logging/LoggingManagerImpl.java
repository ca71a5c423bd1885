/*
 * Manages server logging. startManager loads a log4j properties file, swaps the process-wide
 * logger and MDC for log4j-backed adapters, optionally registers the log4j hierarchy with JMX,
 * starts a GC log tailer and schedules a reload check. stopManager undoes these steps and restores
 * the saved logger and MDC. The search, select and excerpt queries order the "fs-server" files by
 * date. Each file goes through one shared line reader that folds continuation lines into the
 * preceding entry and lets an EntryEvaluator stop, accept, replace or ignore each entry. Other
 * methods manage named configuration files, archive or delete aged logs, and forward client and
 * web-app messages to server logging.
 */
package de.galbevo.firstspirit.server.logging;

import de.galbevo.common.IOBuffer;
import de.galbevo.common.LoggingWrapper;
import de.galbevo.common.NotAuthorized;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.MappedDiagnosticContext;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.ThreadLocalLogListenerSupport;
import de.galbevo.firstspirit.access.schedule.LogfileProvider;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.ErrorReport;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.PostfixFilenameFilter;
import de.galbevo.firstspirit.common.PrefixFilenameFilter;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.logging.LogInfo;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.logging.audit.AuditLogger;
import de.galbevo.firstspirit.logging.audit.AuditLogging;
import de.galbevo.firstspirit.logging.audit.ProjectDTOLogger;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.LoggingManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.setup.SetupManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.LogManager;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.jmx.HierarchyDynamicMBean;
import org.apache.log4j.spi.LoggerRepository;

/**
 * Implementation of the {@link LoggingManager}.
 */
public class LoggingManagerImpl extends AbstractManager implements LoggingManager, FSAppenderHost {

    // --- Constants. ----------------------------------------------------------------------------------------

    private static final Class<?> LOGGER = LoggingManagerImpl.class;

    /**
     * JMX object name of the log4j hierarchy MBean. startManager registers it and stopManager
     * unregisters it by building a new ObjectName from this same string, so both sides must keep
     * using this constant.
     */
    private static final String JMX_NAME_LOG4J = "log4j:hierarchy=default";

    /**
     * Interval in milliseconds (60000, one minute). It is used for the scheduled config file check
     * in startManager and as the watch delay passed to log4j in setConfiguration.
     */
    private static final long   LOG4J_WATCH = 60000L;

    /**
     * Start index of the date part in a rotated server log name: "fs-server" has 9 characters,
     * plus 1 for the separator that follows it, so every date parse in this class calls
     * substring(10) on the file name.
     */
    private static final int    SERVER_LOG_FILENAME_DATE_START = "fs-server".length() + 1;


    // --- Fields. -------------------------------------------------------------------------------------------

    private String _configInUse = "-default-";
    /**
     * Fingerprint of the config file as last applied. It starts at -1, so the first
     * checkReloadConfigFile normally sees a difference and configures log4j.
     */
    private final AtomicLong _configHash = new AtomicLong(-1L);
    /**
     * Set only in startManager; checkReloadConfigFile dereferences it, so neither the check nor
     * the scheduled watcher may run before startManager.
     */
    private       File       _config;
    /**
     * Handle of the periodic reload task. The startup initializer sets it; stopManager cancels it
     * and clears it back to null.
     */
    private       ScheduledFuture<?> _configWatcher;
    /**
     * Set in init and joined to file names by plain string concatenation (see _serverLogFile),
     * while the query and cleanup methods wrap it in a File.
     */
    private       String     _logDirectory;
    private       String     _serverLogFile;
    /**
     * The single appender registered through register. Replacing it detaches the previous one from
     * the event manager first.
     */
    private       FSAppender theAppender;
    /**
     * Records whether the "logging.startMBean" property was true at start, so stopManager attempts
     * unregistration only in that case, whether or not registration succeeded.
     */
    private       boolean    _startMBean;
    /**
     * Logger and MDC that were active before startManager replaced them; stopManager puts these
     * exact objects back.
     */
    private       Logger     _baseLogger;
    private       MappedDiagnosticContext _baseMDC;
    /**
     * Created and started in startManager; stopManager stops it before doing anything else.
     */
    private       GcLogTailer _gcLogTailer;


    // --- Methods Manager implementation ---------------------------------------------------------------------------


    @Override
    public String getName() {
        return "LoggingManager";
    }

    /**
     * Resolves the log directory and the server log path, then makes sure the directory exists. A
     * failure to create it is only logged, so init still completes and later listings of the
     * directory find nothing or fail.
     */
    @Override
    @findbugs.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE") // Ignoring return values from mkdirs() is considered bad practice
    public void init(final ManagerHost host) {
        super.init(host);

        _logDirectory = LoggingUtil.getLogDir(host);
        _serverLogFile = _logDirectory + "fs-server.log";

        try {
            final File dir = new File(_logDirectory);
            // mkdirs is only tried when the directory is missing; a false result from mkdirs is
            // turned into an exception that the catch below logs.
            if (!dir.exists() && !dir.mkdirs()) {
                // ensure there is somewhere to write logs
                throw new CMSException("Could not create logging dir=" + _logDirectory);
            }
        } catch (final Exception e) {
            // This also receives the CMSException thrown just above, so creation failure never
            // leaves init.
            ServerLogging.getLogger(LOGGER).error("Error creating directory: " + _logDirectory, e);
        }
    }

    @Override
    public Class<ExtendedClientHandler> getClientHandler() {
        return ExtendedClientHandler.class;
    }

    @Override
    protected ManagerCallHandler _getServerHandler() {
        // Each call builds a new handler bound to the host and to this manager.
        return new ExtendedServerHandler(getHost(), this);
    }

    /** Checks if the configured log4j configuration file has changed and reloads it if so */
    private void checkReloadConfigFile() {
        if (_config.exists()) {
            // Cheap fingerprint built by XOR of modification time, length and the File's hash, so
            // a change in time or size normally changes it. getAndSet stores the new value
            // atomically: of two concurrent checks that see the same change, only the first finds
            // a difference and reconfigures.
            final long hash = _config.lastModified() ^ _config.length() ^ _config.hashCode();
            if (_configHash.getAndSet(hash) != hash) {
                final String configPath = _config.getAbsolutePath();
                PropertyConfigurator.configure(configPath);
                Logging.logInfo("Log4j properties loaded: " + configPath, LOGGER);
            }
        } else {
            // The stored fingerprint is left untouched when the file is missing. A file that later
            // reappears with the same time and size is therefore not reloaded, while one with a
            // new time or size is.
            System.err.println("ERROR (" + LOGGER.getName()
                    + "): '" + _config.getAbsolutePath() + "' not found, cannot configure logging");
        }
    }

    /**
     * Swaps in a new appender; passing the current instance again does nothing. The old appender
     * is detached from the event manager before the new one is initialised with the host. The new
     * one attaches to events here only if the manager is already started; otherwise the startup
     * initializer attaches it.
     */
    @Override
    public void register(final FSAppender newAppender) {
        if (newAppender != theAppender) {
            final FSAppender oldAppender = theAppender;
            theAppender = newAppender;
            if (oldAppender != null) {
                oldAppender.unregisterEventManagerEventListener();
            }
            newAppender.init(getHost());
            if (isStarted()) {
                try {
                    newAppender.registerEventManagerEventListener();
                } catch (final Exception e) {
                    // The appender stays registered even when attaching fails; it just receives no
                    // event manager events.
                    Logging.logError("Cannot attach to event manager: " + e, LOGGER);
                }
            }
        }
    }

    /**
     * Order matters: the config file is resolved and applied first, the old logging objects are
     * saved before being replaced, and the work that depends on other managers goes into a
     * deferred initializer. super.startManager runs last, so isStarted() stays false during all of
     * these steps.
     */
    @Override
    @findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
    public void startManager() {
        final ManagerHost host = getHost();

        // Resolved against the host base directory using the current configuration name, which is
        // "-default-" unless setConfiguration ran earlier.
        _config = new File(host.getBaseDir(), getConfigurationFilename());
        checkReloadConfigFile();

        // The appender registry only receives this manager as its host when a config file was
        // actually found.
        if (_config.exists()) {
            FSAppenderRegistry.setHost(this);
        }

        // Both values must be captured before Logging.init and Logging.initMDC replace them;
        // stopManager restores them.
        _baseLogger = Logging.getLogger();
        _baseMDC = Logging.getMappedDiagnosticContext();
        Logging.init(new LoggingWrapper());
        Logging.initMDC(new Log4jMdcAdapter());
        // Paired with the uninstall call at the end of stopManager.
        ThreadLocalLogListenerSupport.install();

        final ServerManager serverManager = getManager(ServerManager.class);
        // Absent property means false, so JMX registration is opt-in.
        _startMBean = serverManager.getBooleanProperty("logging.startMBean", false);
        if (_startMBean) {
            // register a log4j hierarchy mbean so the logging configuration
            // can be displayed and modified via JMX (e.g. jconsole);
            // enabled by the server property 'logging.startMBean'
            try {
                final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                final ObjectName on = new ObjectName(JMX_NAME_LOG4J);
                final HierarchyDynamicMBean hdm = new HierarchyDynamicMBean();
                mbs.registerMBean(hdm, on);

                // The MBean receives the root logger, every logger log4j knows at this moment and
                // three package loggers by name. Loggers created later are not added by this code.
                org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
                hdm.addLoggerMBean(root.getName());

                final LoggerRepository r = LogManager.getLoggerRepository();
                final Enumeration<?> e = r.getCurrentLoggers();
                while (e.hasMoreElements()) {
                    final org.apache.log4j.Logger logger = (org.apache.log4j.Logger)e.nextElement();
                    hdm.addLoggerMBean(logger.getName());
                }
                hdm.addLoggerMBean("de.galbevo");
                hdm.addLoggerMBean("de.galbevo.firstspirit");
                hdm.addLoggerMBean("de.galbevo.firstspirit.server");
            } catch (final Exception e) {
                // Any failure is only logged and startup continues; this includes a name that is
                // already registered, which registerMBean reports with an exception.
                Logging.logError("couldn't register mbean!", e, LOGGER);
            }
        }

        // install GC log tailer
        _gcLogTailer = new GcLogTailer(_logDirectory);
        // The tailer watches the log directory resolved in init.
        _gcLogTailer.start();

        // Deferred part of startup that needs the event and execution managers: it attaches the
        // current appender to events and schedules the periodic reload check.
        final Runnable initializer = () -> {
            getManager(EventManager.class); // for manager dependency mechanism
            if (theAppender != null) {
                try {
                    theAppender.registerEventManagerEventListener();
                } catch (final Exception e) {
                    Logging.logError("Cannot attach appender to event manager: " + e, LOGGER);
                }
            }

            final Runnable configWatcher = () -> checkReloadConfigFile();
            // Runs checkReloadConfigFile every LOG4J_WATCH milliseconds on the execution manager;
            // the handle is kept so stopManager can cancel it.
            _configWatcher = getManager(ExecutionManager.class).scheduleAtFixedRate(configWatcher, "Log4jConfigFileWatcher", LOG4J_WATCH);
        };

        // In this mode on a non-cluster node the initializer is handed to the setup manager. Until
        // that task runs, there is no reload watcher and the appender is not attached to events.
        if (serverManager.isRisoMode() && !host.isClusterNode()) {
            getManager(SetupManager.class).addDownstreamTask(initializer);
        } else {
            initializer.run();
        }

        Logging.logInfo("Logging started...", LoggingManagerImpl.class);

        // Marks the manager started only after setup; register checks this through isStarted().
        super.startManager();
    }

    /**
     * Tears down in roughly reverse order: tailer, base manager, reload watcher, appender, MBean.
     * The saved logger and MDC are restored last, so the messages logged during teardown still go
     * through the log4j wrapper.
     */
    @Override
    public void stopManager() {
        if (_gcLogTailer != null) {
            _gcLogTailer.stop();
        }
        super.stopManager();
        if (_configWatcher != null) {
            // cancel(true) may interrupt a reload check that is running at that moment.
            _configWatcher.cancel(true);
            _configWatcher = null;
        }
        if (theAppender != null) {
            try {
                theAppender.unregisterEventManagerEventListener();
            } catch (final RuntimeException e) {
                // Only runtime failures are caught here; the appender reference is cleared either
                // way.
                Logging.logError("cannot detach from event manager - " + e, e, LOGGER);
            }
            theAppender = null;
        }
        // A failed unregistration is reported only at warn level and does not stop the remaining
        // teardown.
        if (_startMBean) {
            try {
                final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                final ObjectName on = new ObjectName(JMX_NAME_LOG4J);
                mbs.unregisterMBean(on);
            } catch (final Exception e) {
                if (Logging.isWarnEnabled(LOGGER)) {
                    Logging.logWarning("couldn't unregister mbean " + JMX_NAME_LOG4J + " - " + e, LOGGER);
                }
            }
        }
        // Puts back the objects saved in startManager.
        Logging.init(_baseLogger);
        Logging.initMDC(_baseMDC);
        ThreadLocalLogListenerSupport.uninstall();
    }

    @Override
    public Class<?> getManagerInterface() {
        return LoggingManager.class;
    }

    // --- Methods LoggingManager implementation ---

    @Override
    public String getLoggingDirectory() {
        return _logDirectory;
    }

    @Override
    public String getServerLogFile() {
        return _serverLogFile;
    }

    /**
     * A limit of -1 means no limit, because extractErrors only enforces positive limits.
     */
    public ErrorReport extractErrors(String messages) {
        return extractErrors(messages, -1);
    }

    /**
     * Splits the text on newlines (StringTokenizer skips empty lines) and keeps trimmed lines
     * containing "ERROR ", "WARN " or "FATAL ". After such a line, the next line containing ":
     * creating file '" is kept once as context. Only level lines are counted. Example: "ERROR a",
     * "INFO x: creating file 'f'", "INFO y: creating file 'g'" yields the first two lines and a
     * count of 1.
     */
    public ErrorReport extractErrors(final String messages, final int number_of_lines) {
        StringTokenizer token = new StringTokenizer(messages, "\n");
        StringBuffer result = new StringBuffer();
        String line;
        boolean includeFileInfo = false;
        boolean lineCountReached = false;
        int linesAppended = 0;
        // With a positive limit, the loop ends right after the level line that reaches it, so a
        // following file-info line is not added.
        while (token.hasMoreTokens() && !lineCountReached) {
            line = token.nextToken().trim();
            if (line.contains("ERROR ")
                || line.contains("WARN ")
                || line.contains("FATAL ")) {
                result.append(line).append('\n');
                linesAppended++;
                includeFileInfo = true;
            }
            if (line.contains(": creating file '")) { // NOI18N
                if (includeFileInfo) {
                    result.append(line).append('\n');
                    includeFileInfo = false;
                }
            }
            // Zero or a negative limit never sets lineCountReached, so the whole text is scanned.
            if (number_of_lines > 0) {
                lineCountReached = (linesAppended >= number_of_lines);
            }
        }
        return new ErrorReport(result, linesAppended);

    }


    /**
     * The sign of amount picks the direction: positive reads newest files first (backwards), zero
     * or negative reads oldest first. The absolute value is the count. Null bounds default to now
     * and to the epoch. Entries that share the timestamp of the last collected one are still
     * taken, so the result can exceed amount. Both branches build the result newest first.
     */
    @Override
    public List<LogEntry> search(
        Date before,
        Date oldest,
        long amount,
        Filter<LogInfo> filter) throws CMSException {

        // A null filter accepts every entry.
        final Filter<LogInfo> searchFilter = filter == null ? Filter.Util.acceptAll() : filter;
        final boolean backwards = amount > 0;

        amount = Math.abs(amount);
        // before is exclusive: the evaluator stops at the first entry whose time is at or after
        // it.
        if (before == null) before = new Date();
        if (oldest == null) oldest = new Date(0);

        // check all logfiles for the appropriate dates
        final File logDir = new File(_logDirectory);
        // A missing log directory falls through to the CMSException at the end of the method.
        if (logDir.exists() && logDir.isDirectory()) {

            // get all log files that could possibly contain the entry
            final File filesInDir[] = logDir.listFiles(new PrefixFilenameFilter("fs-server"));

            // ignore any files that are created after 'before' or before 'oldest'
            final TreeMap<Date, File> filesToScan = new TreeMap<>(Collections.<Date>reverseOrder()); // newest first
            // A second, ascending set is needed because filesToScan is ordered newest first, while
            // pruning must walk from the oldest file upward.
            final TreeSet<Date> fileDates = new TreeSet<>(); // oldest first
            if (filesInDir != null) {
                for (final File file : filesInDir) {
                    final String filename = file.getName();
                    // Only .log and .gz files are considered. determineLogFileDate returns null
                    // for names it cannot parse, and such files are skipped, as are files dated at
                    // or after before.
                    if (filename.endsWith(".log") || filename.endsWith(".gz")) {
                        final Date filedate = determineLogFileDate(file);
                        if (filedate != null && filedate.before(before)) {
                            filesToScan.put(filedate, file);
                            fileDates.add(filedate);
                        }
                    }
                }
            }

            // take files until the first after 'oldest' is reached
            Date previousDate = new Date(0);
            // Drops every file dated before oldest except the newest of them. Example: file dates
            // 1, 3, 5, 7 and oldest 4: at date 1 the loop removes the epoch key and keeps 1 as
            // previous, at 3 it removes 1, at 5 it stops, leaving 3, 5 and 7 to scan.
            for (final Date date : fileDates) {
                if (!date.before(oldest)) break;
                filesToScan.remove(previousDate);
                previousDate = date;
            }

            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("Searching within Log-Files: between '" + before + "' and '" + oldest
                    + "' using filter: '" + filter + '\'', LOGGER);
            }

            final LinkedList<LogEntry> entries = new LinkedList<>();

            final long beforeTime = before.getTime();
            final long oldestTime = oldest.getTime();
            // Shared by all files of one search. STOP at before ends reading the current file, so
            // later lines of that file are never looked at. Entries older than oldest or rejected
            // by the filter are ignored together with their continuation lines.
            final EntryEvaluator evaluator = logEntry -> {
                final long time = logEntry.getTime();
                if (time >= beforeTime) {
                    return EntryEvaluator.Action.STOP;
                }
                if (time >= oldestTime && searchFilter.accept(logEntry)) {
                    return EntryEvaluator.Action.ACCEPT;
                }
                return EntryEvaluator.Action.IGNORE;
            };
            // Time of the last collected entry. It is reset to 0 when the loop breaks at a time
            // boundary, which tells the outer loop that the quota is met.
            long lastTime = 0;

            // depending on the direction, use the files newest first or oldest first
            final Collection<Map.Entry<Date, File>> dateFileEntries;
            // filesToScan already iterates newest first; the forward case builds a reversed copy
            // of it.
            if (backwards) {
                // backwards: newest file first
                dateFileEntries = filesToScan.entrySet();
            } else {
                // forwards: use oldest file first, newest last
                final LinkedList<Map.Entry<Date, File>> reverse = new LinkedList<>();
                for (final Map.Entry<Date, File> entry : filesToScan.entrySet()) {
                    reverse.addFirst(entry);
                }
                dateFileEntries = reverse;
            }

            for (final Map.Entry<Date, File> dateFileEntry : dateFileEntries) {
                // readEntries returns the accepted entries of one file newest first.
                final LinkedList<LogEntry> fileEntries =
                    readEntries(dateFileEntry.getValue(), dateFileEntry.getKey(), evaluator);
                // Example for backwards with amount 2 and file entry times 9, 8, 8, 7: 9 and 8 are
                // added; the second 8 is added because it equals lastTime; 7 differs at size 3, so
                // lastTime becomes 0 and the loop breaks, leaving 9, 8, 8.
                if (backwards) {
                    // newest entries are first in fileEntries. Thus, iterate forwards and
                    // append the older entries (addLast)
                    for (final LogEntry entry : fileEntries) {

                        // entries with the same time as the last collected one are still taken
                        if (entries.size() >= amount && entry.getTime() != lastTime) {
                            // if the 'duplicate' time is different, we can stop here
                            lastTime = 0;
                            break;
                        }
                        lastTime = entry.getTime();
                        entries.addLast(entry);
                    }
                } else {
                    // use the oldest entries - which are last in fileEntries
                    ListIterator<LogEntry> iEntry = fileEntries.listIterator(fileEntries.size());
                    // Walks the file's entries from the end, that is oldest first, and prepends
                    // each one. Later files hold newer entries, so the combined list stays newest
                    // first.
                    while (iEntry.hasPrevious()) {
                        final LogEntry entry ;
                        entry = iEntry.previous();
                        // entries with the same time as the last collected one are still taken
                        if (entries.size() >= amount && entry.getTime() != lastTime) {
                            // if the 'duplicate' time is different, we can stop here
                            lastTime = 0;
                            break;
                        }
                        lastTime = entry.getTime();
                        entries.addFirst(entry);
                    }
                }
                // If a file ran out while the list was full and lastTime is still set, the next
                // file is read as well. Its entries with that same time are still added, and the
                // first different time ends the search.
                if (lastTime == 0 && entries.size() >= amount) {
                    // the requested amount of log entries is collected
                    break;
                }
            }

            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("Searching within Log-Files: found " + entries.size() + " entries.", LOGGER);
            }
            // Newest first in both directions.
            return entries;
        }

        // Reached only when the directory is missing or is not a directory.
        throw new CMSException("Log dir not found: " + logDir.getAbsolutePath());
    }

    /**
     * The live "fs-server.log" carries no date in its name, so its last-modified time is used.
     * Other names are parsed from index 10 on. A name that is too short or unparsable gives null,
     * which callers treat as "skip this file".
     */
    private static Date determineLogFileDate(final File file) {
        final String filename = file.getName();

        if ("fs-server.log".equals(filename)) {
            return new Date(file.lastModified());
        }

        try {
            final String datePart = filename.substring(SERVER_LOG_FILENAME_DATE_START);
            return StringUtil.parseFileDateString(datePart);
        } catch (final NumberFormatException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Locates the file whose parsed name date equals the entry id's file date and treats it as the
     * main file. The other files are split into older ones (newest first) and younger ones (oldest
     * first). extract then collects the entry, up to succeeding filtered entries after it and up
     * to preceding before it, newest first.
     */
    @Override
    public List<LogEntry> select(
        LogEntryId entryId,
        int preceding,
        int succeeding,
        Filter<LogInfo> filter) throws CMSException {

        final Filter<LogInfo> selectFilter = filter == null ? Filter.Util.acceptAll() : filter;

        // check all logfiles for the appropriate dates
        final File logDir = new File(_logDirectory);
        if (logDir.exists() && logDir.isDirectory()) {

            // get all log files that could possibly contain the entry
            final File filesInDir[] = logDir.listFiles(new PrefixFilenameFilter("fs-server"));

            // Key is the wanted file date; the value stays null until a file with exactly that
            // date is found.
            final Pair<Date, File> main = Pair.create(entryId.getFiledate(), null);
            final TreeMap<Date, File> olderFiles = new TreeMap<>(Collections.<Date>reverseOrder());
            final TreeMap<Date, File> youngerFiles = new TreeMap<>();
            // Unlike search, this loop does not check listFiles for null, and names are parsed
            // directly rather than through determineLogFileDate.
            for (final File file : filesInDir) {
                final String filename = file.getName();
                if (filename.endsWith(".log") || filename.endsWith(".gz")) {
                    try {
                        final String datePart = filename.substring(SERVER_LOG_FILENAME_DATE_START);
                        final Date filedate = StringUtil.parseFileDateString(datePart);
                        // An equal date makes the file the main file and keeps it out of both
                        // neighbour maps.
                        if (filedate.equals(main.getKey())) {
                            main.setValue(file);
                            continue;
                        }

                        if (filedate.after(main.getKey())) {
                            youngerFiles.put(filedate, file);
                        } else if (filedate.before(main.getKey())) {
                            olderFiles.put(filedate, file);
                        }
                    } catch (final NumberFormatException | IndexOutOfBoundsException e) {}
                }
            }

            // No file carries the entry's date, so the entry cannot be located and a CMSException
            // is thrown.
            if (main.getValue() == null) {
                Logging.logError("Logfile for selected entry not found: " + main.getKey(), LOGGER);
                throw new CMSException("Logfile for selected entry not found!");
            }

            // Matches the single entry whose id equals entryId; this entry becomes the anchor for
            // counting neighbours.
            final Filter<LogEntry> entryIdentifier = new IdLogEntryFilter(entryId);
            if (Logging.isTraceEnabled(LOGGER)) {
                Logging.logTrace(
                    "Selecting entry from Logfile: '"
                        + entryId
                        + " ("
                        + entryId.getFiledate()
                        + ")' using filter: '"
                        + selectFilter
                        + '\'', LOGGER);
            }
            // Both neighbour maps are passed along so extract can continue into adjacent files
            // when the main file alone does not supply enough entries.
            final LinkedList<LogEntry> entries = extract(entryIdentifier, preceding, succeeding, selectFilter, main, olderFiles, youngerFiles);

            if (Logging.isTraceEnabled(LOGGER)) {
                Logging.logTrace("Selecting entry from Logfile: collected " + entries.size() + " entries", LOGGER);
            }
            return entries;
        }

        Logging.logError("Log directory not found: " + logDir.getAbsolutePath(), LOGGER);
        throw new CMSException("Log dir not found: " + logDir.getAbsolutePath());
    }

    /**
     * Same selection as the directory-based select, but the provider's stream is the only source,
     * so missing neighbours cannot be fetched from other files. Entries read from the stream are
     * stamped with the id's file date. A FileNotFoundException from the provider yields an empty
     * list instead of an error.
     */
    @Override
    public List<LogEntry> select(
        final LogfileProvider provider,
        final LogEntryId entryId,
        final int preceding,
        final int succeeding,
        final Filter<LogInfo> filter) {

        final Filter<LogInfo> selectFilter = filter == null ? Filter.Util.acceptAll() : filter;
        LinkedList<LogEntry> entries;
        try {
            final Filter<LogEntry> entryIdentifier = new IdLogEntryFilter(entryId);

            if (Logging.isTraceEnabled(LOGGER)) {
                Logging.logTrace(
                    "Selecting entry from Logfile: '"
                        + entryId
                        + " ("
                        + entryId.getFiledate()
                        + ")' using filter: '"
                        + selectFilter
                        + '\'', LOGGER);
            }
            entries = extract(entryIdentifier, preceding, succeeding, selectFilter, provider.getLogfile(), entryId.getFiledate());
            if (Logging.isTraceEnabled(LOGGER)) {
                Logging.logTrace("Selecting entry from Logfile: collected " + entries.size() + " entries", LOGGER);
            }
        } catch (final FileNotFoundException e) {
            Logging.logError("Selecting entry from Logfile failed. Logfile not found: " + e.getMessage(), e, LOGGER);
            entries = new LinkedList<>();
        }

        return entries;

    }

    /**
     * Picks the main file nearest to eventTime: the latest file dated at or before it, or, if
     * there is none, the earliest file dated after it. The anchor is then the first filtered entry
     * strictly later than eventTime. Files whose date equals eventTime count as older here.
     */
    @Override
    public List<LogEntry> excerpt(
        final Date eventTime,
        final int preceding,
        final int succeeding,
        Filter<LogInfo> filter) throws CMSException {

        final Filter<LogInfo> selectFilter = filter == null ? Filter.Util.acceptAll() : filter;

        // check all logfiles for the appropriate dates
        final File logDir = new File(_logDirectory);
        if (logDir.exists() && logDir.isDirectory()) {

            // get all log files that could possibly contain the entry
            final File filesInDir[] = logDir.listFiles(new PrefixFilenameFilter("fs-server"));

            final TreeMap<Date, File> olderFiles = new TreeMap<>(Collections.<Date>reverseOrder());
            final TreeMap<Date, File> youngerFiles = new TreeMap<>();
            // As in select, the listing is not checked for null, and unparsable or short names are
            // skipped silently.
            for (final File file : filesInDir) {
                final String filename = file.getName();
                if (filename.endsWith(".log") || filename.endsWith(".gz")) {
                    try {
                        final String datePart = filename.substring(SERVER_LOG_FILENAME_DATE_START);
                        final Date filedate = StringUtil.parseFileDateString(datePart);
                        if (filedate.after(eventTime)) {
                            youngerFiles.put(filedate, file);
                        } else {
                            olderFiles.put(filedate, file);
                        }
                    } catch (final NumberFormatException | IndexOutOfBoundsException e) {}
                }
            }

            final Pair<Date, File> main;
            // With no files at all, a CMSException is thrown. Otherwise the chosen main file is
            // removed from its map so it is not read twice.
            if (olderFiles.isEmpty()) {
                if (youngerFiles.isEmpty()) {
                    Logging.logError("No Logfile found!", LOGGER);
                    throw new CMSException("No Logfile found!");
                }
                final Date nearest = youngerFiles.firstKey();
                main = Pair.create(nearest, youngerFiles.remove(nearest));
            } else {
                // olderFiles is ordered newest first, so firstKey is the latest file not after
                // eventTime.
                final Date nearest = olderFiles.firstKey();
                main = Pair.create(nearest, olderFiles.remove(nearest));
            }

            // Matches entries strictly after eventTime; the first such entry in the main file is
            // the anchor.
            final Filter<LogEntry> entryIdentifier = new YoungerLogEntriesFilter(eventTime.getTime());
            if (Logging.isTraceEnabled(LOGGER)) {
                Logging.logTrace(
                    "Selecting entry near to: '"
                        + eventTime
                        + "' using filter: '"
                        + selectFilter
                        + '\'', LOGGER);
            }
            final LinkedList<LogEntry> entries = extract(entryIdentifier, preceding, succeeding, selectFilter, main, olderFiles, youngerFiles);

            if (Logging.isTraceEnabled(LOGGER)) {
                Logging.logTrace("Selecting entry from Logfile: collected " + entries.size() + " entries", LOGGER);
            }
            return entries;
        }

        Logging.logError("Log directory not found: " + logDir.getAbsolutePath(), LOGGER);
        throw new CMSException("Log dir not found: " + logDir.getAbsolutePath());
    }

    /**
     * Reads the main file with one stateful evaluator: filtered entries are accepted up to and
     * including the anchor, then up to succeeding more, then reading stops. Example with preceding
     * 2, succeeding 1 and entries t1 to t5 with anchor t3: t1, t2, t3 and t4 are accepted and t5
     * stops, giving t4, t3, t2, t1. That makes predecessors 4 - 1 - 1 = 2, so nothing is trimmed.
     * With preceding 1, t1 would be removed.
     */
    private LinkedList<LogEntry> extract(
        final Filter<LogEntry> entryIdentifier,
        final int preceding,
        final int succeeding,
        final Filter<LogInfo> selectFilter,
        final Pair<Date, File> main,
        final TreeMap<Date, File> olderFiles,
        final TreeMap<Date, File> youngerFiles) {

        final AtomicLong successors = new AtomicLong();
        final EntryEvaluator evaluator = new LogEntryEvaluator(selectFilter, successors, succeeding, entryIdentifier);
        final LinkedList<LogEntry> entries = readEntries(main.getValue(), main.getKey(), evaluator);

        // look for succeeding entries
        if (successors.get() < succeeding && !youngerFiles.isEmpty()) {
            // The same evaluator instance carries on into the younger files, oldest first, so
            // mainPassed and the successor count continue across file boundaries.
            final Iterator<Map.Entry<Date, File>> iYounger = youngerFiles.entrySet().iterator();
            while (successors.get() < succeeding && iYounger.hasNext()) {
                final Map.Entry<Date, File> younger = iYounger.next();
                final LinkedList<LogEntry> moreEntries = readEntries(younger.getValue(), younger.getKey(), evaluator);
                // Iterating from the end and prepending keeps the younger entries in newest-first
                // order in front of what was already collected.
                final ListIterator<LogEntry> iEntry = moreEntries.listIterator(moreEntries.size());
                while (iEntry.hasPrevious()) {
                    entries.addFirst(iEntry.previous());
                }
            }
        }

        // look for preceding entries
        final AtomicLong predecessors = new AtomicLong(entries.size() - successors.get() - 1L);
        // The -1 in the count above excludes the anchor itself. When predecessors are short, older
        // files are read newest first; otherwise surplus predecessors are trimmed from the oldest
        // end.
        if (predecessors.get() < preceding && !olderFiles.isEmpty()) {
            // Within one older file, entries are accepted until the overall predecessor count
            // reaches preceding. After that, each further filtered entry REPLACEs the oldest one
            // kept for that file, so the file contributes its newest entries. The count persists
            // across files, so the loop stops once the quota is met.
            final EntryEvaluator evaluatePredecessors = logEntry -> {
                if (selectFilter.accept(logEntry)) {
                    final EntryEvaluator.Action result;
                    if (predecessors.get() < preceding) {
                        predecessors.incrementAndGet();
                        result = EntryEvaluator.Action.ACCEPT;
                    } else {
                        result = EntryEvaluator.Action.REPLACE;
                    }
                    return result;
                }
                return EntryEvaluator.Action.IGNORE;
            };

            final Iterator<Map.Entry<Date, File>> iOlder = olderFiles.entrySet().iterator();
            while (predecessors.get() < preceding && iOlder.hasNext()) {
                final Map.Entry<Date, File> older = iOlder.next();
                final LinkedList<LogEntry> moreEntries = readEntries(older.getValue(), older.getKey(), evaluatePredecessors);
                for (final LogEntry entry : moreEntries) {
                    entries.addLast(entry);
                }
            }
        } else if (predecessors.get() > preceding) {
            // Removes the oldest entries until exactly preceding remain before the anchor.
            for (long index = predecessors.get(); index > preceding; --index) {
                entries.removeLast();
            }
        }

        if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("Selecting entry from Logfile: collected " + entries.size() + " entries", LOGGER);
        }
        return entries;
    }

    /**
     * Single-stream variant of extract: the evaluator below applies the same rule as
     * LogEntryEvaluator. With no neighbouring files it can only trim surplus predecessors, never
     * fetch more, so the result may hold fewer than preceding or succeeding entries.
     */
    private LinkedList<LogEntry> extract(
        final Filter<LogEntry> entryIdentifier,
        final int preceding,
        final int succeeding,
        final Filter<LogInfo> selectFilter,
        final InputStream logFileInputStream,
        final Date logFileDate) {

        final AtomicLong successors = new AtomicLong();
        // mainPassed lives in this anonymous instance, so the state covers exactly one call.
        final EntryEvaluator evaluator = new EntryEvaluator() {
            private boolean mainPassed;

            @Override
            public Action actionFor(final LogEntry logEntry) {
                if (selectFilter.accept(logEntry)) {
                    final Action result;
                    if (mainPassed) {
                        if (successors.get() >= succeeding) {
                            result = Action.STOP;
                        } else {
                            successors.incrementAndGet();
                            result = Action.ACCEPT;
                        }
                    } else {
                        if (entryIdentifier.accept(logEntry)) {
                            mainPassed = true;
                        }
                        result = Action.ACCEPT;
                    }
                    return result;
                }
                return Action.IGNORE;
            }
        };
        // The stream is wrapped and closed by readEntries.
        final LinkedList<LogEntry> entries = readEntries(logFileInputStream, logFileDate, evaluator);

        // look for preceding entries
        final AtomicLong predecessors = new AtomicLong(entries.size() - successors.get() - 1L);
        // Same trimming rule as the file-based variant: drop the oldest entries until preceding
        // remain before the anchor.
        if (predecessors.get() > preceding) {
            for (long index = predecessors.get(); index > preceding; --index) {
                entries.removeLast();
            }
        }

        if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("Selecting entry from Logfile: collected " + entries.size() + " entries", LOGGER);
        }
        return entries;
    }

    /**
     * Reads the provider's whole stream up to before, then trims to amount. Here a negative amount
     * means backwards. The collected list is newest first, so with times 9, 8, 7, 6 and amount -2,
     * the backwards branch returns 7, 6 and amount 2 returns 9, 8. A trimmed result is a new
     * ArrayList; otherwise the collected list itself is returned.
     */
    @Override
    public List<LogEntry> excerpt(
        final LogfileProvider provider,
        Date before,
        Date oldest,
        int amount,
        Filter<LogInfo> filter) {

        final Filter<LogInfo> searchFilter = filter == null ? Filter.Util.acceptAll() : filter;
        final boolean backwards = amount < 0;

        amount = Math.abs(amount);
        if (before == null) before = new Date();
        if (oldest == null) oldest = new Date(0);

        final long beforeTime = before.getTime();
        final long oldestTime = oldest.getTime();
        // Same time-window rule as in search, except that it runs over a single stream.
        final EntryEvaluator evaluator = entry -> {
            final long time = entry.getTime();
            if (time >= beforeTime) {
                return EntryEvaluator.Action.STOP;
            }
            if (time >= oldestTime && searchFilter.accept(entry)) {
                return EntryEvaluator.Action.ACCEPT;
            }
            return EntryEvaluator.Action.IGNORE;
        };

        final LinkedList<LogEntry> entries = new LinkedList<>();
        BufferedReader reader = null;
        try {
            // The stream is read as plain text, with no gzip detection.
            reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(provider.getLogfile())));
            // Every entry is stamped with the current time as its file date, because the stream
            // carries no file name to parse.
            readEntries(new Date(), evaluator, reader, entries);
        } catch (final FileNotFoundException e) {
            // A missing file is logged only at debug level and yields an empty list; any other IO
            // failure is logged as a warning and returns whatever was read before it.
            Logging.logDebug("Log file not found : " + e.getMessage(), e, LOGGER);
        } catch(final IOException e) {
			Logging.logWarning("Failed accessing provided log file : " + e.getMessage(), e,	LOGGER);
		} finally {
            try {if (reader != null) reader.close();} catch (final IOException e) {}
        }

        // When the list holds no more than amount entries, it is returned untrimmed.
        if (entries.size() > amount) {
            if (backwards) {
                return new ArrayList<>(entries.subList(entries.size() - amount, entries.size()));
            }
            return new ArrayList<>(entries.subList(0, amount));
        }
        return entries;
    }

    /**
     * Opens the file, through gzip when the name ends in ".gz". The shared reader fills
     * fileEntries incrementally, so on EOFException (for example a truncated gzip file) the
     * entries read so far are still returned. Other IO errors are logged and also return the
     * partial list.
     */
    private LinkedList<LogEntry> readEntries(final File file, final Date filedate, final EntryEvaluator evaluator) {
        final String filename = file.getName();
        final LinkedList<LogEntry> fileEntries = new LinkedList<>(); // newest first
        BufferedReader reader = null;
        try {
            if (filename.endsWith(".gz")) {
                reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
            } else {
                reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(file))));
            }
            readEntries(filedate, evaluator, reader, fileEntries);
        } catch (final EOFException e) {
            // log file incomplete. Do nothing.
        } catch (final IOException e) {
            Logging.logWarning("Failed accessing log file '" + file.getAbsolutePath() + "': " + e.getMessage(), e, LOGGER);
        } finally {
            try {if (reader != null) reader.close();} catch (final IOException e) {}
        }

        return fileEntries;
    }

    /**
     * Same as the file variant, but for a caller-supplied stream, which is closed through the
     * reader in the finally block.
     */
    private LinkedList<LogEntry> readEntries(final InputStream inputStream, final Date filedate, final EntryEvaluator evaluator) {
        final LinkedList<LogEntry> fileEntries = new LinkedList<>(); // newest first
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            readEntries(filedate, evaluator, reader, fileEntries);
        } catch (final EOFException e) {
            // log file incomplete. Do nothing.
        } catch (final IOException e) {
            Logging.logWarning("Failed accessing log file: " + e.getMessage(), e, LOGGER);
        } finally {
            try {if (reader != null) reader.close();} catch (final IOException e) {}
        }

        return fileEntries;
    }

    /**
     * Reads lines in file order. A line whose parsed LogEntry has no level is a continuation and
     * is appended to the last accepted entry. Each leveled line is offered to the evaluator and
     * then numbered. The list grows at the front, so it ends up newest first.
     */
    @findbugs.SuppressWarnings("SF_SWITCH_FALLTHROUGH")
    private void readEntries(final Date filedate, final EntryEvaluator evaluator, final BufferedReader reader, final LinkedList<LogEntry> fileEntries) throws IOException {
        // Numbers leveled lines from 1, counting ignored and stopping entries too, so an entry's
        // number depends only on its position in the file, not on the evaluator.
        long entryCount = 1L;
        boolean done = false;
        LogEntry latestEntry = null;
        // After STOP, one more line is read before the loop test sees done; that line is
        // discarded.
        for (String line = reader.readLine(); line != null && !done; line = reader.readLine()) {
            final LogEntry entry = new LogEntry(filedate, entryCount, line);
            if (entry.getLevel() == null) {
                // Continuation lines that arrive before any accepted entry, or after an ignored
                // one, are dropped.
                if (latestEntry != null) {
                    latestEntry.add(line);
                }
                // else: lines belonging to an ignored event are lost.
            } else {
                // determine action with the evaluator
                switch (evaluator.actionFor(entry)) {
                    case STOP:
                        done = true;
                        break;
                    // Falls through into ACCEPT on purpose. REPLACE requires at least one
                    // collected entry, because removeLast on an empty list throws
                    // NoSuchElementException.
                    case REPLACE:
                        // drop the oldest collected entry, then add this one
                        fileEntries.removeLast();
                    case ACCEPT:
                        fileEntries.addFirst(entry);
                        latestEntry = entry;
                        break;
                    // Clearing latestEntry keeps continuation lines of an ignored entry from being
                    // attached to an earlier accepted one.
                    case IGNORE:
                    default:
                        latestEntry = null;
                        break;
                }
                ++entryCount;
            }
        }
    }

    /**
     * Decides the fate of each leveled entry in file order: STOP ends the file, ACCEPT prepends
     * it, REPLACE drops the oldest collected entry and prepends this one, and IGNORE skips it
     * along with its continuation lines.
     */
    private interface EntryEvaluator {
        enum Action {
            STOP,
            ACCEPT,
            REPLACE,
            IGNORE
        }
        Action actionFor(LogEntry entry);
    }

    /**
     * Builds the file name from the configuration currently in use.
     */
    private String getConfigurationFilename() {
        return getConfigurationFilename(getConfiguration());
    }

    /**
     * "-default-" maps to CONFIG_PATHBASE + ".conf"; any other name is inserted before the suffix,
     * so "debug" becomes CONFIG_PATHBASE + ".debug.conf". Callers resolve the result against the
     * host base directory.
     */
    @findbugs.SuppressWarnings("ES_COMPARING_PARAMETER_STRING_WITH_EQ")
    private String getConfigurationFilename(final String name) {
        if (name.equals("-default-")) {
            return CONFIG_PATHBASE + ".conf";
        }

        return CONFIG_PATHBASE + '.' + name + ".conf";
    }

    // --- List available logging configurations ----------------------------------------------

    @Override
    public List<String> getConfigurations() {
        // Lists files in the conf directory named "fs-logging.<name>.conf" and returns the names
        // sorted, with "-default-" always first. The length check drops names with nothing in
        // between: "fs-logging.conf" gives an end index of 10 and "fs-logging..conf" gives 11,
        // neither above 11.
        final File confDir = new File(getHost().getBaseDir(), "conf");
        final File filesInDir[] = confDir.listFiles(new PostfixFilenameFilter(".conf"));

        final LinkedList<String> configNames = new LinkedList<>();
        final String filebase = "fs-logging.";
        for (final File file : filesInDir)
            if (file.isFile()) {
                final String filename = file.getName();
                final int endIndex = filename.length() - ".conf".length();
                if (endIndex > filebase.length() && filename.startsWith(filebase))
                    configNames.add(filename.substring(filebase.length(), endIndex));
            }
        Collections.sort(configNames);
        configNames.addFirst("-default-");
        return configNames;
    }


    // --- Change the current configuration ---------------------------------------------------

    @Override
    public void setConfiguration(final String name) {
        // The old name is captured before _configInUse changes, for the log message only. log4j's
        // configureAndWatch then keeps watching the new file; _config and the reload watcher
        // scheduled in startManager are left as they were.
        final String oldConfigFile = getConfigurationFilename(getConfiguration(_configInUse));
        _configInUse = getConfiguration(name);

        final String filename = getConfigurationFilename();

        Logging.logInfo("Changing logging configuration from '" + oldConfigFile + "' to '" + filename + "' ...", LOGGER);
        PropertyConfigurator.configureAndWatch(filename, LOG4J_WATCH);
    }

    /**
     * Maps null, blank and "-default-" in any letter case to "-default-". Any other name is
     * returned exactly as given, without trimming.
     */
    private String getConfiguration(final String name) {
        if (name == null || name.trim().length() == 0 || "-default-".equalsIgnoreCase(name))
            return "-default-";
        else
            return name;
    }

    @Override
    public String getConfiguration() {
        return _configInUse;
    }


    // --- Manage configuration Files ---------------------------------------------------------

    @Override
    public String readConfiguration(final String name) {
        // Resolves the name the same way as setConfiguration, so a blank name reads the default
        // configuration file.
        final File file = new File(getHost().getBaseDir(), getConfigurationFilename(getConfiguration(name)));
        return FileUtilities.fileToString(file);
    }

    @Override
    public File getConfigurationFile(final String name) {
        return new File(getHost().getBaseDir(), getConfigurationFilename(getConfiguration(name)));
    }

    @Override
    public void writeConfiguration(final String name, final String configuration) {
        // Writes to the same path that readConfiguration and setConfiguration resolve for the
        // name.
        final File file = new File(getHost().getBaseDir(), getConfigurationFilename(getConfiguration(name)));
        FileUtilities.saveStringToFile(file, configuration);
    }


    // --- Clean up log files -----------------------------------------------------------------

    @Override
    public void cleanUpServerLogs(final int maxAge, final boolean delete) throws IOException {
        // Server logs are aged by the date in their file name rather than by modification time.
        // Files are not filtered by prefix here: any .log or .gz name whose part from index 10
        // parses is considered. The first deletion failure throws and leaves the remaining files
        // untouched.
        final File logDir = new File(getLoggingDirectory());
        final File backupDir = new File(getHost().getBaseDir(), "export/log-archiv/server");

        // The cast to long comes before the multiplication; in int arithmetic maxAge * 86,400,000
        // overflows beyond 24 days. Example: maxAge 30 gives 2,592,000,000 ms, which exceeds the
        // int limit of 2,147,483,647.
        final Date keepDate = new Date(System.currentTimeMillis() - ((long)maxAge * (24 * 60 * 60 * 1000)));
        for (final File file : logDir.listFiles()) {
            final String filename = file.getName();
            if (filename.endsWith(".log") || filename.endsWith(".gz")) {
                try {
                    final Date filedate = StringUtil.parseFileDateString(filename.substring(SERVER_LOG_FILENAME_DATE_START));
                    if (filedate.before(keepDate)) {
                        if (delete) {
                            if (!file.delete()) {
                                throw new IllegalStateException("Deleting file=" + filename + "failed.");
                            }
                        } else {
                            FileUtilities.moveFile(file, new File(backupDir, file.getName()));
                        }
                    }
                } catch (final NumberFormatException | IndexOutOfBoundsException e) {}
            }
        }
    }

    /**
     * Web-app logs are .log files starting with WEB_APP_LOG_FILE_BASE, aged by last-modified time.
     * A missing directory makes listFiles return null, which is skipped.
     */
    @Override
    public void cleanUpWebAppLogs(final int maxAge, final boolean delete) throws IOException {
        final File logDir = new File(getLoggingDirectory());
        final File backupDir = new File(getHost().getBaseDir(), "export/log-archiv/webapp");

        final long keepDate = System.currentTimeMillis() - ((long)maxAge * (24 * 60 * 60 * 1000));
        final File[] files = logDir.listFiles();
        if (files != null) {
            for (final File file : files) {
                final String filename = file.getName();
                if (filename.startsWith(WEB_APP_LOG_FILE_BASE) && filename.endsWith(".log") && file.lastModified() < keepDate) {
                    if (delete) {
                        if (!file.delete()) {
                            throw new IllegalStateException("Deleting file=" + filename + "failed.");
                        }
                    } else {
                        FileUtilities.moveFile(file, new File(backupDir, file.getName()));
                    }
                }
            }
        }
    }

    /**
     * Applies the same age rule to .log files in the "schedule" subdirectory, archiving them under
     * the schedule archive folder.
     */
    @Override
    public void cleanUpSchedulerLogs(final int maxAge, final boolean delete) throws IOException {
        final File logDir = new File(getLoggingDirectory(), "schedule");
        final File backupDir = new File(getHost().getBaseDir(), "export/log-archiv/schedule");

        final long keepDate = System.currentTimeMillis() - ((long)maxAge * (24 * 60 * 60 * 1000));
        final File[] files = logDir.listFiles();
        if (files != null) {
            for (final File file : files) {
                final String filename = file.getName();
                if (filename.endsWith(".log") && file.lastModified() < keepDate) {
                    if (delete) {
                        if (!file.delete()) {
                            throw new IllegalStateException("Deleting file=" + filename + "failed.");
                        }
                    } else {
                        FileUtilities.moveFile(file, new File(backupDir, file.getName()));
                    }
                }
            }
        }
    }

    /**
     * Applies the same age rule to .log files in the "export" subdirectory, archiving them under
     * the export archive folder.
     */
    @Override
    public void cleanUpExportLogs(final int maxAge, final boolean delete) throws IOException {
        final File logDir = new File(getLoggingDirectory(), "export");
        final File backupDir = new File(getHost().getBaseDir(), "export/log-archiv/export");

        final long keepDate = System.currentTimeMillis() - ((long)maxAge * (24 * 60 * 60 * 1000));
        final File[] files = logDir.listFiles();
        if (files != null) {
            for (final File file : files) {
                final String filename = file.getName();
                if (filename.endsWith(".log") && file.lastModified() < keepDate) {
                    if (delete) {
                        if (!file.delete()) {
                            throw new IllegalStateException("Deleting file=" + filename + "failed.");
                        }
                    } else {
                        FileUtilities.moveFile(file, new File(backupDir, file.getName()));
                    }
                }
            }
        }
    }

	/**
	 * Deletes without regard to age or archive: .log and .gz files in the log directory, then .log
	 * files in the export and schedule subdirectories. The first failed deletion throws and leaves
	 * the remaining files in place.
	 */
	@Override
    public void clearLogs(){
		//delete server logs
		File logDir = new File(getLoggingDirectory());
		File[] files = logDir.listFiles();
		for(File file : files){
			String filename = file.getName();
			if(filename.endsWith(".log")|| filename.endsWith(".gz") ){
				if(!file.delete()){
					throw new IllegalStateException("Deleting file=" + filename + "failed.");
				}
			}
		}
		//delete export logs
		logDir = new File(getLoggingDirectory(), "export");
		files = logDir.listFiles();
		if (files != null) {
			for(File file : files){
				String filename = file.getName();
				if(filename.endsWith(".log")){
					if(!file.delete()){
						throw new IllegalStateException("Deleting file=" + filename + "failed.");
					}
				}
			}
		}
		//delete scheduler logs
		logDir = new File(getLoggingDirectory(), "schedule");
		files = logDir.listFiles();
		if (files != null) {
			for(File file : files){
				String filename = file.getName();
				if(filename.endsWith(".log")){
					if(!file.delete()){
						throw new IllegalStateException("Deleting file=" + filename + "failed.");
					}
				}
			}
		}
	}

    /**
     * The session may be absent or not bound to a project; the project information passed on is
     * then null.
     */
    @ServerCallCompression(parameters = ServerCallCompression.Compression.DEFLATE_SPEED, result = ServerCallCompression.Compression.DEFLATE_SPEED)
    @NotAuthorized
    public void logClientInfo(final long sessionId, final String clientInfo, final String message) {
        final SessionManager sessionManager = getHost().getManager(SessionManager.class);
        final Session session = sessionManager.getSession(sessionId);
        ServerLogging.logClientInfo(session, getProjectInfo(session), clientInfo, message);
    }

    /**
     * Pairs messages[i] with stacktraces[i], so stacktraces must be at least as long as messages.
     * Project information is looked up again for each message.
     */
    @Override
    @ServerCallCompression(parameters = ServerCallCompression.Compression.DEFLATE_SPEED, result = ServerCallCompression.Compression.DEFLATE_SPEED)
    @NotAuthorized
    public void logClientError(final long sessionId, final String clientInfo, final String[] messages, final String[] stacktraces) {
        final SessionManager sessionManager = getHost().getManager(SessionManager.class);
        final Session session = sessionManager.getSession(sessionId);
        for (int i = 0, length = messages.length; i < length; i++) {
            final String message = messages[i];
            final String stacktrace = stacktraces[i];
            ServerLogging.logClientError(session, getProjectInfo(session), clientInfo, message, stacktrace);
        }
    }

    /**
     * Single-message form of the array variant above.
     */
    @ServerCallCompression(parameters = ServerCallCompression.Compression.DEFLATE_SPEED, result = ServerCallCompression.Compression.DEFLATE_SPEED)
    @NotAuthorized
    public void logClientError(final long sessionId, final String clientInfo, final String message, final String stacktrace) {
        final SessionManager sessionManager = getHost().getManager(SessionManager.class);
        final Session session = sessionManager.getSession(sessionId);
        ServerLogging.logClientError(session, getProjectInfo(session), clientInfo, message, stacktrace);
    }

    /**
     * Same session and project lookup as logClientInfo, logged at warning level.
     */
    @ServerCallCompression(parameters = ServerCallCompression.Compression.DEFLATE_SPEED, result = ServerCallCompression.Compression.DEFLATE_SPEED)
    @NotAuthorized
    public void logClientWarning(final long sessionId, final String clientInfo, final String message) {
        final SessionManager sessionManager = getHost().getManager(SessionManager.class);
        final Session session = sessionManager.getSession(sessionId);
        ServerLogging.logClientWarning(session, getProjectInfo(session), clientInfo, message);
    }

    /**
     * Writes the uploaded stream gzip-compressed to "<name>.gz" in the log directory, replacing a
     * file of that name. The resolved path is normalised and must stay inside the log directory. A
     * name such as "../x" resolves outside it, so the stream is closed, an error is logged and
     * nothing is written.
     */
    @ServerCallCompression(parameters = ServerCallCompression.Compression.DEFLATE_SPEED, result = ServerCallCompression.Compression.DEFLATE_SPEED)
    @IOBuffer(size = 786432)
    public void uploadClientLog(final long sessionId, final String clientInfo, final String logFileName, final InputStream logFileStream) {
        logClientInfo(sessionId, clientInfo, "Uploading log file: " + logFileName);
        final Path logDir = Paths.get(getLoggingDirectory()).toAbsolutePath().normalize();
        final Path logPath = logDir.resolve(logFileName + ".gz").normalize();
        if (!logPath.startsWith(logDir)) {
            IoUtil.safeClose(logFileStream);
            Logging.logError("Invalid client log file name '" + logFileName + "'", LOGGER);
            return;
        }
        try (final OutputStream logOut = new GZIPOutputStream(Files.newOutputStream(logPath))) {
            IoUtil.copyStream(logFileStream, logOut, true);
        } catch (final IOException e) {
            IoUtil.safeClose(logFileStream);
            Logging.logError("Error writing client log '" + logFileName + "' - " + e, e, LOGGER);
        }
    }

    /**
     * Parallel arrays indexed up to messages.length; loggers, levels and stacktraces must each be
     * at least that long.
     */
    @Override
    @ServerCallCompression(parameters = ServerCallCompression.Compression.DEFLATE_SPEED, result = ServerCallCompression.Compression.DEFLATE_SPEED)
    @NotAuthorized
    public void logWebApp(final String[] loggers, final String hostname, final String port, final String[] levels, final String[] messages, final String[] stacktraces) {
        for (int i = 0, length = messages.length; i < length; i++) {
            final String logger = loggers[i];
            final String level = levels[i];
            final String message = messages[i];
            final String stacktrace = stacktraces[i];
            ServerLogging.logWebApp(logger, hostname, port, level, message, stacktrace);
        }
    }

    /**
     * Writes an audit record only when the module configuration category is enabled in the server
     * manager. The audit logger is closed by try-with-resources even if logging fails.
     */
    @Override
    public void logAuditModuleConfiguration(
        final long sessionId,
        final String moduleInformation) {

        if (AuditLogging.MODULE_CONFIGURATION.isLoggingEnabled(getManager(ServerManager.class))) {
            try (final AuditLogger<Object> logger = AuditLogging.MODULE_CONFIGURATION.logger()) {
                final SessionManager sessionManager = getHost().getManager(SessionManager.class);
                final Session session = sessionManager.getSession(sessionId);
                final Pair<String, Long> projectInfo = getProjectInfo(session);
                logger.setProjectInformation(projectInfo != null
                    ? ProjectDTOLogger.getProjectInformation(projectInfo.getKey(), projectInfo.getValue())
                    : null);
                logger.setModuleInformation(moduleInformation);
                logger.log();
            }
        }
    }

    /**
     * Returns the project's name and ID, or null when there is no session, the session is not
     * bound to a project, or the project manager returns no project.
     */
    private Pair<String, Long> getProjectInfo(final Session session) {
        if (session != null && session.isBoundToProject()) {
            final ProjectDTO project = getHost().getManager(ProjectManager.class).getProject(session.getProjectId());
            if (project != null) {
                return Pair.create(project.getName(), project.getID());
            }
        }
        return null;
    }

    // --- Filter Implementations ------------------------------------------------------------------------------------------------------

    private static class IdLogEntryFilter implements Filter<LogEntry> {
        private static final long serialVersionUID = 0L;

        /**
         * Id of the single entry this filter accepts; select uses it to mark the anchor entry.
         */
        private final LogEntryId _id;

        private IdLogEntryFilter(final LogEntryId id) {
            _id = id;
        }

        @Override
        public boolean accept (final LogEntry entry) {
            return _id.equals(entry.getId());
        }
    }

    private static class YoungerLogEntriesFilter implements Filter<LogEntry> {
        private static final long serialVersionUID = 0L;

        /**
         * Accepts entries strictly later than this time; excerpt uses the first such entry as the
         * anchor.
         */
        private final long _time;

        private YoungerLogEntriesFilter(final long time) {
            _time = time;
        }

        @Override
        public boolean accept (final LogEntry entry) {
            return _time < entry.getTime();
        }
    }

    // --- LogEntryEvaluator ----------------------------------------------------------------------------------------------------------
    private static class LogEntryEvaluator implements EntryEvaluator {

        /**
         * Flips to true once the anchor passes and never resets. One instance must therefore be
         * reused across the main file and the younger files, as extract does. The successor
         * counter is shared with the caller, which reads it to decide whether more files are
         * needed.
         */
        private boolean mainPassed;
        private final Filter<LogInfo> _selectFilter;
        private final AtomicLong _successors;
        private final int _succeeding;
        private final Filter<LogEntry> _entryIdentifier;

        private LogEntryEvaluator(Filter<LogInfo> selectFilter,
                AtomicLong successors, int succeeding,
                Filter<LogEntry> entryIdentifier) {
            super();
            _selectFilter = selectFilter;
            _successors = successors;
            _succeeding = succeeding;
            _entryIdentifier = entryIdentifier;
        }

        @Override
        public Action actionFor(final LogEntry logEntry) {
            // first check the filter
            if (_selectFilter.accept(logEntry)) {
                final Action result;
                // the searched for entry passed?
                if (mainPassed) {
                    // yes. Count the successors until the requested number is reached
                    if (_successors.get() >= _succeeding) {
                        result = Action.STOP;
                    } else {
                        _successors.incrementAndGet();
                        result = Action.ACCEPT;
                    }
                } else {
                    // not yet. When the main entry passes, all following accepted entries are counted
                    if (_entryIdentifier.accept(logEntry)) {
                        mainPassed = true;
                    }
                    result = Action.ACCEPT;
                }
                return result;
            }
            return Action.IGNORE;
        }
    }


    // --- MDC integration for log4j -----------------------------------------------------------------------------------------
    private static class Log4jMdcAdapter implements MappedDiagnosticContext {
        /*
         * (non-Javadoc)
         * @see de.galbevo.common.base.MappedDiagnosticContext#putMDC(java.lang.String, java.lang.String)
         */
        @Override
        public void putMDC(final String key, final String val) {
            // log4j's MDC holds the values per thread.
            MDC.put(key, val);
        }

        /*
         * (non-Javadoc)
         * @see de.galbevo.common.base.MappedDiagnosticContext#getMDC(java.lang.String)
         */
        @Override
        public String getMDC(final String key) {
            // Non-String values stored by other code are reported as absent.
            final Object o = MDC.get(key);
            if (o instanceof String) return (String) o;
            return null;
        }

        /*
         * (non-Javadoc)
         * @see de.galbevo.common.base.MappedDiagnosticContext#removeMDC(java.lang.String)
         */
        @Override
        public void removeMDC(final String key) {
            MDC.remove(key);
        }

        /**
         * Clears the map log4j returns for the current thread in place; when there is no context
         * there is nothing to clear.
         */
        public void clearMDC() {
            final Map<?,?> context = MDC.getContext();
            if (context != null) {
                context.clear();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iterator<Map.Entry<String, String>> iterator() {
            // getContext returns a raw map. Entries whose key or value is not a String are mapped
            // to null and then removed by filterNulls, so the iterator yields only String pairs.
            final Map context = MDC.getContext();
            if (context == null) {
                return java.util.Collections.<String, String>emptyMap().entrySet().iterator();
            }
            final Iterator<Map.Entry<?,?>> iterator = context.entrySet().iterator();
            return CollectionUtil.filterNulls(CollectionUtil.mappedIterator(iterator,
                    item -> {
                        if (item.getKey() instanceof String && item.getValue() instanceof String) {
                            @SuppressWarnings("unchecked")
                            final Map.Entry<String, String> result = (Map.Entry<String, String>) item;
                            return result;
                        }
                        return null;
                    }));
        }
    }
}
