/*
 * Records one UI event as an id, an event class and a parameter string, stamped with its creation
 * time, together with a list of detail elements held in a RingBuffer created with 10 slots.
 * Callers build a trace, feed it EventBackTraceElement instances through add and read them back
 * through getTrace as a read-only list. Each element describes a mouse, key, action or free-text
 * event, and can also carry a base-event string and nested component traces.
 */
package de.galbevo.firstspirit.client.recorder;

import de.galbevo.firstspirit.common.RingBuffer;
import de.galbevo.firstspirit.common.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class EventBackTrace extends AbstractBackTrace {
	
	private static final String TAG = "EventBackTrace"; // NOCHECK

	protected String _timeStamp;
	protected int _eventId;
	protected String _eventClass;
	protected String _paramString;

	/**
	 * Copies id, class and parameters through the main constructor, so the copy gets a fresh
	 * timestamp rather than the source's. It then appends every element of the source's trace to
	 * the new buffer.
	 */
	EventBackTrace(final EventBackTrace trace) {
		this(trace.getEventId(), trace.getEventClass(), trace.getParamString());
		_backTraces.addAll(trace.getTrace());
	}

	EventBackTrace() {
			// Placeholder identity (id -1, class "[ UNDEFINED ]"), used by createEmpty.
			this(-1, "[ UNDEFINED ]", "");
	}

	EventBackTrace(final int eventId, final String eventClass, final String paramString) {
		final long millis = System.currentTimeMillis();
		// The stamp is the formatted time followed by the raw milliseconds in parentheses; for
		// millis 5000 it ends in " (5000)".
		_timeStamp = BackTraceUtil.getDateTimeInstance().format(millis) + " (" + millis + ")";
		_eventId = eventId;
		_eventClass = eventClass;
		_paramString = paramString;
		_backTraces = new RingBuffer<>(10);
	}

	@Override
	@findbugs.SuppressWarnings("NM_CONFUSING")
	public String getTimeStamp() {
		return _timeStamp;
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

	public int getEventId() {
		return _eventId;
	}

	public String getEventClass() {
		return _eventClass;
	}

	public String getParamString() {
		return _paramString;
	}

	@Override
	public BackTrace createEmpty() {
		return new EventBackTrace();
	}

	@Override
	public boolean isEmpty() {
		// A null buffer also counts as empty, as well as a buffer with no elements.
		return _backTraces == null || _backTraces.isEmpty();
	}

	/**
	 * Changing the id also restamps the trace with the current time. Unlike the constructor, this
	 * stamp has no milliseconds suffix.
	 */
	public void setEventId(final int eventId) {
		_eventId = eventId;
		final long millis = System.currentTimeMillis();
		_timeStamp = BackTraceUtil.getDateTimeInstance().format(millis);
	}

	public void setEventClass(final String eventClass) {
		_eventClass = eventClass;
	}

	public void setParamString(final String paramString) {
		_paramString = paramString;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	/**
	 * Holds one event's details as strings. Which fields are filled depends on the constructor
	 * used, and the rest stay null.
	 */
	public static class EventBackTraceElement extends AbstractBackTraceElement {
		private static final String TAG = "EventBackTraceElement"; // NOCHECK

		protected String _parent;
		protected String _deepestComponentAt;
		protected String _wasDragDrop;
		protected String _source;
		protected String _when;
		protected String _button;
		protected String _clickCount;
		protected String _name;
		protected String _keyChar;
		protected String _keyCode;
		protected String _keyLocation;
		protected String _action;
		protected String _actionCommand;
		protected String _isEnabled;
		protected String _baseEvent;
		protected String _infoString;

		public EventBackTraceElement(final String parent, final String deepestComponentAt, final String wasDragDrop, final String source,
							final String component, final String when, final String button, final String clickCount, final String name) {
			_parent = parent;
			_deepestComponentAt = deepestComponentAt;
			_wasDragDrop = wasDragDrop;
			_source = source;
			_when = when;
			_button = button;
			_clickCount = clickCount;
			_name = name;
			_infoString = "";
		}

		/**
		 * Key-event form: the component goes into the deepest-component field, and the mouse
		 * fields stay null.
		 */
		public EventBackTraceElement(final String component, final String when, final String keyChar, final String keyCode, final String keyLocation, final String wasDragDrop, final String source) {
			_deepestComponentAt = component;
			_keyChar = keyChar;
			_keyCode = keyCode;
			_keyLocation = keyLocation;
			_wasDragDrop = wasDragDrop;
			_source = source;
			_when = when;
		}

		public EventBackTraceElement(final String action, final String actionCommand) {
			// Chaining with empty strings leaves every mouse field as "" instead of null before
			// the action fields are set.
			this("", "", "", "", "", "", "", "", "");
			_action = action;
			_actionCommand = actionCommand;
		}


		public EventBackTraceElement(final String infoString) {
			_infoString = infoString;
		}

		@Override
		public BackTraceElement injectBaseEvent(final String baseEventTrace) {
			_baseEvent = baseEventTrace;
			return this;
		}

		public void addComponentTraces(final BackTraceElement trace) {
			// The list is created on first use. Elements that never receive component traces keep
			// it null, and getAdditionalTraces then returns an empty list.
			if (_additionalTraces == null) { _additionalTraces = new ArrayList<>(); }
			_additionalTraces.add(trace);
		}

		@Override
		public List<BackTraceElement> getAdditionalTraces() {
			return (_additionalTraces == null ? Collections.<BackTraceElement>emptyList() : Collections.unmodifiableList(_additionalTraces));
		}

		@Override
		public String getTimeStamp() {
			// The element's time is whatever string was passed as when, not a formatted clock
			// value.
			return _when;
		}
		
		public void setKeyChar(final String keyChar) {
			_keyChar = keyChar;
		}

		public void setKeyCode(final String keyCode) {
			_keyCode = keyCode;
		}

		public void setKeyLocation(final String keyLocation) {
			_keyLocation = keyLocation;
		}

		@Override
		public String getTag() {
			return TAG;
		}

		@Override
		public boolean isEmpty() {
			// _infoString is not part of this check, so it does not affect the result.
			return StringUtil.isEmpty(_baseEvent)
							&& StringUtil.isEmpty(_parent)
							&& StringUtil.isEmpty(_deepestComponentAt)
							&& StringUtil.isEmpty(_wasDragDrop)
							&& StringUtil.isEmpty(_source)
							&& StringUtil.isEmpty(_when)
							&& StringUtil.isEmpty(_button)
							&& StringUtil.isEmpty(_clickCount)
							&& StringUtil.isEmpty(_name)
							&& StringUtil.isEmpty(_keyChar)
							&& StringUtil.isEmpty(_keyCode)
							&& StringUtil.isEmpty(_keyLocation)
							&& StringUtil.isEmpty(_action)
							&& StringUtil.isEmpty(_actionCommand)
							&& StringUtil.isEmpty(_isEnabled);
		}
	}

}
