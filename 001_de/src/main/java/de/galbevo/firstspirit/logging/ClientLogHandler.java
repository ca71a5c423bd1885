package de.galbevo.firstspirit.logging;

import de.galbevo.common.LookUp;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.ClientExceptionCollector;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.report.ReportUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Simple log handler using the ExceptionCollector interface for
 * publishing some kind of filtered information about log entries
 */
public final class ClientLogHandler extends Handler {

	/**
	 * Passed as the logger class for debug output.
	 */
	private static final Class<?> LOGGER = ClientLogHandler.class;
	private static final Level LEVEL = Level.SEVERE;
	private static final int LEVEL_INT = LEVEL.intValue();
	private Publisher _publisher;

	public ClientLogHandler(final GuiHost host) {
		if (host == null) {
			throw new NullPointerException();
		}
		_publisher = new Publisher(host);
		final Thread t = new Thread(_publisher, "ClientLogHandler.Publisher");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() throws SecurityException {
	}

	@Override
	public void flush() {
	}

	@Override
	public Level getLevel() {
		// Fixed at SEVERE; setLevel ignores changes, so only SEVERE and above are ever published.
		return LEVEL;
	}

	@Override
	public void setLevel(final Level newLevel) throws SecurityException {
		// not configurable
	}

	@Override
	public boolean isLoggable(final LogRecord record) {
		return _isLoggable(record);
	}

	/**
	 * Also used by the worker thread, where poll returns null on timeout and this turns that into
	 * a skip.
	 */
	private static boolean _isLoggable(final LogRecord record) {
		if (record == null) {
			return false;
		}
		final int l = record.getLevel().intValue();

		return l >= LEVEL_INT;
	}

	@Override
	public void publish(final LogRecord record) {
		if (ReportUtil.shouldReport() && _publisher != null && isLoggable(record)) {
			_publisher.add(record);
		}
	}

	/**
	 * Once _publisher is null, publish() ignores every record.
	 */
	public void tearDown() {
		if (_publisher != null) {
			_publisher.tearDown();
		}
		_publisher = null;
	}

	/**
	 * Simple Runnable which will be executed in an own Thread in order
	 * to still process the log records in an asynchronous way.
	 */
	final static class Publisher implements Runnable {
		private static final int INTERVAL = 500;
		private static final int LOG_AS_DUPLICATE_THRESHOLD = 5000;
		/**
		 * The current logging is not a duplicate if the counter of DuplicateLogEntry is 1.
		 */
		private static final int NO_DUPLICATE_INT = 1;
		/**
		 * If counter of DuplicateLogEntry > x, we include special message, providing the numbers of occurrence.
		 * Otherwise duplicates are dropped, since we assume nobody is interested in all that noise.
		 */
		private static final int DUPLICATE_COUNT_THRESHOLD = 5;

		private final GuiHost _host;
		private final String _ip;
		private final List<ClientExceptionCollector> _exceptionCollectors;
		private final LinkedBlockingDeque<LogRecord> _logEntries;
		private final ConcurrentMap<LogRecord, AtomicInteger> _lastLoggedEntry;
		private long _lastDuplicateLogged;

		private Long _sessionId;
		private String _clientInfo;
		private final AtomicBoolean _stop;

		Publisher(final GuiHost host) {
			_host = host;
			_stop = new AtomicBoolean();
			String ip = "(undetermined)";
			try {
				ip = InetAddress.getLocalHost().getHostAddress();
			} catch (final Exception exc) {
				Logging.logInfo("cannot determine local ip " + exc, ClientLogHandler.class);
			}
			_ip = ip;
			_exceptionCollectors = Collections.synchronizedList(new ArrayList<ClientExceptionCollector>());
			_logEntries = new LinkedBlockingDeque<LogRecord>();
			// The argument is only the initial capacity; the map holds at most one entry, the last
			// distinct record and its repeat count.
			_lastLoggedEntry = new ConcurrentHashMap<LogRecord, AtomicInteger>(NO_DUPLICATE_INT);
			// Backdated by 5 s so the very first repeat summary is not held back by the rate
			// limit.
			_lastDuplicateLogged = System.currentTimeMillis() - 5000L;
		}

		public List<LogRecord> getAll() {
			return new ArrayList<LogRecord>(_logEntries);
		}

		public void add(final LogRecord record) {
			final int duplicateIntValue = shouldEnqueue(record);
			// Count 1 means a new record. Counts 2 to 5 are dropped. Above 5, at most one summary
			// is sent every 5 s, and the records in between are dropped.
			if (duplicateIntValue == NO_DUPLICATE_INT) {
				// current record isn't similar to the last record -> log record
				_logEntries.offer(record);
			} else if (duplicateIntValue > DUPLICATE_COUNT_THRESHOLD && System.currentTimeMillis() > (_lastDuplicateLogged + LOG_AS_DUPLICATE_THRESHOLD)) {
				// current record is similar to the last record -> include special log message, providing the number of occurrence
				final String msg = _host.getResourceBundle().getString("fs-resource.fs.client.gui.logging.ClientLogHandler_MessageRepeatedXTimes",
						String.valueOf(duplicateIntValue));
				final LogRecord duplicateMsgLogRecord = new LogRecord(LEVEL, msg);
				// The message doubles as the logger name, so run() prints it twice.
				duplicateMsgLogRecord.setLoggerName(msg);
				duplicateMsgLogRecord.setThrown(null);
				_logEntries.offer(duplicateMsgLogRecord);
				_lastDuplicateLogged = System.currentTimeMillis();
			} // else -> do nothing (avoid logging system-spam)
		}

		/**
		 * @return The counter of DuplicateLogEntry.
		 */
		private int shouldEnqueue(final LogRecord record) {
			if (!_lastLoggedEntry.isEmpty()) { // if ever something was being logged
				final Iterator<Map.Entry<LogRecord, AtomicInteger>> itr = _lastLoggedEntry.entrySet().iterator();
				if (itr.hasNext()) { // map contains only ONE entry at this point
					final Map.Entry<LogRecord, AtomicInteger> entry = itr.next();
					final LogRecord lastLogRecord = entry.getKey();
					if (sameLogLevel(record, lastLogRecord)
							&& !logTreshholdTimeExceeded(lastLogRecord)
							&& sameTrace(record.getThrown(), lastLogRecord.getThrown())) { // current record is similar to recently logged record
						return entry.getValue().incrementAndGet();
					} else { //current record differs from last logged
						_lastLoggedEntry.clear();
						_lastLoggedEntry.putIfAbsent(record, new AtomicInteger(NO_DUPLICATE_INT));
						return NO_DUPLICATE_INT;
					}
				}
			} // else - nothing was logged yet

			_lastLoggedEntry.putIfAbsent(record, new AtomicInteger(NO_DUPLICATE_INT));
			return NO_DUPLICATE_INT;
		}

		private static boolean sameLogLevel(final LogRecord litem, final LogRecord ritem) {
			return ritem.getLevel().intValue() == litem.getLevel().intValue();
		}

		/**
		 * @return true, if last logged record is older than optimized threshold time
		 */
		private static boolean logTreshholdTimeExceeded(final LogRecord logRecord) {
			return logRecord.getMillis() < System.currentTimeMillis() - LOG_AS_DUPLICATE_THRESHOLD;
		}

		private static boolean sameTrace(final Throwable litem, final Throwable ritem) {
			if (litem == null || ritem == null) {
				// Two nulls are equal; one null against a non-null is not.
				return litem == ritem; // can either be both or none
			}
			if (litem.getClass() != ritem.getClass()) {
				return false;
			}
			if (!NullSafe.equal(litem.getMessage(), ritem.getMessage())){
				return false;
			}
			final String lStack = StringUtil.stackTraceToString(litem);
			final String rStack = StringUtil.stackTraceToString(ritem);
			return lStack.equals(rStack);
		}

		@Override
		public void run() {
			try {
				do {
					// The poll times out after 1 s, so the loop checks _stop even when nothing is
					// logged.
					final LogRecord record = _logEntries.poll(1, TimeUnit.SECONDS);
					if (_isLoggable(record)) {
						final String clientInfo = getClientInfo();
						if (clientInfo != null) {
							final Throwable th = record.getThrown();
							final Connection connection = _host.getConnection();
							// A missing connection drops this record; the thread keeps running for
							// records queued later.
							if (connection == null || !connection.isConnected()) {
								// Runs before a client info exists, so a record picked up at that
								// point is dropped but the thread stays alive.
								continue;
							}
							final String loggerName = record.getLoggerName();
							final String message = " (" + loggerName + "): " + record.getMessage();
							final Long sessionId = getSessionId();
							push(sessionId != null ? sessionId : 0L, clientInfo, message, th);
							// Sends at most one record every 500 ms to throttle traffic to the
							// collectors.
							Thread.sleep(INTERVAL);
						}
					}
				} while (!_stop.get());
			} catch (InterruptedException e) {
				// clientInfo may still be null here.
				final Long sessionId = getSessionId();
				push(sessionId != null ? sessionId : 0L, getClientInfo(), "client log handler interrupted", e);
			}
		}

		/**
		 * The value is cached only after a lookup succeeds; a null result is tried again on the
		 * next call.
		 */
		private Long getSessionId() {
			// session id
			if (_sessionId != null) {
				return _sessionId;
			}
			try {
				final Connection serverConnection = _host.getUserService().getConnection();
				if (serverConnection instanceof ServerConnection) {
					_sessionId = ((ServerConnection) serverConnection).getSessionId();
				}
			} catch (final Exception e) {
				// ignore
			}
			return _sessionId;
		}

		private String getClientInfo() {
			// Built once and cached, so a project opened or changed later does not show up.
			if (_clientInfo == null && _host.getUserService() != null) {
				// user
				final Long sessionId = getSessionId();
				StringBuilder clientInfo = new StringBuilder(64);
				final User user = _host.getUserService().getUser();
				clientInfo.append(user.getLoginName());
				clientInfo.append(" (");
				clientInfo.append(user.getRealname());
				clientInfo.append("), session: ");
				clientInfo.append(sessionId);
				final Project project = _host.getProject();
				if (project != null) {
					clientInfo.append(", project: ");
					clientInfo.append(project.getId());
				}
				clientInfo.append(", ip: ");
				clientInfo.append(_ip);
				_clientInfo = clientInfo.toString();
			}
			return _clientInfo;
		}

		private void push(final long sessionId, final String clientInfo, final String message, final Throwable th) {
			addMainCollectorIfAbsent();

			for (final ClientExceptionCollector collector : _exceptionCollectors) {
				try {
					collector.collectException(sessionId, clientInfo, message, th);
				} catch (final RuntimeException e) {
					System.err.println("cannot send error event to client exception collector [" + collector + "].\n" + e);
					// The remaining collectors are still served, so one failing collector does not
					// stop later publishing.
				}
			}
		}

		// We lazily add just the main ClientExceptionCollector.
		private void addMainCollectorIfAbsent() {
			// The lock guards both the emptiness check and the add, so two threads cannot each
			// register the collector.
			synchronized (_exceptionCollectors) {
				if (_exceptionCollectors.isEmpty()) {
					// try to get the one main statusbar element
					final ClientExceptionCollector mainCollector = LookUp.get(ClientExceptionCollector.class);
					if (mainCollector != null) {
						_exceptionCollectors.add(mainCollector);
					} else {
						Logging.logDebug("Main-ClientExceptionCollector is not registered - not attaching!", LOGGER);
					}
				}
			}
		}

		public void tearDown() {
			_stop.set(true);
			_logEntries.clear();
			_exceptionCollectors.clear();
		}
	}

}
