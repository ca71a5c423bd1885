package de.galbevo.firstspirit.server;

import de.galbevo.common.IOBuffer;
import de.galbevo.common.NotAuthorized;
import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.schedule.LogfileProvider;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.ErrorReport;
import de.galbevo.firstspirit.logging.LogInfo;
import de.galbevo.firstspirit.server.logging.LogEntry;
import de.galbevo.firstspirit.server.logging.LogEntryId;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

@PublicManager
public interface LoggingManager {

  String NAME = "LoggingManager";

  /**
   * Configuration files are named "fs-logging" + "." + name + ".conf", for example
   * fs-logging.debug.conf, and are kept under "conf".
   */
  String CONFIG_FILE_BASE = "fs-logging";
  char   CONFIG_LEVEL_SEPARATOR = '.';
  String CONFIG_EXTENSION = ".conf";
  String CONFIG_PATHBASE = "conf" + File.separator + CONFIG_FILE_BASE;
  String CONFIG_DEFAULT = "-default-";
  String LOG_FILE_EXTENSION = ".log";
  String LOG_FILE_ARCHIVE_EXTENSION = ".gz";

  String SERVER_LOG_FILE_BASE = "fs-server";
  String CLIENT_ERROR_LOG_FILE_BASE = "fs-clients";

  String SERVER_LOG_FILE_NAME = SERVER_LOG_FILE_BASE + LOG_FILE_EXTENSION;
  String CLIENT_ERROR_LOG_FILE_NAME = CLIENT_ERROR_LOG_FILE_BASE + LOG_FILE_EXTENSION;
  String WEB_APP_LOG_FILE_BASE = "fs-webapp-";

  int MAX_BUFFERED_LINES = 10;
  /**
   * AIX JVMs use a different option to write the GC log, so the flag is chosen from the operating
   * system.
   */
  String XLOGGC = (OsUtil.isAix() ? "-Xverbosegclog" : "-Xloggc:");

  String getLoggingDirectory();
  String getServerLogFile();

  ErrorReport extractErrors( String logFileName );
  ErrorReport extractErrors( String logFileName, int threads );

  /**
   * Finds log entries in all available log files for a specific date range that match a given filter. At most a specified number of matching entries will be returned.
   *
   * @param from start date for the search process
   * @param to end date for the search process
   * @param maxCount maximum number of results
   * @param filter the filter condition for the results
   * @return a list of log entries that match the given filter in the order in which they appear in their log files.
   * @throws CMSException if opening an existing log file fails
   */
  List<LogEntry> search( Date from, Date to, long maxCount, Filter<LogInfo> filter ) throws CMSException;

  /**
   * Find log entries in the log file of the given {@link LogfileProvider} within the given time window.
   *
   * @param logFile parameterizable {@link LogfileProvider}, e.g. the archived log files
   * @param start start of the timewindow for retrieving log entries
   * @param end end of the timewindow for retrieving log entries
   * @param maxCount maximum number of results
   * @param filter the filter condition for the results
   * @return a list of log entries that match the given filter in the order in which they appear in their log files.
   * @throws FileNotFoundException if the log file was not found
   */
  List<LogEntry> excerpt( LogfileProvider logFile, Date start, Date end, int maxCount, Filter<LogInfo> filter) throws FileNotFoundException;

  /**
   * Find log entries around a specified point in time.
   *
   * @param date point in time
   * @param before maximum number of entries before the entry for the given entry - entries
   *               will not be returned across log files
   * @param after  maximum number of entries after the entry for the given entry - entries
   *               will not be returned across log files
   * @param filter the filter condition for the results
   * @return a list of log entries that match the given filter in the order in which they appear in their log files.
   * @throws de.galbevo.firstspirit.server.logging.ParseException will be thrown if any file or directory was not found or a problem occurs while parsing the log file
   */
  List<LogEntry> excerpt( Date date, int before, int after, Filter<LogInfo> filter ) throws CMSException;

  /**
   * Finds log entries in the log file that the LoggingService was configured with around a specified point in time.
   *
   * @param entryId id of an entry in the log
   * @param before maximum number of entries before the entry for the given entry - entries
   *               will not be returned across log files
   * @param after  maximum number of entries after the entry for the given entry - entries
   *               will not be returned across log files
   * @param filter the filter condition for the results
   * @return a list of log entries that match the given filter in the order in which they appear in their log files.
   * @throws de.galbevo.firstspirit.server.logging.ParseException will be thrown if any file or directory was not found or a problem occurs while parsing the log file
   */
  List<LogEntry> select( LogEntryId entryId, int before, int after, Filter<LogInfo> filter ) throws CMSException;

  /**
   * Finds log entries in a specific log file around a specified point in time.
   *
   * @param logFile parameterizable {@link LogfileProvider}, e.g. the archived log files
   * @param entryId id of an entry in the log
   * @param before maximum number of entries before the entry for the given entry - entries
   *               will not be returned across log files
   * @param after  maximum number of entries after the entry for the given entry - entries
   *               will not be returned across log files
   * @param filter the filter condition for the results
   * @return a list of log entries that match the given filter in the order in which they appear in their log files.
   * @throws de.galbevo.firstspirit.server.logging.ParseException will be thrown if any file or directory was not found or a problem occurs while parsing the log file
   */
  List<LogEntry> select( LogfileProvider logFile, LogEntryId entryId, int before, int after, Filter<LogInfo> filter ) throws CMSException;


  /**
   * Set the name of the configuration file to use.
   *
   * @param configuration name of the configuration file to use, null will reset to default.
   */
  void setConfiguration( String configuration );

  /**
   * Return the name of the configuration file that should be loaded.
   *
   * @return name of the configuration file, null, if default should be used.
   */
  String getConfiguration();

  /**
   * Returns a list of available logging configurations.
   *
   * @return available configurations
   */
  List<String> getConfigurations();

  /**
   * Returns the contents of the specified configuration file.
   *
   * @param configuration name of the config entry.<br>
   *                      This is the name or name suffix of the configuration file, like
   *                      {@code fs-logging.<name>.conf}.<br>
   *                      If {@code name} is {@code null}, or empty, the default
   *                      configuration will be returned.
   * @return contents of the configuration file
   * @throws java.io.IOException  if configuration file cannot be read
   * @throws java.io.FileNotFoundException if no config file can be found
   */
  String readConfiguration( String configuration ) throws IOException;

  /**
   * Gets a configuration {@link java.io.File}.
   *
   * @param configuration configuration name to get the {@link java.io.File} of.
   *                      If this is {@code null} or empty, the default logging
   *                      configuration {@link java.io.File} will be returned.
   * @return configuration file if it exists
   * @throws java.io.IOException  if configuration file cannot be read
   * @throws java.io.FileNotFoundException if no config file can be found
   */
  File getConfigurationFile( String configuration ) throws IOException;

  /**
   * Writes the contents of a file for the specified configuration file.
   *
   * @param configuration name of the config entry.<br>
   *                      This is the name or name suffix of the configuration file, like
   *                      {@code fs-logging.<name>.conf}.<br>
   *                      If {@code name} is {@code null}, or empty, the default
   *                      configuration will be written.
   * @param content contents of the configuration file
   * @throws java.io.IOException  if configuration file cannot be written
   */
  void writeConfiguration( String configuration, String content ) throws IOException;

  /**
   * Searches the log directory for server log files and removes any that exceed maxAge in days.
   * @param maxAge age of log files in days
   * @param archive if true, log files will be archived before erasing them
   * @throws IOException if a file cannot be erased or accessed
   */
  void cleanUpServerLogs( int maxAge, boolean archive ) throws IOException;

  /**
   * Searches the log directory for webapp log files and removes any that exceed maxAge in days.
   * @param maxAge age of log files in days
   * @param archive if true, log files will be archived before erasing them
   * @throws IOException if a file cannot be erased or accessed
   */
  void cleanUpWebAppLogs( int maxAge, boolean archive ) throws IOException;

  /**
   * Searches the log directory for scheduling log files and removes any that exceed maxAge in days.
   * @param maxAge age of log files in days
   * @param archive if true, log files will be archived before erasing them
   * @throws IOException if a file cannot be erased or accessed
   */
  void cleanUpSchedulerLogs( int maxAge, boolean archive ) throws IOException;

  /**
   * Searches the log directory for export log files and removes any that exceed maxAge in days.
   * @param maxAge age of log files in days
   * @param archive if true, log files will be archived before erasing them
   * @throws IOException if a file cannot be erased or accessed
   */
  void cleanUpExportLogs( int maxAge, boolean archive ) throws IOException;

  /**
   * Clears all logs except files currently in use.
   * @throws IOException if a file cannot be erased or accessed
   */
  void clearLogs() throws IOException;

  /**
   * These client logging calls are made without authorization, and their parameters and results
   * are compressed for speed.
   */
  @NotAuthorized
  @ServerCallCompression(
          parameters = ServerCallCompression.Compression.DEFLATE_SPEED,
          result = ServerCallCompression.Compression.DEFLATE_SPEED
  )
  void logClientError( long source, String name, String[] stacktraceMessages, String[] stacktraceLines );

  @NotAuthorized
  @ServerCallCompression(
          parameters = ServerCallCompression.Compression.DEFLATE_SPEED,
          result = ServerCallCompression.Compression.DEFLATE_SPEED
  )
  public void logClientInfo( long clientId, String name, String details );

  @NotAuthorized
  @ServerCallCompression(
          parameters = ServerCallCompression.Compression.DEFLATE_SPEED,
          result = ServerCallCompression.Compression.DEFLATE_SPEED
  )
  public void logClientError( long clientId, String source, String event, String details );

  @NotAuthorized
  @ServerCallCompression(
          parameters = ServerCallCompression.Compression.DEFLATE_SPEED,
          result = ServerCallCompression.Compression.DEFLATE_SPEED
  )
  public void logClientWarning( long clientId, String source, String details );

  /**
   * Stores the content of a client side log file in the central log directory on the server.
   *
   * @param clientId identifier of the client
   * @param name source client's name
   * @param logFileName filename of the log file to be stored
   * @param is any {@link java.io.InputStream}
   */
  @IOBuffer(size = 768 * 1024)
  @ServerCallCompression(
    parameters = ServerCallCompression.Compression.DEFLATE_SPEED,
    result = ServerCallCompression.Compression.DEFLATE_SPEED
  )
  void uploadClientLog( long clientId, String name, String logFileName, InputStream is );

  @ServerCallCompression(
          parameters = ServerCallCompression.Compression.DEFLATE_SPEED,
          result = ServerCallCompression.Compression.DEFLATE_SPEED
  )
  @NotAuthorized
  void logWebApp( String[] user, String event, String source, String[] notes, String[] messages, String[] details );

  @ServerCallCompression(
          parameters = ServerCallCompression.Compression.DEFLATE_SPEED,
          result = ServerCallCompression.Compression.DEFLATE_SPEED
  )
  void logAuditModuleConfiguration(long clientId, String content);
}
