package de.galbevo.firstspirit.io.servlet.logging;

import de.galbevo.common.StringUtil;
import de.galbevo.common.ThreadFactoryProvider;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.server.LoggingManager;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraper class which is used to handle webapp log entries in a batch oriented way.<br>
 */
class WebAppLogPublisher implements Runnable {

  /**
   * At most 80 records are held; when the queue is full, queue() waits up to QUEUE_OFFER_TIMEOUT
   * and then drops the record, because the result of offer is ignored.
   */
  private static final int MAX_QUEUE_SIZE = 80;
  /**
   * Records that are queued but below the load trigger are sent once no record has been added for
   * 45 s.
   */
  private static final long MAX_IDLE_WAIT = 45000L;
  private static final long QUEUE_OFFER_TIMEOUT = 1000L;
  private static final int CHUNK_SIZE = 40;
  /**
   * A run of equal stack traces turns into a summary record only while the last queue() call was
   * less than 5 s ago.
   */
  private static final long LOG_AS_DUPLICATE_THRESHOLD = 5000L;
  private static final int DUPLICATE_COUNT_THRESHOLD = 5;

  private final LinkedBlockingQueue<WebAppLogDispatcher.LogRecord> _queue;
  private final AtomicInteger _duplicateCount;
  private final AtomicLong _lastLogTime;
  // stop indicator
  private final AtomicBoolean _stop;
  private final AtomicBoolean _connected;
  private final AtomicReference<WebAppLogDispatcher.LogRecord> _lastLogRecord;
  private final RemoteLoggingDispatcher _loggingDispatcher;

  /**
   * Starts its own daemon thread at once, so the publisher is running as soon as the constructor
   * returns.
   */
  WebAppLogPublisher(final String name, final RemoteLoggingDispatcher loggingDispatcher) {
    _loggingDispatcher = loggingDispatcher;
    _connected = new AtomicBoolean(true);

    WebAuthentication.addConnectionListener(_loggingDispatcher.getServletContext(), new WebAuthentication.ConnectionListener() {
      @Override
      public void onConnect() {
        _connected.set(true);
      }

      @Override
      public void onDisconnect() {
        _connected.set(false);
      }
    });

    _stop = new AtomicBoolean();
    _duplicateCount = new AtomicInteger(0);
    _lastLogTime = new AtomicLong();
    _lastLogRecord = new AtomicReference<WebAppLogDispatcher.LogRecord>();
    // the queue will contain records, which are be sent to the server in a dependent wait class
    _queue = new LinkedBlockingQueue<WebAppLogDispatcher.LogRecord>(MAX_QUEUE_SIZE);
    // The daemon flag keeps this thread from blocking JVM shutdown; any records still queued at
    // exit are lost.
    final Thread thread = ThreadFactoryProvider.getThreadFactory().newThread(this);
    thread.setName('[' + name + "]-RemoteLogPublisher");
    // this is a rather unimportant job w.r.t. the rest of the application
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Add new log entry to queue, any message will be send to the server in the next batch job.
   *
   * @param record new log record to be defered to RFS
   */
  void queue(WebAppLogDispatcher.LogRecord record) {
    try {
      // add new record to the bulk queue
      _queue.offer(record, QUEUE_OFFER_TIMEOUT, TimeUnit.MILLISECONDS);
      // Updated even when the offer timed out, so both the idle timer and the duplicate window
      // count attempts, not stored records.
      _lastLogTime.set(System.currentTimeMillis());
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void run() {
    // Records dequeued while disconnected are still removed, so they are discarded rather than
    // kept for later.
    while (!_stop.get()) {
      // wait for trigger, means, dependent wait ... otherwise perform unnecessary calls
      dependentWait();
      try {
        // read / track webapp meta data from first record transfered in batch mode
        String hostname = null;
        String port = null;
        // calculate transfer size, batch does not need to contain more records than is already queued (available)
        int queueSize = Math.min(CHUNK_SIZE, _queue.size());
        // create according arrays
        String[] logger = ArrayUtil.newStringArray(queueSize);
        String[] levels = ArrayUtil.newStringArray(queueSize);
        String[] messages = ArrayUtil.newStringArray(queueSize);
        String[] stacktraces = ArrayUtil.newStringArray(queueSize);
        // increase reference to iterator, not every toArray() call, but iterator loop of queue
        final Iterator<WebAppLogDispatcher.LogRecord> iterator = _queue.iterator();
        for (int i = 0; i < queueSize && iterator.hasNext(); i++) {

          // Duplicate handling runs before removal and may swap the record for a summary that
          // keeps its throwable and webapp info.
          final WebAppLogDispatcher.LogRecord next = handleDuplicateIfAny(iterator.next());
          // remove entry on the fly
          iterator.remove();
          // append logger name
          appendLogValue(logger, i, next.getLoggerName());
          appendLogValue(levels, i, next.getLevel());
          appendLogValue(messages, i, createLogMessage(next));

          final Throwable throwable = next.getThrowable();
          // if throwable is null store empty stacktrace (is in accordance with the server api
          appendLogValue(stacktraces, i, (throwable != null ? StringUtil.stackTraceToStringWithVersionInfo(throwable) : ""));

          // examine webapp meta data only once per batch
          if (hostname == null) {
            hostname = next.getWebAppInfo().getHostname();
          }

          if (port == null) {
            port = next.getWebAppInfo().getPort();
          }
        }

        // fs server api will handle zero length chunk appropriately, nevertheless don't call if messages chunk is of zero length
        // be in accordance with the server api and buffer batch calls to the server
        if (messages.length > 0 && _connected.get()) {
          _loggingDispatcher.getManager(LoggingManager.class).logWebApp(logger, hostname, port, levels, messages, stacktraces);
        }
      } catch (Exception e) {
        System.err.println("cannot send webapp log event to server.\n" + StringUtil.stackTraceToStringWithVersionInfo(e));
      }
    }
  }

  /**
   * Append logging value to the according chunk attribute array.
   *
   * @param chunk    record field (array)
   * @param position position of array (record element) to store value
   * @param string   value to store
   */
  private static void appendLogValue(final String[] chunk, final int position, final String string) {
    // avoid an index out of bounds exception
    if (position >= chunk.length) {
      // Unreachable while position stays below queueSize; the result of the append is not stored
      // back into chunk.
      ArrayUtil.append(chunk, string);
    } else {
      chunk[position] = string;
    }
  }


  /**
   * Once a last record exists, the counter grows with each record whose stack trace equals it.
   * From the fifth match on, and only while the last queue() call was under 5 s ago, the record
   * becomes a "occurred N times" summary and the counter resets. The very first record is never
   * stored here, so the check stays off until some other path sets it.
   */
  private WebAppLogDispatcher.LogRecord handleDuplicateIfAny(WebAppLogDispatcher.LogRecord logRecord) {
    if (_lastLogRecord.get() == null) {
      return logRecord;
    }

    if (isRecordEqual(logRecord)) {
      _duplicateCount.incrementAndGet();
    }

    if (_duplicateCount.get() >= DUPLICATE_COUNT_THRESHOLD && (System.currentTimeMillis() < _lastLogTime.get() + LOG_AS_DUPLICATE_THRESHOLD)) {
      // we have >= x similar log records. We include special message, providing the numbers of occurrence
      // in combination with the last received log stacktrace. This stacktrace represents all others
      logRecord = new LogRecordImpl(logRecord.getLoggerName(), logRecord.getLevel(),
              "The last message occurred '" + _duplicateCount.get() + "' times.", logRecord.getThrowable(), logRecord.getMillis(), logRecord.getWebAppInfo());
      _duplicateCount.set(0);
    } else {
      _lastLogRecord.set(logRecord);
    }

    return logRecord;
  }

  private boolean isRecordEqual(final WebAppLogDispatcher.LogRecord record) {
    // Compares stack-trace text only; level and message are not considered.
    final String entryStackTrace = StringUtil.stackTraceToString(_lastLogRecord.get().getThrowable());
    final String recordStackTrace = StringUtil.stackTraceToString(record.getThrowable());
    return entryStackTrace.equals(recordStackTrace);
  }

  /**
   * Depending on
   * Load - in relation to the available queue size
   * or
   * records has pending in idle state longer than allowed
   * this method returns.
   */
  private void dependentWait() {
    try {
      while (!_stop.get()) {
        // early exit depending on queue load
        if (_queue.size() >= (MAX_QUEUE_SIZE * 13.0 / 15)) { // 13/15 of the queue capacity
          break;
        }
        // early exit depending on how long the queue is already idle
        if (!_queue.isEmpty() && maximumDelayExceeded()) {
          break;
        }
        // sleep
        Thread.sleep(500);
      }
    } catch (InterruptedException e) {
      // return and forward stop indicator
      _stop.set(true);
    }
  }

  private boolean maximumDelayExceeded() {
    return _lastLogTime.get() + MAX_IDLE_WAIT < System.currentTimeMillis();
  }


  private static String createLogMessage(final WebAppLogDispatcher.LogRecord record) {
    return record.getWebAppInfo().toString() + '\n' + record.getMessage();
  }

  /**
   * Stops the internal asynchronous task and flushes all records in queue internally without sending.
   */
  public void stop() {
    _stop.set(true);
    _queue.clear();
  }
}
