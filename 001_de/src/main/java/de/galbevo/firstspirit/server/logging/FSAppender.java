package de.galbevo.firstspirit.server.logging;

import de.galbevo.common.LogLevel;
import de.galbevo.common.StringUtil;
import de.galbevo.common.VersionInfo;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.logging.LogListener;
import de.galbevo.firstspirit.logging.LogListenerRegistry;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.EventManagerEvent;
import de.galbevo.firstspirit.server.event.EventManagerEventFilter;
import de.galbevo.firstspirit.server.event.LogEventImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender for the CMS server.
 * Log events are written to log files.
 */
public final class FSAppender extends AppenderSkeleton {

  private static final int MINIMUM_SIZE = 100 * 1024;
  private ManagerHost _host;

  /**
   * Filename postfix for the own appender ID.
   */
  private String _fileNamePostfix;
  /**
   * Boolean switch to switch between console appending and not (default = false). Useful for debugging.
   */
  private boolean _consoleLogging;
  /**
   * Switch for unlimited and plain logging
   */
  private boolean _plainLogging = true;
  /**
   * Switch for compressed logging.
   */
  private boolean _datedLogging;

  private LogWriter _serverLogWriter;
  private LogWriter _serverGZLogWriter;
  private LogWriter _clientErrorLogWriter;

  private final AtomicInteger _logListenerCounter = new AtomicInteger();
  private final AtomicBoolean _open = new AtomicBoolean(false);
  private LogListenerCounter _logListenerCounterEventListener;
  private boolean _registered = false;

  private static final Cache<String, LogWriter> _webAppLogWritersCache = Cache.Factory.create(true);
  private static final Timer _flushTimer = new Timer("FSAppender.flushTimer", true);
  private long _maxFileSize = 5 * 1024 * 1024;

  /**
   * The log buffer size in bytes.
   */
  private int _buffer = 8192;
  /**
   * The flushing cycle of the log buffer in milliseconds.
   */
  private long _flushCycle = 30;

  /**
   * Registers an event listener for counting log listeners.
   */
  public void registerEventManagerEventListener() {
    if (_host == null) {
      throw new IllegalStateException("No host!");
    }
    if (_logListenerCounterEventListener == null) {
      _logListenerCounterEventListener = new LogListenerCounter();
    }

    EventManager eventManager = _host.getManager(EventManager.class);
    eventManager.addEventListener(new EventManagerEventFilter(Event.EventType.LOGGING), _logListenerCounterEventListener);
  }

  /**
   * Unregisters the event listener for counting log listeners.
   */
  void unregisterEventManagerEventListener() {
    if (_logListenerCounterEventListener != null) {
      if (_host == null) {
        throw new IllegalStateException("No host!");
      }

      EventManager eventManager;
      try {
        eventManager = _host.getManager(EventManager.class);
      } catch (RuntimeException e) {
        Logging.logDebug("Event manager not available, unable to unregister event listener.", FSAppender.class);
        // ok, EventManager not available, so not able to unregister the EventListener
        return;
      }

      eventManager.removeEventListener(_logListenerCounterEventListener);
    }
  }

  @Override
  protected void append(final LoggingEvent event) {
    // create message
    final String message = getLogMessage(event);

    // if activated we additionally write to the console
    if (_consoleLogging) {
      System.out.print(message);
    }

    // register (only once when first log event occurrs)
    if (!_registered) {
      _registered = true;
      FSAppenderRegistry.register(this);
    }

    // append the log message
    final Set<?> contexts = (Set<?>) MDC.get("C");

    // append to the server log unless it is a webapp message
    if (!isWebAppLogging(contexts)) {
      appendServerLog(message);
    }

    // if client-related log messages are involved
    if (contexts != null && (contexts.contains("CE") || contexts.contains("CW"))) {
      // clients (CE = Client Error, CW = Client Warning)
      appendClientErrorLog(message);
    } else if (isWebAppLogging(contexts)) {
      // web applications (wAI = webapp info, wAD = webapp debug, wAE = webapp error, wAW = webapp warning, wAF = webapp fatal)
      appendWebAppLog(message);
    }

    // If active, also send an event
    if (shouldSendLogEvent() && _host != null) {
      try {
        // fromPriority throws for OFF, ALL or custom levels. That exception is not a
        // RuntimeException caught here? It is one, so it is swallowed here, but the same call for
        // log listeners below would propagate.
        _host.getManager(EventManager.class).fireEvent(new LogEventImpl(fromPriority(event.getLevel().toInt()),
            event.getLoggerName(),
            message));
      } catch (RuntimeException e) {
        // ok, EventManager not available, so the event is not fired
      }
    }

    // Evaluate the registered Log-Listener
    final Collection<LogListener> listeners = LogListenerRegistry.getLogListeners();
    if (!listeners.isEmpty()) {
      final String messageString = String.valueOf(event.getRenderedMessage());
      final LogLevel logLevel = fromPriority(event.getLevel().toInt());
      for (final LogListener listener : listeners) {
        listener.addLogText(logLevel, event.getLoggerName(), messageString, event.getThrowableStrRep());
      }
    }
  }

  /**
   * Is this a webapp log message?
   *
   * @param contexts log contexts
   * @return true if this log message was logged in a webapp context
   */
  private static boolean isWebAppLogging(final Collection<?> contexts) {
    return contexts != null
        && (contexts.contains("wAI") // webapp info
        || contexts.contains("wAD") // webapp debug
        || contexts.contains("wAE") // webapp error
        || contexts.contains("wAF") // webapp fatal
        || contexts.contains("wAW") // webapp warning
    );
  }

  /**
   * Converts a Log4J level to a LogLevel.
   *
   * @param log4jPriority the Log4J level
   * @return the corresponding LogLevel
   */
  public static LogLevel fromPriority(final int log4jPriority) {
    switch (log4jPriority) {
      case Level.FATAL_INT:
        return LogLevel.FATAL;
      case Level.ERROR_INT:
        return LogLevel.ERROR;
      case Level.WARN_INT:
        return LogLevel.WARN;
      case Level.INFO_INT:
        return LogLevel.INFO;
      case Level.DEBUG_INT:
        return LogLevel.DEBUG;
      case Level.TRACE_INT:
        return LogLevel.TRACE;
      default:
        // OFF, ALL or something unknown
        throw new IllegalArgumentException("Unknown log4j priority: " + log4jPriority + "!");
    }
  }

  /**
   * Returns the counter for log listeners.
   *
   * @return the counter for log listeners
   */
  AtomicInteger getLogListenerCounter() {
    return _logListenerCounter;
  }

  /**
   * Are there any log listeners? Then send logging details as event.
   *
   * @return true, if (remote) listeners request logging events
   */
  private boolean shouldSendLogEvent() {
    return _logListenerCounter.get() > 0;
  }

  /**
   * Inits the appender with log dir (fs logs folder) based on host instance.
   *
   * @param host host instance
   */
  public void init(final ManagerHost host) {
    _host = host;
    init(LoggingUtil.getLogDirHandle(host));
  }

  /**
   * Inits the appender with log dir (fs logs folder).
   *
   * @param logDir logDir
   */
  public void init(final FileHandle logDir) {
    // Locking on _open serialises init and close, so writers are not created while others are
    // being closed.
    synchronized (_open) {
      // Only the first init after construction or close creates writers; repeated calls are no-ops
      // while the appender is open.
      if (!_open.get()) {
        _open.set(true);
        // server log
        if (_plainLogging) {
          if (_serverLogWriter == null) {
            // With dated logging, the plain server writer runs in BOUNDED mode next to an extra
            // DATED writer, both named fs-server. With plain logging off, only the DATED writer
            // exists.
            _serverLogWriter = new LogWriter(logDir, "fs-server", _datedLogging ? LogWriter.Mode.BOUNDED : LogWriter.Mode.PLAIN);
            _serverLogWriter.setMaxFileSize(_maxFileSize);
            _serverLogWriter.start();
            // start timer task to periodically flush the LogWriter
            _flushTimer.schedule(_serverLogWriter.flushTask(), _flushCycle, _flushCycle);
          }
        }
        // server gzip log
        if (_datedLogging && _serverGZLogWriter == null) {
          _serverGZLogWriter = new LogWriter(logDir, "fs-server", LogWriter.Mode.DATED);
          _serverGZLogWriter.setMaxFileSize(_maxFileSize);
          _serverGZLogWriter.start();
          _flushTimer.schedule(_serverGZLogWriter.flushTask(), _flushCycle, _flushCycle);
        }
        // client error/warning log
        if (_clientErrorLogWriter == null) {
          _clientErrorLogWriter = new LogWriter(logDir, "fs-clients", LogWriter.Mode.PLAIN);
          _clientErrorLogWriter.setMaxFileSize(_maxFileSize);
          _clientErrorLogWriter.start();
          _flushTimer.schedule(_clientErrorLogWriter.flushTask(), _flushCycle, _flushCycle);
        }
      }
    }
  }

  /**
   * Writes log message into server log.
   *
   * @param message message
   */
  private void appendServerLog(final String message) {
    // close() nulls the writers without the append lock, so each is read once.
    final LogWriter serverLogWriter = _serverLogWriter;
    if (serverLogWriter != null) {
      serverLogWriter.append(message);
    }
    final LogWriter serverGZLogWriter = _serverGZLogWriter;
    if (serverGZLogWriter != null) {
      serverGZLogWriter.append(message);
    }
  }

  /**
   * Writes log message into client error log.
   *
   * @param message message
   */
  private void appendClientErrorLog(final String message) {
    // Before init and after close the writer is null, so client messages are dropped.
    final LogWriter clientErrorLogWriter = _clientErrorLogWriter;
    if (clientErrorLogWriter != null) {
      clientErrorLogWriter.append(message);
    }
  }

  /**
   * Writes log message into web app log.
   *
   * @param message message
   */
  @SuppressWarnings({"ConstantConditions", "SuspiciousMethodCalls"})
  private void appendWebAppLog(final String message) {
    if (_host != null) {
      // A missing hostname or port becomes the text "null", giving an identifier such as
      // null-null.
      final String hostname = String.valueOf(MDC.get("wHN"));
      final String port = String.valueOf(MDC.get("wPO"));
      final StringBuilder logWriterIdentifier = new StringBuilder(hostname.length() + port.length() + 1);
      logWriterIdentifier.append(hostname).append('-').append(port);
      LogWriter logWriter = _webAppLogWritersCache.get(logWriterIdentifier.toString());
      if (logWriter == null) {
        logWriter = new LogWriter(LoggingUtil.getLogDirHandle(_host), "fs-webapp-" + logWriterIdentifier.toString(), LogWriter.Mode.PLAIN);
        logWriter.start();
        _flushTimer.schedule(logWriter.flushTask(), _flushCycle, _flushCycle);
        // The writer created here is used for this message even if another thread stored one
        // first.
        _webAppLogWritersCache.setIfAbsent(logWriterIdentifier.toString(), logWriter);
      }
      logWriter.append(message);
    }
  }

  @Override
  public boolean requiresLayout() {
    return false;
  }

  public long getMaximumFileSize() {
    return _maxFileSize;
  }

  public void setMaximumFileSize(final long value) {
    if (value < MINIMUM_SIZE) {
      throw new IllegalArgumentException("maximumFileSize too low: " + value + " < " + MINIMUM_SIZE);
    }
    _maxFileSize = value;
  }

  public void setMaxFileSize(final String value) {
    // An unparsable value falls back to the current size plus one byte. For example, "10MB" gives
    // 10485760. Results below MINIMUM_SIZE are rejected.
    setMaximumFileSize(OptionConverter.toFileSize(value, _maxFileSize + 1));
  }

  /**
   * Returns the flush cycle in seconds.
   */
  public int getFlushCycle() {
    // The cast binds before the division, so milliseconds are truncated to whole seconds. The
    // default of 30 ms reads as 0, and setFlushCycle(5) reads back as 5.
    return (int) _flushCycle / 1000;
  }

  public void setFlushCycle(final int flushCycle) {
    // Stored in milliseconds for Timer.schedule. A value of 0 or less makes the schedule calls in
    // init throw IllegalArgumentException.
    this._flushCycle = flushCycle * 1000;
  }

  /**
   * Returns the logger buffer size.
   *
   * @return the logger buffer size
   */
  public int getBuffer() {
    return _buffer;
  }

  /**
   * Sets the logger buffer size.
   *
   * @param buffer the logger buffer size
   */
  public void setBuffer(final int buffer) {
    this._buffer = buffer;
  }

  /**
   * Returns the postfix for the log file name.
   *
   * @return the postfix for the log file name
   */
  public String getFileNamePostfix() {
    return _fileNamePostfix;
  }

  /**
   * Sets the postfix that should be appended to the default log file name.
   *
   * @param fileNamePostfix the postfix for the log file name
   */
  public void setFileNamePostfix(final String fileNamePostfix) {
    this._fileNamePostfix = fileNamePostfix;
  }

  /**
   * Returns a Boolean that signals console logging.
   *
   * @return a Boolean that signals console logging
   */
  public boolean isConsoleLogging() {
    return _consoleLogging;
  }

  /**
   * Sets the Boolean for console logging.
   *
   * @param value the Boolean for console logging
   */
  public void setConsoleLogging(final boolean value) {
    this._consoleLogging = value;
  }

  /**
   * Returns if compressed logging should be activated.
   *
   * @return if compressed logging should be activated
   */
  public boolean isDatedLogging() {
    return _datedLogging;
  }

  /**
   * Sets the Boolean for compressed logging.
   *
   * @param compressedLogging the Boolean for compressed logging
   */
  public void setDatedLogging(final boolean compressedLogging) {
    this._datedLogging = compressedLogging;
  }

  /**
   * Returns if unlimited and plain logging should be activated.
   *
   * @return if unlimited and plain logging should be activated
   */
  public boolean isPlainLogging() {
    return _plainLogging;
  }

  /**
   * Sets the Boolean for unlimited and plain logging.
   *
   * @param plainLogging the Boolean for unlimited and plain logging
   */
  public void setPlainLogging(final boolean plainLogging) {
    this._plainLogging = plainLogging;
  }

  /**
   * Returns the maximum of log messages contained in the queue.
   *
   * @return the maximum of log messages contained in the queue
   */
  public int getLogQueueCapacity() {
    // Requires the server writer, which exists only after init with plain logging. Otherwise this
    // throws NullPointerException.
    return _serverLogWriter.getCapacity();
  }

  /**
   * Sets the maximum allowed size for the internal queue of the FSAppender.
   *
   * @param capacity the maximum allowed size for the internal queue of the FSAppender
   */
  public void setLogQueueCapacity(final int capacity) {
    _serverLogWriter.setCapacity(capacity);
  }

  /**
   * Generates a log message from a generic event.
   *
   * @param event the logging event
   * @return a log message for the specified event
   */
  private String getLogMessage(final LoggingEvent event) {
    // Check for null values
    final String loggerName = event.getLoggerName();
    final String message = event.getMessage() == null ? "" : event.getMessage().toString();

    // estimate the buffer length first
    int len = 30 + loggerName.length() + message.length();
    final Map<String, String> mdcEntries = new HashMap<String, String>();

    addMdcIfSet(event, "pID", mdcEntries);
    addMdcIfSet(event, "uID", mdcEntries);

    addMdcIfSet(event, ServerLogging.MDC_GENERATE_NODE_ID, mdcEntries);
    addMdcIfSet(event, ServerLogging.MDC_GENERATE_SECTION_ID, mdcEntries);
    addMdcIfSet(event, ServerLogging.MDC_GENERATE_ENTITY_ID, mdcEntries);

    addMdcIfSet(event, "seID", mdcEntries);

    len += 23; // size of date string;
    if (!mdcEntries.isEmpty()) {
      len = len + 2; // '{' and '}'
      for (final Map.Entry<String, String> mdcEntry : mdcEntries.entrySet()) {
        len += mdcEntry.getKey().length() + 2 + mdcEntry.getValue().length();
      }
    }

    if (event.getThrowableStrRep() != null) {
      // full system info len ca. 125 chars, line separator len ca. 1 char.
      len = len + 125;
      String[] stacktrace = event.getThrowableStrRep();
      len += stacktrace.length; // add line separators for stacktrace
      for (String line : stacktrace) {
        len += line.length();
      }
    }

    final StringBuffer result = new StringBuffer(len);

    // start with adding log level
    switch (event.getLevel().toInt()) {
      case Level.TRACE_INT:
        result.append(LogLevel.TRACE.getLogName());
        break;
      case Level.DEBUG_INT:
        result.append(LogLevel.DEBUG.getLogName());
        break;
      case Level.INFO_INT:
        result.append(LogLevel.INFO.getLogName());
        break;
      case Level.WARN_INT:
        result.append(LogLevel.WARN.getLogName());
        break;
      case Level.ERROR_INT:
        result.append(LogLevel.ERROR.getLogName());
        break;
      case Level.FATAL_INT:
        result.append(LogLevel.FATAL.getLogName());
        break;
    }
    result.append(' ');

    // add date string
    StringUtil.appendDateString(result);
    // The MDC block is written only when at least one key is set, for example " {pID=7,uID=3}".
    // The order follows HashMap iteration, not insertion.
    if (!mdcEntries.isEmpty()) {
      result.append(" {");
      boolean first = true;
      for (final Map.Entry<String, String> mdcEntry : mdcEntries.entrySet()) {
        if (first) {
          first = false;
        } else {
          result.append(',');
        }
        result.append(mdcEntry.getKey()).append('=').append(mdcEntry.getValue());
      }
      result.append('}');
    }
    // add logger name with parentheses
    result.append(" (");
    result.append(loggerName);
    result.append("): ");
    // add message
    result.append(message);
    result.append('\n');
    // add exception stack trace if available
    if (event.getThrowableStrRep() != null) {
      VersionInfo.appendFullSystemInfoString(result);
      result.append('\n');

      for (String line : event.getThrowableStrRep()) {
        result.append(line);
        result.append('\n');                   // break stacktrace in lines
      }
    }

    return result.toString();
  }

  /**
   * Adds the MDC value of the given key to the map if set.
   *
   * @param event   logging event
   * @param mdcKey  MDC key
   * @param mdcs    MDC entries
   **/
  public static void addMdcIfSet(final LoggingEvent event,
                                 final String mdcKey,
                                 final Map<String, String> mdcs) {
    // Only non-null values are added, so unset keys leave no empty entries in the output.
    String value = Objects.toStringOrNull(event.getMDC(mdcKey));
    if (value != null) {
      mdcs.put(mdcKey, value);
    }
  }

  @Override
  public void close() {
    synchronized (_open) {
      _open.set(false);
      if (_serverLogWriter != null) {
        _serverLogWriter.close();
        _serverLogWriter = null;
      }
      if (_serverGZLogWriter != null) {
        _serverGZLogWriter.close();
        _serverGZLogWriter = null;
      }
      if (_clientErrorLogWriter != null) {
        _clientErrorLogWriter.close();
        _clientErrorLogWriter = null;
      }
      // Writers are closed before the cache is cleared, so a later webapp message creates a new
      // writer.
      final Iterator<LogWriter> iterator = _webAppLogWritersCache.values();
      while (iterator.hasNext()) {
        final LogWriter logWriter = iterator.next();
        if (logWriter != null) {
          logWriter.close();
        }
      }
      _webAppLogWritersCache.clear();
    }
  }

  /**
   * Counts the log listeners.
   */
  @SuppressWarnings("Duplicates")
  private class LogListenerCounter implements EventListener<EventManagerEvent> {

    LogListenerCounter() {
    }

    @Override
    public void onEvent(final EventManagerEvent event) {
      // Counts only events from the LOGGING filter set up in registerEventManagerEventListener.
      // Other operations are ignored.
      switch (event.getOperation()) {
        case LISTENER_ADDED:
          getLogListenerCounter().incrementAndGet();
          break;
        case LISTENER_REMOVED:
          getLogListenerCounter().decrementAndGet();
          break;
      }
    }
  }
}
