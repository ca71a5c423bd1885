package de.galbevo.firstspirit.logging;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.common.ConnectError;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.LoggingManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Handler that collects errors/exceptions and duplicates and sends them to the server. After the collected data is
 * transmitted it is deleted on the client-side. A transmission cycle is dependent from the count of errors/exceptions.
 * If the queue is nearly full, the new bunch of errors is transmitted immediately.
 *
 */
public class RemoteLogHandler extends Handler {

  /**
   * level text used if used preceding a client logging message
   */
  private static final String SERVER_LEVEL_TEXT = "ERROR ";

  /**
   * the level this handler will be attached for.
   */
  private static final Level LEVEL = Level.SEVERE;

  /**
   * int value representation of {@link #LEVEL}.
   */
  private static final int LEVEL_INT = LEVEL.intValue();

  /**
   * background task to perform actual publishing using the provided
   * host.
   */
  private final Publisher _publisher;

  /**
   * Creates a new remote log handler based on the given {@link GuiHost} client host.
   *
   * @param host client host
   * @throws NullPointerException if host is null.
   */
  public RemoteLogHandler(final GuiHost host) {
    if (host == null) {
      throw new NullPointerException("Expected not null GuiHost.");
    }

    _publisher = new Publisher(host);
  }


  @Override
  public void close() throws SecurityException {
    _publisher.stop();
  }

  @Override
  public void flush() {
    // nothing to do
  }

  @Override
  public Level getLevel() {
    return LEVEL;
  }

  @Override
  public void setLevel(final Level newLevel) throws SecurityException {
    // ignore
  }

  @Override
  public boolean isLoggable(final LogRecord record) {
    return !mustNotLog(record);
  }

  private static boolean mustNotLog(final LogRecord record) {
    // Only records at SEVERE or above that carry a throwable are sent to the server.
    return record.getLevel().intValue() < LEVEL_INT || record.getThrown() == null;
  }

  @Override
  public void publish(final LogRecord record) {
    if (mustNotLog(record)) {
      return;
    }

    // filter connection messages:
      final Throwable throwable = record.getThrown();
    // Connection failures are dropped, since they cannot be reported over the connection that
    // failed.
    if (throwable instanceof ConnectError ||
        throwable instanceof ConnectException ||
        throwable instanceof BindException) {
      return;
    }

    _publisher.queue(record);
  }

  public void tearDown() {
    _publisher.stop();
  }


  /**
   * Publishes the logging data using FirstSpirit Remoting.
   */
  private static class Publisher implements Runnable {

    private static final int MAX_QUEUE_SIZE = 50;
    private static final int CHUNK_SIZE = 25;

    private static final int INTERVAL = 10 * 1000;
    /**
     * Equals 45 seconds: four intervals plus half of one.
     */
    private static final long MAX_IDLE_WAIT = INTERVAL * 4 + INTERVAL / 2; // ms

    private static final int QUEUE_OFFER_TIMEOUT = 2000; // ms

    private static final int LOG_AS_DUPLICATE_THRESHOLD = 2000; // ms
    private static final int STRING_BUILDER_INITIAL_CAPACITY = 64;
    private static final int DUPLICATE_COUNT_THRESHOLD = 8;

    private final GuiHost _host;
    private final String _ip;

    private final LinkedBlockingQueue<LogRecord> _queue;

    private final AtomicInteger _duplicateCount;
    private final AtomicLong _lastLogTime;
    private ClientInfo _clientInfo;

    private final Thread _thread;
    private final AtomicBoolean _stop;
    private final AtomicReference<LogRecord> _lastProcessedLogRecord;


    private Publisher(final GuiHost host) {
      _host = host;
      _ip = getIp();
      _stop = new AtomicBoolean();
      _duplicateCount = new AtomicInteger(0);
      _lastLogTime = new AtomicLong();
      _lastProcessedLogRecord = new AtomicReference<LogRecord>();

      _queue = new LinkedBlockingQueue<LogRecord>(MAX_QUEUE_SIZE);

      _thread = new Thread(this, "RemoteLogHandler.Publisher");
      _thread.setDaemon(true);
      _thread.start();
    }

    /**
     * Waits up to 2 seconds for space in the 50-entry queue; if it stays full the record is
     * discarded without notice.
     */
    private synchronized void queue(final LogRecord record) {
      try {
        _queue.offer(record, QUEUE_OFFER_TIMEOUT, TimeUnit.MILLISECONDS);
        _lastLogTime.set(System.currentTimeMillis());
      } catch (final InterruptedException e) {
        e.printStackTrace();
      }
    }


    @Override
    public void run() {
      while (!_stop.get()) {
        dependentWait();
        try {
          final int queueSize = _queue.size();
          // Each array holds at most 25 entries, the size of one chunk.
          String[] messages = ArrayUtil.newStringArray(queueSize > CHUNK_SIZE ? CHUNK_SIZE : queueSize);
          String[] stacktraces = ArrayUtil.newStringArray(queueSize > CHUNK_SIZE ? CHUNK_SIZE : queueSize);

          // collect only the configured number of messages:
          Iterator<LogRecord> iterator = _queue.iterator();
          for (int i = 0; i < CHUNK_SIZE && iterator.hasNext(); i++) {
            final LogRecord next = handleDuplicateIfAny(iterator.next());

            // remove until max-chunk is reached or there are no further elements:
            iterator.remove();

            // fill the arrays:
            appendLogValue(messages, i, createLogMessage(next));
            final Throwable throwable = next.getThrown();
            // Immediately overwritten by the next line with the same value whenever a throwable is
            // present.
            stacktraces[i] = throwable != null ? StringUtil.stackTraceToStringWithVersionInfo(throwable) : "";
            appendLogValue(stacktraces, i, throwable != null ? StringUtil.stackTraceToStringWithVersionInfo(throwable) : null);
          }

          // An empty array means the queue was empty when its size was read.
          if (messages.length <= 0) {
            continue;
          }

          final Connection connection = _host.getConnection();

          if (connection == null || !connection.isConnected()) {
            // Drops this chunk; the publisher thread keeps running and sends again once the
            // connection is back.
            continue;
          }

          final LoggingManager loggingManager = ((ManagerProvider) connection).getManager(LoggingManager.class);

          // add missing client info (client info dependents upon project that might be null up to passing the splash
          // screen or by executing in command line mode for example):
          // create only once because it is the same for the all remaining log records:
          final UserService userService = _host.getUserService();
          if (userService != null) {
            // Client info is built once and reused, since it is the same for every later record.
            if (_clientInfo == null) {
              // create meta data related to the client itself
              _clientInfo = new ClientInfo(_host, _ip, userService).invoke();
            }

            loggingManager.logClientError(_clientInfo.getSessionId(), _clientInfo.toString(), messages, stacktraces);
          }
        } catch (ConnectError connectError) {
          // never mind if server is shutdown meanwhile
        } catch (Exception error) {
          // should never happen anyway
          System.err.println("cannot send error event to server.\n" +
              StringUtil.stackTraceToStringWithVersionInfo(error.getCause()));
        }
      }
    }

    private static void appendLogValue(final String[] chunk, final int position, final String string) {
      // Used when the queue grew after the arrays were sized; the appended result is not stored
      // here.
      if (position >= chunk.length) {
        ArrayUtil.append(chunk, string);
      } else {
        chunk[position] = string;
      }
    }

    private LogRecord handleDuplicateIfAny(LogRecord logRecord) {
      // first time nothing to compare with:
      if (_lastProcessedLogRecord.get() == null) {
        return logRecord;
      }

      if (isRecordEqual(logRecord)) {
        _duplicateCount.incrementAndGet();
      }

      // Needs at least 8 identical stack traces, the latest within 2 seconds of the last queued
      // record; the record is then replaced by a counter message and the count reset.
      if (_duplicateCount.get() >= DUPLICATE_COUNT_THRESHOLD &&
          System.currentTimeMillis() < (_lastLogTime.get() + LOG_AS_DUPLICATE_THRESHOLD)) {

        // there are many duplicates, shown the log values/data by a
        // new record formed just as counter message for duplicate, append only some data as name and date:
        final java.lang.String loggerName = logRecord.getLoggerName();
        final long millis = logRecord.getMillis();
        logRecord = new LogRecord(logRecord.getLevel(), "The last message occurred '" + _duplicateCount.get() + "' times.");
        logRecord.setLoggerName(loggerName);
        logRecord.setMillis(millis);

        // reset duplicate count for the next cycle (duplicates):
        _duplicateCount.set(0);
      } else {
        // Only non-replaced records become the comparison base for later duplicates.
        _lastProcessedLogRecord.set(logRecord);
      }

      return logRecord;
    }

    private boolean isRecordEqual(final LogRecord record) {
      final String entryStackTrace = StringUtil.stackTraceToString(_lastProcessedLogRecord.get().getThrown());
      final String recordStackTrace = StringUtil.stackTraceToString(record.getThrown());

      return entryStackTrace.equals(recordStackTrace);
    }

    private void dependentWait() {
      // as long as the queue is not nearly full, there is time for a break:
      double expectedFillCount = 43.333333333333336;
      // Polls every 500 ms until the queue holds 44 or more records, or until 45 seconds pass with
      // no new record while the queue is not empty.
      while (_queue.size() < expectedFillCount) {
        try {
          Thread.sleep(500L);
          // if nothing happens anymore (the last log time is smaller than max wait), but the queue is not empty, then send data:
          if (_lastLogTime.get() < System.currentTimeMillis() - MAX_IDLE_WAIT && !_queue.isEmpty()) {
            return;
          }
        } catch (InterruptedException error) {
          // should never occur
          System.err.println("cannot send error event to server.\n" +
              StringUtil.stackTraceToStringWithVersionInfo(error.getCause()));
        }
      }
    }

    private static String getIp() {
      String ip;
      try {
        ip = InetAddress.getLocalHost().getHostAddress();
      } catch (Exception badnetwork) {
        ip = "(undetermined)";
      }
      return ip;
    }

    private static String createLogMessage(final LogRecord record) {
      // StringBuffer sized for the message, the logger name and about 30 characters of prefix; a
      // null message or logger name is written as "null".
      final StringBuffer message = new StringBuffer(String.valueOf(record.getMessage()).length() + String.valueOf(record.getLoggerName()).length() + 30);
      message.append(SERVER_LEVEL_TEXT);
      StringUtil.appendDateString(message);
      message.append(' ');
      message.append('(');
      message.append(record.getLoggerName());
      message.append("): ");
      message.append(record.getMessage());
      return message.toString();
    }

    public void stop() {
      _stop.set(true);

      // Pending records are discarded, not sent.
      _queue.clear();
    }


    /*
     * Collects information about client
     */
    private static class ClientInfo {

      private final UserService _userService;
      private StringBuilder _clientInfo;
      private Long _sessionId;
      private final GuiHost _host;
      private final String _ip;
      private String _infoString;

      private ClientInfo(final GuiHost host, final String ip, final UserService userService) {
        _host = host;
        _ip = ip;
        _userService = userService;
      }

      /**
       * An invalid session or missing connection gives a null session id, which is then appended
       * as "null".
       */
      private static Long getSessionId(final UserService userService) {
        Long sessionId = null;
        try {
          final Connection serverConnection = userService.getConnection();
          if (serverConnection != null) {
            sessionId = ((ServerConnection) serverConnection).getSessionId();
          }
        } catch (final InvalidSessionException ignore) {
          sessionId = null;
        }
        return sessionId;
      }

      public String getClientInfo() {
        if (_infoString == null) {
          _infoString = _clientInfo.toString();
        }
        return _infoString;
      }

      public Long getSessionId() {
        return _sessionId;
      }

      public ClientInfo invoke() {
        // start with estimated count (64)
        _clientInfo = new StringBuilder(STRING_BUILDER_INITIAL_CAPACITY);
        final User user = _userService.getUser();
        _clientInfo.append(user.getLoginName());
        _clientInfo.append(" (");
        _clientInfo.append(user.getRealname());
        _clientInfo.append("), session: ");
        _sessionId = getSessionId(_userService);
        _clientInfo.append(_sessionId);
        final Project project = _host.getProject();
        if (project != null) {
          _clientInfo.append(", project: ");
          _clientInfo.append(project.getId());
        }
        _clientInfo.append(", ip: ");
        _clientInfo.append(_ip);
        return this;
      }

      @Override
      public String toString() {
        return getClientInfo();
      }
    }

  }

}
