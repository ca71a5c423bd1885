/*
 * Sets up client logging: it routes Apache Commons Logging to java.util.logging, attaches a
 * console handler and a timestamped log file handler that share one formatter, picks the default
 * level, and then prunes the log directory. setup is the entry point, and it records the new log
 * file's path in clientLogFilePath, which the cleanup methods depend on. Handlers and the level
 * are kept in the inherited _jdk14Handlers and _jdk14Level and pushed onto each Jdk14Logger
 * already in _loggersCache. _classLevels holds per-class overrides that setLevel leaves alone.
 * Cleanup sorts the directory's .log files oldest first and deletes from the front, first to bring
 * the count down to 100, then to bring the total size down to 100 MB.
 */
package de.galbevo.firstspirit.logging;

import de.galbevo.common.Logging;
import de.galbevo.common.LoggingWrapper;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.MappedDiagnosticContextImpl;
import de.galbevo.common.util.SystemSettings;
import de.galbevo.common.util.ThreadLocalLogListenerSupport;
import de.galbevo.common.util.Util;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.ui.operations.OpenLogWindowOperation;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Jdk14Logger;

/**
 * <b>This is an internal API.</b><br><br>Setup Java Logging (JDK14) and tune Apache
 * Commons Logging to use Java Logging as well.
 *
 */
public class ClientLogging extends Logging {

  /**
   * Logging levels set explicitly per class.
   */
  private static final Map<Class<?>,Level> _classLevels = new HashMap<>();
  private static final Class<ClientLogging> LOGGER = ClientLogging.class;

  private static final int MAX_NUMBER_OF_LOG_FILES = 100;
  /**
   * 100 * 1024 * 1024 = 104,857,600 bytes, compared against the int sum of the remaining log file
   * sizes.
   */
  private static final int MAX_LOG_DIR_SIZE = 100 * 1024 * 1024; // 100 MB

  private static Path clientLogFilePath;

  public static void setup(final String clientName) {
    // use JDK14 (Java Util Logging) implementation as backend:
    System.setProperty("org.apache.commons.logging.Log",
                       "org.apache.commons.logging.impl.Jdk14Logger");

    // One formatter instance is shared by the console handler, the file handler and the log window
    // defaults, so all of them show the same layout.
    final Formatter firstSpiritLogFormatter = new FsLogFormatter();

    final ConsoleLogHandler consoleLogHandler = new ConsoleLogHandler();
    consoleLogHandler.setFormatter(firstSpiritLogFormatter);
    addHandler(consoleLogHandler);

    // A failure to create the log file only logs a warning, and console logging keeps working.
    try {
      addHandler(createFileHandler(clientName, firstSpiritLogFormatter));
    } catch (final IOException e) {
      de.galbevo.common.base.Logging.logWarning("Error logging to filesystem.", e, LOGGER);
    }

    // Propagate FirstSpirit log formatter to OpenLogWindowOperation for default inspector configuration
    OpenLogWindowOperation.Defaults.FORMATTER = firstSpiritLogFormatter;

    // reset logger factories and its backends which are already initialized at this point
    LogFactory.releaseAll();
    // Runs after the Commons property is set and the handlers are registered, so loggers cached
    // before this point are released by both factories.
    releaseAll();

    // set default log level
    final String logLevel = SystemSettings.getLogLevel();
    // Only trace, debug and info (in any case) change the level, and any other value leaves it
    // unchanged. Debug mode is consulted only when no level is configured at all. Locale.ENGLISH
    // keeps the lowercasing independent of the default locale.
    if (logLevel != null) {
      switch (logLevel.toLowerCase(Locale.ENGLISH)) {
        case "trace":
          setLevel(Level.ALL);
          break;
        case "debug":
          setLevel(Level.FINE);
          break;
        case "info":
          setLevel(Level.INFO);
          break;
      }
    } else if (Util.isDebugMode()) {
      setLevel(Level.FINE); // DEBUG
    }

    // Use Apache Commons Logging (JDK style) as underlying CMS backend
    de.galbevo.common.base.Logging.init(new LoggingWrapper());

    // Runs last, after the current log file's path has been recorded, so that path's directory is
    // the one pruned.
    cleanupLogDirectory();
  }

  /**
   * Builds the name clientName-<timestamp>.log in the client storage "logs" directory and stores
   * the path before opening the handler.
   */
  private static Handler createFileHandler(final String clientName, final Formatter firstSpiritLogFormatter)
      throws IOException {
    final Path clientStorageDir = IoUtil.getClientStorageDir("logs");
    final String date = DateTimeFormatter.ISO_DATE_TIME.format(LocalDateTime.now());
    // ISO_DATE_TIME gives a time part such as 10:15:30.123. The colons become dashes
    // ("10-15-30.123") so the name is a valid file name on systems that forbid colons.
    final Path logFilePath = clientStorageDir.resolve(clientName + '-' + date.replaceAll(":", "-") + ".log");
    clientLogFilePath = logFilePath;

    // FileHandler treats % in its pattern as a placeholder such as %t or %g, so each literal % in
    // the path is doubled to keep it literal.
    final FileHandler fileHandler = new FileHandler(logFilePath.toString().replaceAll("%", "%%"));
    fileHandler.setFormatter(firstSpiritLogFormatter);
    return fileHandler;
  }

  /**
   * Does nothing until a log file path has been recorded. Otherwise it applies the count limit
   * first and then the size limit to whatever files are left.
   */
  static void cleanupLogDirectory() {
    // sanity check
    if (clientLogFilePath == null) {
      return;
    }

    final List<Path> logFiles = FileUtilities.findFilesInDirectory(clientLogFilePath.getParent(),
        FileSystems.getDefault().getPathMatcher("glob:*.log"));

    try {
      // If any modification time cannot be read, the order is unreliable, so a warning is logged
      // and nothing is deleted.
      sortLogFilesByDate(logFiles);
    } catch (final IOException e) {
      de.galbevo.common.base.Logging.logWarning("Error while cleaning up log directory: " + e.getMessage(), LOGGER);
      return;
    }

    // first meet the first criteria
    // so when the file count exceeds the allowed maximum, delete the oldest log files first
    if (logFiles.size() > MAX_NUMBER_OF_LOG_FILES) {
      // Example: with 105 files, the five oldest are deleted and 100 remain in the list for the
      // size check.
      cleanupLogFileCount(logFiles);
    }

    // second criteria
    // when the summed log file size exceeds the allowed maximum of bytes, delete the oldest log files first
    final int dirSize = countLogDirSize(logFiles);
    if (dirSize > MAX_LOG_DIR_SIZE) {
      cleanupLogFileSize(logFiles, dirSize);
    }
  }

  /**
   * Sorts ascending by last-modified time, so index 0 holds the oldest file, which is the one the
   * cleanup methods delete first.
   */
  private static void sortLogFilesByDate(final List<Path> logFiles) throws IOException {
    // Comparator.compare cannot throw a checked exception, so a failure is stored here and
    // rethrown after sorting. Only the last failure is kept.
    final AtomicReference<IOException> compareException = new AtomicReference<>();
    Collections.sort(logFiles, new Comparator<Path>() {
      @Override
      public int compare(final Path o1, final Path o2) {
        try {
          return Files.getLastModifiedTime(o1).compareTo(Files.getLastModifiedTime(o2));
        } catch (final IOException e) {
          compareException.set(e);
          return 0; // on error leave the files in random order
        }
      }
    });
    if (compareException.get() != null) {
      throw compareException.get();
    }
  }

  /**
   * Removes entries from the front until 100 remain. A file that fails to delete is still dropped
   * from the list, so the loop always ends.
   */
  private static void cleanupLogFileCount(final List<Path> logFiles) {
    de.galbevo.common.base.Logging.logWarning("Log directory '" + clientLogFilePath.getParent() + "' contains more than " +
                       MAX_NUMBER_OF_LOG_FILES + " files. Performing cleanup...", LOGGER);
    while (logFiles.size() > MAX_NUMBER_OF_LOG_FILES) {
      final Path logToDelete = logFiles.remove(0);
      de.galbevo.common.base.Logging.logWarning("Deleting " + logToDelete, LOGGER);
      try {
        Files.delete(logToDelete);
      } catch (final IOException e) {
        de.galbevo.common.base.Logging.logWarning("Unable to delete '" + logToDelete + "': " + e.getMessage(), LOGGER);
      }
    }
  }

  /**
   * A file whose size cannot be read adds nothing to the sum and only causes a warning.
   */
  private static int countLogDirSize(final List<Path> logFiles) {
    int dirSize = 0;
    for (final Path logFile : logFiles) {
      try {
        dirSize += Files.size(logFile);
      } catch (final IOException e) {
        de.galbevo.common.base.Logging.logWarning("Error while determining size of log directory: " + e.getMessage(), LOGGER);
      }
    }
    return dirSize;
  }

  /**
   * Subtracts each file's size before deleting it. If the size cannot be read, the file is neither
   * subtracted nor deleted but is still dropped from the list. The loop also stops once the list
   * is empty.
   */
  private static void cleanupLogFileSize(final List<Path> logFiles, int dirSize) {
    de.galbevo.common.base.Logging.logWarning("Log directory '" + clientLogFilePath.getParent() + "' exceeds maximum size of "
        + MAX_LOG_DIR_SIZE + " bytes. Performing cleanup...", LOGGER);
    while (dirSize > MAX_LOG_DIR_SIZE && !logFiles.isEmpty()) {
      final Path logToDelete = logFiles.remove(0);
      de.galbevo.common.base.Logging.logWarning("Deleting " + logToDelete, LOGGER);
      try {
        dirSize -= Files.size(logToDelete);
        Files.delete(logToDelete);
      } catch (final IOException e) {
        de.galbevo.common.base.Logging.logWarning("Unable to delete '" + logToDelete + "': " + e.getMessage(), LOGGER);
      }
    }
  }

  public static Path getClientLogFilePath() {
    return clientLogFilePath;
  }

  /**
   * Returns a new array, so changing it does not change the registered handler list.
   */
  public static Handler[] getHandlers() {
    return _jdk14Handlers.toArray(new Handler[_jdk14Handlers.size()]);
  }

  public static Level getLevel() {
    return _jdk14Level;
  }

  /**
   * Stores the handler in the shared list and attaches it to each cached logger backed by JDK
   * logging. Cached loggers of other Log types are skipped.
   */
  public static void addHandler(final Handler handler) {
    _jdk14Handlers.add(handler);
    final Iterator<Log> iterator = _loggersCache.values();
    while (iterator.hasNext()) {
      final Log log = iterator.next();
      if (log instanceof Jdk14Logger) {
        final Logger logger = ((Jdk14Logger) log).getLogger();
        logger.addHandler(handler);
      }
    }
  }

  public static void removeHandler(final Handler handler) {
    _jdk14Handlers.remove(handler);
    final Iterator<Log> iterator = _loggersCache.values();
    while (iterator.hasNext()) {
      final Log log = iterator.next();
      if (log instanceof Jdk14Logger) {
        final Logger logger = ((Jdk14Logger) log).getLogger();
        logger.removeHandler(handler);
      }
    }
  }

  /**
   * Applies the level to every cached JDK logger except those whose class has an entry in
   * _classLevels, so per-class overrides survive a global change.
   */
  public static void setLevel(final Level newLevel) {
    _jdk14Level = newLevel;
    final Iterator<Class<?>> iterator = _loggersCache.keys();
    while (iterator.hasNext()) {
      final Class<?> clazz = iterator.next();
      final Log log = _loggersCache.get(clazz);
      if (log instanceof Jdk14Logger) {
        final Logger logger = ((Jdk14Logger) log).getLogger();
        if (!_classLevels.containsKey(clazz)) {
          logger.setLevel(_jdk14Level);
        }
      }
    }

  }

  /**
   * Only an already cached logger is changed at once. If the new level is the same Level object as
   * the global one, the override is dropped so the class follows later setLevel calls again;
   * otherwise the override is remembered.
   */
  public static void setClassLevel(final Level newLevel, final Class<?> clazz) {
    logInfo("Setting class level to " + newLevel.getName(), clazz);
    final Log log = _loggersCache.get(clazz);
    if (log instanceof Jdk14Logger) {
      final Logger logger = ((Jdk14Logger) log).getLogger();
      logger.setLevel(newLevel);
    }

    if (_jdk14Level == newLevel) {
      _classLevels.remove(clazz);
    } else {
      _classLevels.put(clazz, newLevel);
    }
  }

  static {
    // enable thread-local log-listener support:
    de.galbevo.common.base.Logging.initMDC(new MappedDiagnosticContextImpl());
    // Runs on class initialisation, before setup, so the MDC and thread-local listener support are
    // in place before any handler is added.
    ThreadLocalLogListenerSupport.install();
  }

}
