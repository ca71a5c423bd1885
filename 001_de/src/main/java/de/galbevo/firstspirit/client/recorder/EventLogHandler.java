/*
 * Collects log records of exactly level FINE from java.util.logging, collapses repeats, and turns
 * the records into LogBackTrace elements kept in a small RingBuffer. publish filters each record
 * and hands it to the Publisher. The Publisher's add either queues the record, drops it as a
 * repeat, or queues a "repeated X times" summary; publish then makes sure a daemon thread is
 * running the Publisher. That thread checks the server connection and drains the queue one record
 * every 200 ms. It adds user, session, project and IP details and stores the result, and getData
 * later wraps a copy of the stored elements into one LogBackTrace. publish is synchronized, and
 * the record queue is concurrent because the publisher thread drains it while callers keep adding.
 */
package de.galbevo.firstspirit.client.recorder;

import de.galbevo.common.LookUp;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.common.RingBuffer;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceModeException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/** @exclude */
final class EventLogHandler extends Handler implements BackTraceProvider<BackTrace> {

	/**
	 * Only this level is handled. mustNotLog compares the integer value for equality, so records
	 * at FINER or INFO are rejected as well.
	 */
	private static final Level LEVEL = Level.FINE;
	private static final int LEVEL_INT = LEVEL.intValue();
	private static final String LOG_LEVEL_TEXT = "DEBUG";

	private final Publisher _publisher = new Publisher(getIp());
	private Thread _publisherThread;

	/**
	 * Captured once for the Publisher and appended to every client-info string; "(undetermined)"
	 * stands in when the local address cannot be resolved.
	 */
	private static String getIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception ignore) {
			return "(undetermined)";
		}
	}

	@Override
	public void close() throws SecurityException {
	}

	@Override
	public void flush() {
	}

	@Override
	public Level getLevel() {
		return LEVEL;
	}

	/**
	 * The level is fixed: this ignores the request, and getLevel keeps returning FINE.
	 */
	@Override
	public void setLevel(final Level newLevel) throws SecurityException {
	}

	@Override
	public boolean isLoggable(final LogRecord logRecord) {
		return !mustNotLog(logRecord);
	}

	private static boolean mustNotLog(final LogRecord logRecord) {
		if (logRecord == null) {
			return true;
		}
		final int i = logRecord.getLevel().intValue();
		return i != LEVEL_INT;
	}

	@Override
	public synchronized void publish(final LogRecord logRecord) {
		if (mustNotLog(logRecord)) {
			return;
		}
		_publisher.add(logRecord);
		// A single publisher thread is started on demand and replaced once it has ended or been
		// interrupted; as a daemon it does not keep the JVM alive.
		if (_publisherThread == null || !_publisherThread.isAlive() || _publisherThread.isInterrupted()) {
			_publisherThread = new Thread(_publisher, "EventLogHandler.Publisher");
			_publisherThread.setDaemon(true);
			_publisherThread.start();
		}
	}

	@Override
	public List<BackTrace> getData() {
		// The trace's timestamp slot carries the level text "DEBUG". The elements come from a copy
		// of the publisher's buffer, so later pushes do not change the returned trace.
		final LogBackTrace logBackTrace = new LogBackTrace(LOG_LEVEL_TEXT);
		final List<BackTraceElement> logEntries = _publisher.getTracesBuffer();
		for (final BackTraceElement traceElement : logEntries) {
			logBackTrace.add(traceElement);
		}
		return Collections.<BackTrace>singletonList(logBackTrace);
	}

	private static class Publisher implements Runnable {

		/**
		 * Passed to Logging.logDebug as the class for the message written when a record cannot be
		 * dispatched.
		 */
		private static final Class<EventLogHandler> LOGGER = EventLogHandler.class;

		/**
		 * Pause in milliseconds after each dispatched record.
		 */
		private static final int INTERVAL = 200; // NOPMD

		/**
		 * One second, used both as the window in which a repeat counts as a duplicate and as the
		 * minimum gap between two summary records.
		 */
		private static final int LOG_AS_DUPLICATE_THRESHOLD = 1000;
		private static final int NO_DUPLICATE_INT = 1;
		/**
		 * Repeats up to this count are dropped silently; from the sixth on, a summary may be
		 * queued.
		 */
		private static final int DUPLICATE_COUNT_THRESHOLD = 5;
		

		private final GuiHost _host = LookUp.getNotNull(GuiHost.class);
		private final String _ip;
		private final ConcurrentLinkedQueue<LogRecord> _logEntries;
		private final AtomicInteger _size;

		/**
		 * Holds at most one entry: the record that started the current run of repeats, mapped to
		 * how often it has been seen.
		 */
		private final ConcurrentMap<LogRecord, AtomicInteger> _lastLoggedEntry;
		private long _lastDuplicateLogged;

		private final RingBuffer<BackTraceElement> _tracesBuffer;

		private Publisher(final String ip) {
			_ip = ip;
			_logEntries = new ConcurrentLinkedQueue<>();
			_lastLoggedEntry = new ConcurrentHashMap<>(1);
			// Starting one threshold in the past lets the first summary through without waiting a
			// second.
			_lastDuplicateLogged = System.currentTimeMillis() - LOG_AS_DUPLICATE_THRESHOLD;
			_size = new AtomicInteger(0);
			_tracesBuffer = new RingBuffer<>(10);
		}

		public List<LogRecord> getAll() {
			return new ArrayList<>(_logEntries);
		}

		List<BackTraceElement> getTracesBuffer() {
			return new ArrayList<BackTraceElement>(_tracesBuffer.asList());
		}

		/**
		 * Eight equal records within one second give counts 1 to 8. The first is queued and 2 to 5
		 * are dropped. The sixth queues a summary with "6" if more than a second has passed since
		 * the last summary; once a summary is queued, 7 and 8 are dropped because the summary
		 * clock was just reset.
		 */
		public void add(final LogRecord logRecord) {
			final int duplicateCount = shouldEnqueue(logRecord);
			if (duplicateCount == NO_DUPLICATE_INT) {
				_logEntries.offer(logRecord);
				_size.incrementAndGet();
			} else if (duplicateCount > DUPLICATE_COUNT_THRESHOLD) {
				if (System.currentTimeMillis() > _lastDuplicateLogged + LOG_AS_DUPLICATE_THRESHOLD) {
					final String message = _host.getResourceBundle().getString("fs-resource.fs.client.gui.logging.ClientLogHandler_MessageRepeatedXTimes", String.valueOf(duplicateCount));
					final LogRecord duplicateRecord = new LogRecord(LEVEL, message);
					// The message doubles as the logger name, and the thrown is cleared so the
					// summary carries no stack trace.
					duplicateRecord.setLoggerName(message);
					duplicateRecord.setThrown(null);
					_logEntries.offer(duplicateRecord);
					_size.incrementAndGet();
					_lastDuplicateLogged = System.currentTimeMillis();
				}
			}
		}

		// returns how often the record was seen in a row, NO_DUPLICATE_INT for a new one
		private int shouldEnqueue(final LogRecord logRecord) {
			// A record counts as a repeat when it matches the last one in level, message and
			// throwable, and the last one is no more than one second old.
			if (!_lastLoggedEntry.isEmpty()) {
				// The key is never replaced on a match, so the one-second window is measured from
				// the first record of the run. After that second, the next equal record clears the
				// map, starts a new run at count 1 and is queued again.
				final Iterator<Map.Entry<LogRecord, AtomicInteger>> iter = _lastLoggedEntry.entrySet().iterator();
				if (iter.hasNext()) {
					final Map.Entry<LogRecord, AtomicInteger> e = iter.next();
					final LogRecord lastRecord = e.getKey();
					if (sameLogLevel(logRecord, lastRecord) && NullSafe.equal(logRecord.getMessage(), lastRecord.getMessage()) && !logTreshholdTimeExceeded(lastRecord) && sameTrace(logRecord.getThrown(), lastRecord.getThrown())) {
						return e.getValue().incrementAndGet();
					}

					_lastLoggedEntry.clear();
				}
			}
			// Reached for a new record or after the map was cleared, so the map again holds only
			// this record.
			_lastLoggedEntry.putIfAbsent(logRecord, new AtomicInteger(NO_DUPLICATE_INT));
			return NO_DUPLICATE_INT;
		}

		private static boolean sameLogLevel(final LogRecord logRecord, final LogRecord lastRecord) {
			return lastRecord.getLevel().intValue() == logRecord.getLevel().intValue();
		}

		private static boolean logTreshholdTimeExceeded(final LogRecord logRecord) {
			return logRecord.getMillis() < System.currentTimeMillis() - LOG_AS_DUPLICATE_THRESHOLD;
		}

		/**
		 * Two null throwables match, and a null against a non-null does not. Two non-null ones
		 * need the same class and message before their full stack trace texts are compared.
		 */
		private static boolean sameTrace(final Throwable first, final Throwable second) {
			if (first != null && second != null) {
				if (first.getClass() == second.getClass() && NullSafe.equal(first.getMessage(), second.getMessage())) {
					final String stackTraceStringFirst = StringUtil.stackTraceToString(first);
					final String stackTraceStringSecond = StringUtil.stackTraceToString(second);
					return stackTraceStringFirst.equals(stackTraceStringSecond);
				}
				return false;
			}
			return first == second;
		}

		@Override
		public void run() {
			// Without a live connection the thread ends at once. Queued records stay and are
			// picked up by the thread that the next publish starts.
			final Connection conn = _host.getConnection();
			try {
				if (conn == null || !conn.isConnected()) { return; }
			}
			catch(final MaintenanceModeException me) {
				// Maintenance mode is reported to the application through the ActionProcessor, if
				// one is registered, and the run ends.
				final ActionProcessor ap = LookUp.get(ActionProcessor.class);
				if (ap != null) {
					ap.process(ApplicationEvents.maintenanceExit(me.getInfo()));
				}
				return;
			}
			catch(final Throwable t) {
				// ignore
				return;
			}

			// Each run takes records until the queue is empty or the thread is interrupted; poll
			// returns null on an empty queue, and mustNotLog drops that.
			while (!_logEntries.isEmpty() && !Thread.currentThread().isInterrupted()) {
				final LogRecord logRecord = _logEntries.poll();
				_size.decrementAndGet();
				if (mustNotLog(logRecord)) {
					return;
				}

				final Throwable thrown = logRecord.getThrown();

				// A lost connection ends the thread mid-queue; the record just polled is not put
				// back.
				if (!conn.isConnected()) {
					return;
				}

				try {
					final UserService userService = _host.getUserService();
					// Without a user service the record is consumed, but nothing is stored for it.
					if (userService != null) {
						final StringBuilder clientInfo = new StringBuilder(64);
						final User user = userService.getUser();
						clientInfo.append(user.getLoginName()).append(" (").append(user.getRealname()).append("), session: ");
						Long sessionID;
						try {
							sessionID = _host.getSessionID();
						} catch (RuntimeException e) {
							// A session id that cannot be read is reported as -1.
							sessionID = -1L;
						}
						clientInfo.append(sessionID);

						final Project p = _host.getProject();
						if (p != null) {
							clientInfo.append(", project: ").append(p.getId());
						}
						clientInfo.append(", ip: ").append(_ip);

						final String loggerName = logRecord.getLoggerName();

						final String finalMessage = LOG_LEVEL_TEXT + " (" + loggerName + "): " + logRecord.getMessage();
						// The stored time is the record's own time, not the dispatch time.
						push(logRecord.getMillis(), sessionID, clientInfo.toString(), finalMessage, thrown);

						try {
							Thread.sleep(INTERVAL);
						} catch (InterruptedException e) {
							// The interruption is stored as its own element with no message. The
							// flag is then restored so the loop condition ends the run.
							push(logRecord.getMillis(), sessionID, clientInfo.toString(), null, e);
							Thread.currentThread().interrupt();
						}
					}

				} catch (RuntimeException e) {
					Logging.logDebug("Event log not dispatched.", e, LOGGER);
				}
			}
		}

		/**
		 * Builds one LogBackTraceElement and places it in the buffer that getData reads.
		 */
		private void push(final long timeStamp, final long sessionId, final String clientInfo, final String message, final Throwable throwable) {
			LogBackTrace.LogBackTraceElement logBackTraceElement = new LogBackTrace.LogBackTraceElement();
			logBackTraceElement.setTimeStamp(timeStamp);
			logBackTraceElement.setSessionId(sessionId);
			logBackTraceElement.setClientInfo(clientInfo);
			logBackTraceElement.setMessage(message,throwable);
			_tracesBuffer.safeEnqueue(logBackTraceElement);
		}
	}
}
