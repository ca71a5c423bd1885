/*
 * Keeps log-derived trace elements in a RingBuffer created with 10 slots. EventLogHandler fills
 * one with elements built from log records and hands it out as a whole. Its timestamp slot holds a
 * log-level text instead of a time, and each element keeps time, session, client info, message and
 * stack trace as strings.
 */
package de.galbevo.firstspirit.client.recorder;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.common.RingBuffer;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.report.ReportUtil;

import java.util.Collections;
import java.util.List;

final class LogBackTrace extends AbstractBackTrace {

	private static final String TAG = "LogBackTrace"; // NOCHECK

	private String _logLevel;

	LogBackTrace() {
		this("");
	}

	LogBackTrace(final String logLevel) {
		_backTraces = new RingBuffer<>(10);
		_logLevel = logLevel;
	}

	@Override
	public String getTimeStamp() {
		// Returns the level text given to the constructor, such as "DEBUG", or "" for an instance
		// from createEmpty.
		return _logLevel;
	}

	@Override
	public List<BackTraceElement> getTrace() {
		return Collections.unmodifiableList(_backTraces.asList());
	}

	@Override
	public void add(final BackTraceElement eventBackTraceElement) {
		_backTraces.safeEnqueue(eventBackTraceElement);
	}

	@Override
	public void clear() {
		_backTraces.clear();
	}

	@Override
	public BackTrace createEmpty() {
		return new LogBackTrace();
	}

	@Override
	public boolean isEmpty() {
		return _backTraces.isEmpty();
	}

	@Override
	public String getTag() {
		return TAG;
	}

	static class LogBackTraceElement extends AbstractBackTraceElement {

		private static final String TAG = "LogBackTraceElement"; // NOCHECK

		protected String _timeStamp;
		protected String _sessionId;
		protected String _clientInfo;
		protected String _message;
		protected String _throwable;

		/**
		 * Looked up when each element is created, and passed to BackTraceUtil.getMessage in
		 * setMessage.
		 */
		private final GuiHost _host = LookUp.getNotNull(GuiHost.class);

		public LogBackTraceElement() {
		}

		@Override
		@findbugs.SuppressWarnings("NM_CONFUSING")
		public String getTimeStamp() {
			return _timeStamp;
		}

		@Override
		public String getTag() {
			return TAG;
		}

		@Override
		public boolean isEmpty() {
			return StringUtil.isEmpty(_timeStamp)
							&& StringUtil.isEmpty(_sessionId)
							&& StringUtil.isEmpty(_clientInfo)
							&& StringUtil.isEmpty(_message)
							&& StringUtil.isEmpty(_throwable);
		}

		@Override
		public List<BackTraceElement> getAdditionalTraces() {
			return Collections.emptyList();
		}


		public void setSessionId(final long id) {
			_sessionId = String.valueOf(id);
		}

		public void setClientInfo(final String clientInfo) {
			_clientInfo = clientInfo;
		}

		public void setMessage(final String message, final Throwable throwable) {
			// Message text and stack trace text are both derived from the same throwable, so both
			// are set through this one call.
			_message = BackTraceUtil.getMessage(_host, throwable, message);
			_throwable = ReportUtil.stackTraceToString(throwable);
		}

		public void setTimeStamp(final long millis) {
			// Formatted time followed by the raw milliseconds in parentheses, the same form the
			// event traces use.
			_timeStamp = BackTraceUtil.getDateTimeInstance().format(millis) + " (" + millis + ")";
		}
	}
	
}
