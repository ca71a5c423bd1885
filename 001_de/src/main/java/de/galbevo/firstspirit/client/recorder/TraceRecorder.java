/*
 * Singleton that collects client trace data from three sources: its own event back trace, a log
 * handler attached to client logging, and a ModelChangeLogger registered with the ActionProcessor.
 * start attaches both listeners once, stop detaches them, and getData merges all sources into one
 * list.
 */
package de.galbevo.firstspirit.client.recorder;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.logging.ClientLogging;

import java.util.ArrayList;
import java.util.List;

public enum TraceRecorder implements BackTraceProvider<BackTrace>, Recorder {

	INSTANCE;

	private static final Class<?> LOGGER = TraceRecorder.class;
	public static final int MAX_EVENT_TRACES = 10;
	public static final int MAX_LOG_TRACES = 10;
	public static final int MAX_MODEL_TRACES = 10;

	private final transient EventBackTrace _backTrace = new EventBackTrace();
	private final EventLogHandler _eventLogHandler = new EventLogHandler();
	private final ModelChangeLogger _modelChangeLogger = new ModelChangeLogger();

	/**
	 * Guards start so that a second call does not register the listeners twice.
	 */
	private boolean _isStarted;
	private ActionProcessor _actionProcessor;

	TraceRecorder() {
	}

	public void start() {
		if (!_isStarted) {
			_isStarted = true;
			_actionProcessor = LookUp.getNotNull(ActionProcessor.class);
			_actionProcessor.register(_modelChangeLogger);
			ClientLogging.addHandler(_eventLogHandler);
		} else {
			Logging.logDebug("Recorder already started. ", LOGGER);
		}
		Logging.logDebug(
			"Event tracing started. "
				+ "[EventT:" + MAX_EVENT_TRACES
				+ " LogT:" + MAX_LOG_TRACES
				+ " ModelT:" + MAX_MODEL_TRACES + "]",
			LOGGER);
	}

	/**
	 * Expects start to have run first, because _actionProcessor is only assigned there.
	 */
	public void stop() {
		ClientLogging.removeHandler(_eventLogHandler);
		_actionProcessor.unregister(_modelChangeLogger);
		_isStarted = false;
	}

	public BackTrace getBackTrace() {
		return _backTrace == null ? new EventBackTrace() : _backTrace;
	}

	public List<BackTrace> getData() {
		final ArrayList<BackTrace> result = new ArrayList<BackTrace>();
		// Order of the result: a copy of the event trace first, then the log traces, then the
		// model traces.
		result.add(new EventBackTrace((EventBackTrace) getBackTrace()));

		final List<BackTrace> logData = _eventLogHandler.getData();
		if (!logData.isEmpty()) {
			result.addAll(logData);
		}

		final List<BackTrace> modelData = _modelChangeLogger.getData();
		if (!modelData.isEmpty()) {
			result.addAll(modelData);
		}

		return result;
	}
}
