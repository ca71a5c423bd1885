package de.galbevo.firstspirit.launcher.logging;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.utils.FilesUtil;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class {@code Logging} provides static methods to log messages on different levels.
 * The handlers are set up by a {@link LoggingConfiguration}.
 *
 */

public class Logging {

    /**
     * Holds the Logging instance
     */
    private static Logging LOGGING;
    /**
     * Set only by initialize; cleanup and backup depend on it, so they must not run before
     * initialize.
     */
    private static Path LOG_DIR;
    private static final String FS_LAUNCHER_LOG = "fs_launcher.log";

    /**
     * Keeps the log files of the previous two weeks in the directory
     */
    private static final Duration KEEP_LOGS_DURATION = Duration.ofDays(14);
    private static final String LOG_FORMAT = "(%s) %s";

    /**
     * DEBUG lies midway between INFO (800) and WARNING (900), giving 850, so it shows at the
     * default INFO level and is not hidden like FINE.
     */
    private static final Level DEBUG = new LogLevel("DEBUG", Level.INFO.intValue() + (Level.WARNING.intValue() - Level.INFO.intValue()) / 2);

    @NotNull
    private final Logger _logger;
    @NotNull
    private final LauncherContext _context;

    /**
     * Create a {@code Logging}.
     * @param logger the logger.
     * @param context the launcher context.
     *
     * @see LauncherContext
     */
    private Logging(@NotNull final Logger logger, @NotNull final LauncherContext context) {
        _logger = logger;
        _context = context;
    }

    /**
     * Get the {@code Logger}.
     *
     * @return the logger
     */
    @NotNull
    public Logger getLogger() {
        return _logger;
    }

    /**
     * Get the context.
     *
     * @return the context
     * @see LauncherContext
     */
    @NotNull
    public LauncherContext getContext() {
        return _context;
    }

    /**
     * Logs the message and, if given, the stack trace of the cause.
     *
     * @param level   of the logging
     * @param clazz   to log the class
     * @param message to log the message
     * @param cause   to log the cause
     */
    private void doLog(@NotNull final Level level, @NotNull final Class<?> clazz, @Nullable final String message, @Nullable final Throwable cause) {
        // Reaching this method implies the instance exists; the check is repeated here for calls
        // made directly on an instance.
        checkInitialization();
        final String logMessage;
        // With no message, the text of the cause is used so the line does not read "null".
        if (message == null && cause != null) {
            logMessage = String.format(LOG_FORMAT, clazz.getName(), cause.toString());
        } else {
            logMessage = String.format(LOG_FORMAT, clazz.getName(), message);
        }

        final Logger logger = getLogger();
        if (cause == null) {
            logger.log(level, logMessage);
        } else {
            final StringBuilder builder = new StringBuilder();
            final StringWriter writer = new StringWriter();
            cause.printStackTrace(new PrintWriter(writer));
            builder.append('\n').append(writer.toString());
            // The message and the stack trace are logged as two separate records, so other
            // threads' records can appear between them.
            logger.log(level, logMessage);
            logger.log(level, builder.toString());
        }
    }

    /**
     * Resolve a name against the launcher directory
     *
     * @param context to get the launcher directory
     * @param name    the name to resolve
     * @return the resolved path
     */
    @NotNull
    private static Path getRelativePath(@NotNull final LauncherContext context, @NotNull final String name) {
        return context.getLauncherDir().resolve(name);
    }

    /**
     * Check that the logging has been initialized
     */
    private static void checkInitialization() {
        if (LOGGING == null) {
            throw new IllegalStateException("Logging not initialized");
        }
    }

    /**
     * Setups the logging {@code Logging}.
     *
     * @param context       to setup the context
     * @param configuration to setup the configuration
     * @see LauncherContext
     * @see LoggingConfiguration
     */
    @NotNull
    public static synchronized void initialize(@NotNull final LauncherContext context, @NotNull final LoggingConfiguration configuration) {
        // Repeated calls are ignored, and the first context and configuration stay in effect.
        if (LOGGING != null) {
            return;
        }

        final Logging logging = new Logging(Logger.getLogger(""), context);
        // Registered before LOGGING is set; an uncaught exception in that short window would throw
        // IllegalStateException inside the handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            final UncaughtException exception = new UncaughtException(
                    "Uncaught exception in Thread '" + t.getName() + "' (ID=" + t.getId() + ")",
                    e);

            // The trace is written to System.out because System.err is redirected below.
            e.printStackTrace(System.out);
            error(exception.getMessage(), exception, System.class);
            UIUtils.showErrorDialog(exception);
        });

        // LOGGING must be set before preProcess and setupHandlers, since both can call error(),
        // which checks initialization.
        LOGGING = logging;
        LOG_DIR = context.getLauncherDir().resolve("logs");

        // Old logs are pruned and moved aside before the file handler opens fs_launcher.log again,
        // which would otherwise overwrite it.
        configuration.preProcess(logging);
        configuration.setupHandlers(logging);
        // The console handler keeps the original standard error; anything else written to standard
        // error from now on is discarded.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
    }

    /**
     * Set the {@code Level} of the logging.
     *
     * @param level of the logging
     */
    public static void setLevel(@NotNull final Level level) {
        checkInitialization();

        LOGGING.getLogger().setLevel(level);
    }

    /**
     * This log for "fine"
     *
     * @param message of the fine level
     * @param logger  of it instance
     * @see Level
     */
    public static void fine(@NotNull final String message, @NotNull final Class<?> logger) {
        log(Level.FINE, logger, message, null);
    }

    /**
     * log on the fine level with an optional cause
     *
     * @param message of the fine level
     * @param cause   to get the cause
     * @param logger  of it instance
     * @see Level
     */
    public static void fine(@Nullable final String message, @Nullable final Throwable cause, @NotNull final Class<?> logger) {
        log(Level.FINE, logger, message, cause);
    }

    /**
     * This log for "information"
     *
     * @param message of the information level
     * @param logger  of it instance
     * @see Level
     */
    public static void info(@NotNull final String message, @NotNull final Class<?> logger) {
        log(Level.INFO, logger, message, null);
    }

    /**
     * log on the information level with an optional cause
     *
     * @param message of the information level
     * @param cause   to get the cause
     * @param logger  of it instance
     * @see Level
     */
    public static void info(@Nullable final String message, @Nullable final Throwable cause, @NotNull final Class<?> logger) {
        log(Level.INFO, logger, message, cause);
    }

    /**
     * the level for debugging
     *
     * @param message of the debug level
     * @param logger  of it instance
     * @see Level
     */
    public static void debug(@NotNull final String message, @NotNull final Class<?> logger) {
        log(DEBUG, logger, message, null);
    }

    /**
     * log on the debug level with an optional cause
     *
     * @param message of the debug level
     * @param cause   to get the cause
     * @param logger  of it instance
     * @see Level
     */
    public static void debug(@Nullable final String message, @Nullable final Throwable cause, @NotNull final Class<?> logger) {
        log(DEBUG, logger, message, cause);
    }

    /**
     * gives a warning to a message
     *
     * @param message of the warning level
     * @param logger  of it instance
     * @see Level
     */
    public static void warn(@NotNull final String message, @NotNull final Class<?> logger) {
        warn(message, null, logger);
    }

    /**
     * log on the warning level with an optional cause
     *
     * @param message of the warning level
     * @param cause   to get the cause
     * @param logger  of it instance
     * @see Level
     */
    public static void warn(@Nullable final String message, @Nullable final Throwable cause, @NotNull final Class<?> logger) {
        log(Level.WARNING, logger, message, cause);
    }

    /**
     * gives a message an error level
     *
     * @param message of the error level
     * @param logger  of it instance
     * @see Level
     */
    public static void error(@NotNull final String message, @NotNull final Class<?> logger) {
        error(message, null, logger);
    }

    /**
     * log on the error level with an optional cause
     *
     * @param message of the error level
     * @param cause   to get the cause
     * @param logger  of it instance
     * @see Level
     */
    public static void error(@Nullable final String message, @Nullable final Throwable cause, @NotNull final Class<?> logger) {
        log(Level.SEVERE, logger, message, cause);
    }

    /**
     * checks the initialization and logs through the Logging instance
     *
     * @param level   of the logging
     * @param clazz   to log the class
     * @param message to log the message
     * @param cause   to log the cause
     */
    private static void log(@NotNull final Level level, @NotNull final Class<?> clazz, @Nullable final String message, @Nullable final Throwable cause) {
        checkInitialization();
        LOGGING.doLog(level, clazz, message, cause);
    }

    /**
     * Level's constructor is protected, so a subclass is needed to define the DEBUG level.
     */
    private static class LogLevel extends Level {

        private static final long serialVersionUID = 1L;

        LogLevel(@NotNull final String name, final int value) {
            super(name, value);
        }
    }

    /**
     * This class {@code DefaultLoggingConfiguration} contains the default configuration which logs to a console handler and to a log file.
     */
    public static class DefaultLoggingConfiguration implements LoggingConfiguration {

        /**
         * Clean up logs
         * Backup the previous log file
         *
         * @see #cleanupLogs()
         * @see #backupPreviousLogFile
         */
        @Override
        public void preProcess(@NotNull final Logging logging) {
            // Cleanup runs before the backup, so the log just moved into the directory is recent
            // and is kept.
            cleanupLogs();
            backupPreviousLogFile(logging.getContext());
        }

        private void cleanupLogs() {
            try {
                if (Files.isDirectory(LOG_DIR)) {
                    try (final DirectoryStream<Path> stream = Files.newDirectoryStream(LOG_DIR, new CleanUpLogsFilter(KEEP_LOGS_DURATION))) {
                        // Entries are deleted one by one; a file that cannot be deleted does not
                        // stop the cleanup of the rest.
                        stream.forEach(FilesUtil::deleteSilent);
                    }
                }
            } catch (IOException e) {
                // This is logged before setupHandlers runs, so it reaches only the handlers the
                // root logger already has.
                error(e.getMessage(), e, Logging.class);
            }
        }

        private void backupPreviousLogFile(@NotNull final LauncherContext context) {
            final Path logFile = getRelativePath(context, FS_LAUNCHER_LOG);

            if (Files.exists(logFile)) {
                try {
                    Files.createDirectories(LOG_DIR);
                    // The backup name gets a millisecond timestamp, for example
                    // fs_launcher_1700000000000.log, so backups do not collide and still end in
                    // ".log".
                    final Path backupFile = LOG_DIR.resolve(FS_LAUNCHER_LOG.replace(".log", "_" + System.currentTimeMillis() + ".log"));
                    Files.move(logFile, backupFile);
                } catch (IOException e) {
                    // This uses the root logger directly and not error(), so a failed backup does
                    // not try to show a dialog.
                    Logger.getLogger("").severe(e.getMessage());
                }
            }
        }

        /**
         * Removes a default console handler, adds the console handler and sets the {@code FileHandler}.
         */
        @Override
        public void setupHandlers(@NotNull final Logging logging) {
            final Logger logger = logging.getLogger();
            final LauncherContext context = logging.getContext();
            final Handler[] handlers = logger.getHandlers();

            // Only a ConsoleHandler in first place is removed; otherwise the console would receive
            // each record twice with the default format.
            if (handlers.length > 0 && handlers[0] instanceof ConsoleHandler) {
                logger.removeHandler(handlers[0]);
            }

            logger.setLevel(Level.INFO);
            final LogFileFormatter logFileFormatter = new LogFileFormatter();

            final ConsoleHandler consoleHandler = new ConsoleHandler();
            consoleHandler.setFormatter(logFileFormatter);
            logger.addHandler(consoleHandler);

            try {
                String fileName = context.getLauncherDir().resolve(FS_LAUNCHER_LOG).toString();
                // FileHandler patterns treat "/" as the separator, so backslashes are replaced to
                // keep Windows paths valid.
                fileName = fileName.replace('\\', '/');

                // With append set to false the file starts empty, which is why the previous log
                // was moved aside first.
                final FileHandler logFileHandler = new FileHandler(fileName, false);
                logFileHandler.setFormatter(logFileFormatter);
                logger.addHandler(logFileHandler);
            } catch (IOException e) {
                error(e.getMessage(), e, Logging.class);
                UIUtils.showErrorDialog(e);
            }
        }

        /**
         * Accepts regular log files last modified before the keep duration.
         *
         * @see DirectoryStream.Filter
         */
        private static class CleanUpLogsFilter implements DirectoryStream.Filter<Path> {

            private final Instant _deleteBefore;

            CleanUpLogsFilter(@NotNull final Duration keep) {
                // The cutoff is fixed when the filter is created, for example now minus 14 days.
                _deleteBefore = Instant.now().minus(keep);
            }

            @Override
            public boolean accept(@NotNull final Path entry) throws IOException {
                // Only regular files ending in ".log" are accepted, so folders and other files in
                // the log folder are never deleted.
                return Files.isRegularFile(entry) && entry.toString().endsWith(".log") && Files.getLastModifiedTime(entry).toInstant().isBefore(_deleteBefore);
            }
        }
    }

    /**
     * preProcess is always called before setupHandlers, and both run only once, from the first
     * initialize.
     */
    public interface LoggingConfiguration {
        void preProcess(@NotNull Logging logging);

        void setupHandlers(@NotNull Logging logging);
    }
}
