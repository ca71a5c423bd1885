/*
 * Collects logged and reported exceptions into a ring buffer of entries, skips any entry the
 * buffer already contains, and tells registered listeners about each new entry. Entries arrive
 * through append, which uses the appender's filter, or through the package-level collect(String,
 * ...), which uses the configured log level and StackTraceAccepting; both do nothing while
 * ReportUtil.shouldReport() is false. If the buffer is about to fill within 60 seconds of last
 * being full, its capacity grows by 30, up to 260. Each new entry is passed to a single
 * low-priority daemon thread, which attaches nearby server and web-app log lines and then notifies
 * listeners; startup creates that thread's executor, and shutdown stops it.
 */
package de.galbevo.firstspirit.server.reportmanagement;

import de.galbevo.common.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.common.util.ConcurrentLinkedList;
import de.galbevo.firstspirit.access.schedule.LogfileProvider;
import de.galbevo.firstspirit.common.RingBuffer;
import de.galbevo.firstspirit.report.AbstractCollectorEntry;
import de.galbevo.firstspirit.report.CollectorListener;
import de.galbevo.firstspirit.report.ExceptionCollectorEntry;
import de.galbevo.firstspirit.report.ReportUtil;
import de.galbevo.firstspirit.report.stacktrace.filter.StackTraceAccepting;
import de.galbevo.firstspirit.server.LoggingManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.logging.LogEntry;
import de.galbevo.firstspirit.server.logging.LogFilter;
import de.galbevo.firstspirit.server.logging.LoggingUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class ServerExceptionCollector extends ReportingAppender {

  /**
   * Passed to Logging.logDebug as the category for this class's debug messages.
   */
  public static final Class<?> LOGGER = ServerExceptionCollector.class;


  /**
   * Number of server log entries requested before the event time; also the limit for each web-app
   * log excerpt.
   */
  public static final int PRECEDING_LOG_ENTRIES = 10;

  /**
   * Number of server log entries requested after the event time.
   */
  public static final int SUCCEEDING_LOG_ENTRIES = 10;

  /**
   * Capacity added per growth step; a buffer of 40 becomes 70.
   */
  public static final int BUFFER_INCREASE_SIZE_STEP = 30;

  /**
   * Upper bound for growth: 250 + 30 = 280 is cut to 260.
   */
  public static final int MAX_BUFFER_SIZE = 260;

  /**
   * Milliseconds (60 s): growth happens only if the buffer was last full at most this long ago.
   */
  public static final int BUFFER_FILLED_THRESHOLD = 60000;

  /**
   * 300000 ms; web-app log excerpts reach back this far before the event.
   */
  public static final long FIVE_MINUTES = 1000 * 60 * 5;

  // replaced on resizing and read by the log-excerpt thread
  private volatile RingBuffer<ExceptionCollectorEntry> _buffer;

  private final ConcurrentLinkedList<CollectorListener> _listener;

  private final ManagerHost _managerHost;

  /**
   * Minimum level for entries that arrive through collect(String, ...).
   */
  private LogLevel _logLevel;

  /**
   * Single-thread executor for log-excerpt tasks; startup replaces it once it has been shut down.
   */
  private ExecutorService _executor;

  /**
   * Time in ms when the buffer last became full; it starts at 0, so the first time the buffer
   * fills it never grows.
   */
  private long _lastBufferFilledTime;

  // intended to be used while unit testing
  private boolean _enableBufferSizeIncreasing;

  // intended to be used while unit testing
  private boolean _injectLogExcerpts;


  /**
   * Constructor: instantiates the ServerExceptionCollector and starts its executor.
   *
   * @param managerHost used to obtain other manager instances
   * @param capacity    Buffer size
   * @param logLevel    logLevel
   */
  public ServerExceptionCollector(final ManagerHost managerHost, final int capacity, final LogLevel logLevel) {
    super(logLevel);
    _managerHost = managerHost;
    _logLevel = logLevel;
    _injectLogExcerpts = true;
    _enableBufferSizeIncreasing = true;
    _buffer = new RingBuffer<ExceptionCollectorEntry>(capacity);
    _listener = new ConcurrentLinkedList<CollectorListener>();
    // The executor must exist before the first collect call submits work to it.
    startup();
  }

  @Override
  protected void append(final LoggingEvent event) {
    // While reporting is off, events are dropped before the filter runs.
    if (!ReportUtil.shouldReport()) {
      return;
    }

    // collect exception
    if (getFilter().decide(event) == Filter.ACCEPT) {
      collectException(event);
    }
  }

  /**
   * String.valueOf turns a null message into "null"; the level is stored as log4j's level name.
   */
  private void collectException(final LoggingEvent event) {
    ThrowableInformation throwableInformation = event.getThrowableInformation();
    Object message = event.getMessage();
    ExceptionCollectorEntry collectorEntry;
    if (throwableInformation != null) {
      Throwable throwable = throwableInformation.getThrowable();
      // With a throwable, the entry takes its stack from that throwable.
      collectorEntry = new ServerExceptionCollectorEntry(throwable, event.timeStamp, String.valueOf(message), event.getLevel().toString());
      collect(collectorEntry);
    } else {
      // the throwable information can be null
      collectorEntry = new ServerExceptionCollectorEntry(event.timeStamp, String.valueOf(message), event.getLevel().toString());
      collect(collectorEntry);
    }
  }

  /**
   * Entry point for exceptions given as text: the throwable string becomes the stack trace, and
   * the entry is dropped when reporting is off or decide rejects it.
   */
  void collect(final String throwable, final long timestamp, final String message, final String logLevel) {
    final ServerExceptionCollectorEntry collectorEntry = new ServerExceptionCollectorEntry(throwable, timestamp, message, logLevel);

    if (ReportUtil.shouldReport()) {
      // decide returns 1 to accept and -1 to reject.
      if (decide(collectorEntry) == 1) {
        collect(collectorEntry);
      }
    }
  }

  @findbugs.SuppressWarnings( { "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE" })
  private void collect(ExceptionCollectorEntry collectorEntry) {
    // the same exception may be reported more than once
    if (!_buffer.contains(collectorEntry)) {
      if (shouldIncreaseBufferSize() && bufferWillBeFilled()) {
        increaseBufferSize();
      }
      _buffer.safeEnqueue(collectorEntry);

      // Recorded after adding, so the next fill within 60 s can trigger growth.
      if (isBufferFilled()) {
        _lastBufferFilledTime = System.currentTimeMillis();
      }

      // With excerpts on, listeners are notified by the injector task after the excerpt is
      // attached, not here.
      if (_injectLogExcerpts) {
        try {
          // injectLogExcerpt via a single thread
          _executor.submit(new LogExcerptInjector(ServerExceptionCollector.this, collectorEntry));
        } catch (RejectedExecutionException e) {
          // After shutdown the submit is rejected; the entry stays in the buffer without an
          // excerpt, and listeners are not told about it.
          Logging.logDebug("Could not collect log excerpt.", e, LOGGER);
        }
      } else {
        notifyListener();
      }
    }
  }

  /**
   * Levels are compared by fromLogLevel(...).toInt(), so entries below _logLevel return -1;
   * otherwise the stack trace or the message must pass StackTraceAccepting, and then the full
   * stack trace must pass it too.
   */
  private int decide(final ServerExceptionCollectorEntry entry) {
    if (!ReportUtil.shouldReport()) {
      return -1;
    }

    int decide = -1;
    if (fromLogLevel(LogLevel.fromLogName(entry.getLogLevel())).toInt() >= fromLogLevel(_logLevel).toInt()) {
      boolean accept = StackTraceAccepting.accept(entry.stackTraceToString()) || StackTraceAccepting.accept(entry.getMessage());
      if (accept) {
        String fullStackTrace = entry.stackTraceToString();
        accept = StackTraceAccepting.accept(fullStackTrace);
      }
      return accept ? 1 : -1;
    }
    return decide;
  }

  private boolean isBufferFilled() {
    return size() == getCapacity();
  }

  private boolean bufferWillBeFilled() {
    // True when one slot is left, i.e. the next entry fills the buffer.
    return size() == getCapacity() - 1;
  }

  private void increaseBufferSize() {
    int bufferSize = getCapacity() + BUFFER_INCREASE_SIZE_STEP;
    int newBufferSize = bufferSize > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : bufferSize;
    setBufferSize(newBufferSize);
  }

  private boolean shouldIncreaseBufferSize() {
    // Also false whenever growth is disabled.
    return _lastBufferFilledTime >= System.currentTimeMillis() - BUFFER_FILLED_THRESHOLD && _enableBufferSizeIncreasing;
  }

  public void addListener(CollectorListener listener) {
    _listener.add(listener);
  }

  public void removeListener(CollectorListener listener) {
    _listener.remove(listener);
  }

  /**
   * Runs on the caller's thread, which is the executor thread when excerpts are on; the newest
   * entry is taken as the last element of getEntries(), or null when the buffer is empty.
   */
  private void notifyListener() {
    final int count = getEntries().size();
    final ExceptionCollectorEntry newestEntry = count == 0 ? null : getEntries().get(count - 1);
    final CollectorListener.CollectorEvent event = new CollectorListener.CollectorEvent(this, count, newestEntry);

    for (final CollectorListener listener : _listener) {
      listener.onCollect(event);
    }
  }

  public List<ExceptionCollectorEntry> getEntries() {
    return _buffer.asList();
  }

  public Iterator<ExceptionCollectorEntry> iterator() {
    return _buffer.iterator();
  }

  public boolean isEmpty() {
    return _buffer.isEmpty();
  }

  public int size() {
    return _buffer.size();
  }

  public void clear() {
    _buffer.clear();
  }

  public int getCapacity() {
    return _buffer.getCapacity();
  }

  /**
   * Tasks already queued still run; later submissions are rejected until startup creates a new
   * executor.
   */
  public void shutdown() {
    _executor.shutdown();
  }

  /**
   * Called from the constructor; it creates a new executor only when none exists or the old one is
   * shut down, so repeated calls keep the same thread.
   */
  public final void startup() {
    if (_executor == null || _executor.isShutdown()) {
      _executor = Executors.newSingleThreadExecutor(new CollectorThreadFactory());
    }
  }

  void setBufferSize(final int bufferSize) {
    // Copies the current entries into a new buffer; because _buffer is volatile, the excerpt
    // thread sees the new buffer.
    final Collection<ExceptionCollectorEntry> entries = new ArrayList<ExceptionCollectorEntry>(getEntries());
    _buffer = new RingBuffer<ExceptionCollectorEntry>(bufferSize);
    _buffer.addAll(entries);
  }

  void _disableInjectLogExcerpts() {
    // Makes collect notify listeners directly instead of submitting excerpt tasks.
    _injectLogExcerpts = false;
  }

  void enableBufferSizeIncreasing(boolean enable) {
    _enableBufferSizeIncreasing = enable;
  }

  boolean isBufferSizeIncreasingEnabled() {
    return _enableBufferSizeIncreasing;
  }


  /**
   * Entry built from a log event or from text; server-side entries always have session id 0 and no
   * client info.
   */
  private static class ServerExceptionCollectorEntry extends AbstractCollectorEntry {

    /**
     * Null when built from a Throwable; an empty array when the event had no throwable.
     */
    private String[] _stack;

    private final String _clientInfo;

    private final long _sessionId;

    /**
     * Log excerpt text, set by the injector thread.
     */
    private String _logData;

    private final String _level;

    private ServerExceptionCollectorEntry(final Throwable throwable, final long timeStamp, final String message,
                                          final String level) {
      this(throwable, null, timeStamp, message, level);
    }

    /**
     * Unlike the other constructors, this one does not shorten long messages.
     */
    private ServerExceptionCollectorEntry(final String throwable, final long timeStamp, final String message,
                                          final String level) {
      _sessionId = 0L;
      _clientInfo = null;
      _level = level;
      _timestamp = timeStamp;
      setMessage(message);
      setStackTraceString(throwable);
    }

    private ServerExceptionCollectorEntry(final String[] stack, final long timeStamp, final String message,
                                          final String level) {
      this(null, stack, timeStamp, message, level);
    }

    private ServerExceptionCollectorEntry(final Throwable throwable, final String[] stack, final long timeStamp,
                                          final String message, final String level) {
      this(0L, null, message, throwable, timeStamp, level);
      _stack = stack;
    }

    private ServerExceptionCollectorEntry(final long sessionId, final String clientInfo, final String message,
                                          final Throwable throwable, final long timestamp, final String level) {
      _level = level;
      _sessionId = sessionId;
      _clientInfo = clientInfo;
      setMessage(message);
      _throwable = throwable;
      _timestamp = timestamp;

      // For example, a 500-character message with no throwable is also stored as the stack trace
      // string, and the message is cut to its first 300 characters; with a throwable, only the cut
      // happens.
      if (message != null && message.length() >= 300) {
        if (_throwable == null) {
          // save the original message
          setStackTraceString(message);
        }
        // shorten the excessively long message
        setMessage(message.substring(0, 300));
      }
    }

    private ServerExceptionCollectorEntry(final long timeStamp, final String message, final String level) {
      this(ArrayUtil.EMPTY_STRING_ARRAY, timeStamp, message, level);
    }

    @Override
    public String getLogLevel() {
      return _level;
    }

    @Override
    public String[] getStack() {
      return _stack;
    }

    @Override
    public long getSessionId() {
      return _sessionId;
    }

    @Override
    public String getClientInfo() {
      // Every constructor path here passes null client info, so this returns the placeholder text.
      return _clientInfo == null ? "<the server-side of life>" : _clientInfo;
    }

    @Override
    public void setAdditionalInfo(String text) {
      _logData = text;
    }

    @Override
    public String getAdditionalInfo() {
      return _logData;
    }
  }


  /**
   * Threads are daemons, so they do not keep the JVM alive, and they run at minimum priority, each
   * in its own new ThreadGroup.
   */
  private static class CollectorThreadFactory implements ThreadFactory {

    private static final String NAME_SUFFIX = "ServerExceptionCollector.Executor";
    private final AtomicInteger _poolNumber = new AtomicInteger(1);

    @Override
    public Thread newThread(final Runnable runnable) {
      // _poolNumber stays at 1 in the shown code, so every thread is named
      // "pool-1-thread-ServerExceptionCollector.Executor".
      final String namePrefix = "pool-" + _poolNumber + "-thread-";
      final Thread thread = new Thread(new ThreadGroup("ServerExceptionCollector"), runnable, namePrefix + NAME_SUFFIX);
      thread.setDaemon(true);
      thread.setPriority(Thread.MIN_PRIORITY);
      return thread;
    }

    @Override
    public String toString() {
      return "CollectorThreadFactory{" +
          "NAME_SUFFIX=" + NAME_SUFFIX +
          "_poolNumber=" + _poolNumber +
          '}';
    }
  }


  /**
   * Task run on the collector's executor: it attaches the excerpt first and then notifies
   * listeners, so listeners see the entry with its excerpt.
   */
  private static class LogExcerptInjector implements Runnable {

    private static final long MAX_FLUSH_WAIT = 32000L;

    private final ServerExceptionCollector _collector;

    private final ExceptionCollectorEntry _collectorEntry;

    private LogExcerptInjector(ServerExceptionCollector collector, ExceptionCollectorEntry collectorEntry) {
      _collector = collector;
      _collectorEntry = collectorEntry;
    }

    @Override
    public void run() {
      _collector.injectLogExcerpt(_collectorEntry);
      _collector.notifyListener();
    }
  }

  @findbugs.SuppressWarnings( { "SIC_INNER_SHOULD_BE_STATIC_ANON", "REC_CATCH_EXCEPTION" })
  private void injectLogExcerpt(final ExceptionCollectorEntry collectorEntry) {
    final LoggingManager loggingManager = _managerHost.getManager(LoggingManager.class);
    try {
      Date eventTime = new Date(collectorEntry.getTimestamp());

      // For an event at noon on day 10, entries must be dated after noon on day 7 and before noon
      // on day 13.
      Instant minus = eventTime.toInstant().minus(3, ChronoUnit.DAYS);
      Instant plus = eventTime.toInstant().plus(3, ChronoUnit.DAYS);
      // The intersection cast makes the lambda implement Serializable as well as LogFilter.
      final LogFilter logFilter = (LogFilter & Serializable) element -> {
        Date date = element.getDate();
        if (date != null) {
          return date.after(Date.from(minus)) && date.before(Date.from(plus));
        }
        return false;
      };

      // The returned list is extended and sorted in place below.
      final List<LogEntry> serverLogEntries = loggingManager.excerpt(eventTime, PRECEDING_LOG_ENTRIES, SUCCEEDING_LOG_ENTRIES, logFilter);

      Date oldest = new Date(collectorEntry.getTimestamp() - FIVE_MINUTES);

      String logDir = LoggingUtil.getLogDir(_managerHost);

      // web-app log files of the log directory
      final File[] webAppLogs = new File(logDir).listFiles(pathname -> {
        if (!pathname.getName().startsWith("fs-webapp-")) {
          return false;
        }
        long lastModified = pathname.lastModified();
        return lastModified >= oldest.getTime() || lastModified <= eventTime.getTime();
      });
      Collection<LogEntry> webAppLogEntries = new ArrayList<>();
      // listFiles returns null when the log directory is missing or cannot be read.
      if (webAppLogs != null) {
        for (final File webAppLogFile : webAppLogs) {
          // @findbugs: validation of files is done in the LogfileProvider
          final LogfileProvider logfileProvider = new LogfileProvider() {
            @Override
            public InputStream getLogfile() throws FileNotFoundException {
              return new FileInputStream(webAppLogFile);
            }

            public long getLogfileSize() throws FileNotFoundException {
              if (!webAppLogFile.exists()) {
                throw new FileNotFoundException("Web-App-LogFile not found. " + "name=" + webAppLogFile.getAbsolutePath());
              }
              return webAppLogFile.length();
            }
          };
          webAppLogEntries.addAll(loggingManager.excerpt(logfileProvider, eventTime, oldest, PRECEDING_LOG_ENTRIES, logFilter));
        }
      }

      serverLogEntries.addAll(webAppLogEntries);
      // Entries without a date sort first; dated entries sort in ascending time order.
      serverLogEntries.sort((o1, o2) -> {
        Date date1 = o1.getDate();
        Date date2 = o2.getDate();
        if (date1 == null && date2 == null) {
          return 0;
        }
        if (date1 == null) {
          return -1;
        }
        if (date2 == null) {
          return 1;
        }
        return date1.compareTo(date2);
      });

      StringBuilder buffer = new StringBuilder();
      for (LogEntry entry : serverLogEntries) {
        // Each line holds the level, two spaces, the date, a space and the full text.
        buffer.append(entry.getLevel()).append("  ").append(entry.getDate()).append(' ').append(entry.getFulltext()).append('\n');
      }
      collectorEntry.setAdditionalInfo(buffer.toString());
    } catch (Exception e) {
      Logging.logDebug("CollectorEntry Logging data injection failed. No problem while unit testing.", e, LOGGER);
    }
  }

}
