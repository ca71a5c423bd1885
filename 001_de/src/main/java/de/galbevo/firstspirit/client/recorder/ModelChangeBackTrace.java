/*
 * Collects snapshots of model changes together with the GUI state at that moment, in a RingBuffer
 * whose size defaults to 10. Each ModelChangeBackTraceElement stamps itself with its creation
 * time. It stores the changed value, store type, active and focused GUI element, selection, tab, a
 * debug string and the waiting-for-response flag as strings. The trace itself has no time of its
 * own and returns an empty string for its timestamp.
 */
package de.galbevo.firstspirit.client.recorder;

import de.galbevo.firstspirit.common.RingBuffer;
import de.galbevo.firstspirit.common.StringUtil;

import java.util.Collections;
import java.util.List;

final class ModelChangeBackTrace extends AbstractBackTrace {

	private static final String TAG = "ModelChangeBackTrace"; // NOCHECK

	ModelChangeBackTrace() {
		// Default size, also used by createEmpty, so an empty copy is created with 10 regardless
		// of the size of the original.
		this(10);
	}

	ModelChangeBackTrace(final int num) {
		_backTraces = new RingBuffer<>(num);
	}

	@Override
	public String getTimeStamp() {
		return "";
	}

	@Override
	public List<BackTraceElement> getTrace() {
		return Collections.unmodifiableList(_backTraces.asList());
	}

	@Override
	public void add(final BackTraceElement changeBackTraceElement) {
		_backTraces.safeEnqueue(changeBackTraceElement);
	}

	@Override
	public void clear() {
		_backTraces.clear();
	}

	@Override
	public BackTrace createEmpty() {
		return new ModelChangeBackTrace();
	}

	@Override
	public boolean isEmpty() {
		return _backTraces.isEmpty();
	}

	@Override
	public String getTag() {
		return TAG;
	}

	static class ModelChangeBackTraceElement extends AbstractBackTraceElement {

		private static final String TAG = "ModelChangeTraceElement"; // NOCHECK

		protected String _timeStamp;
		protected String _model;
		protected String _uid;
		protected String _storeType;
		protected String _activeGuiElement;
		protected String _focusGuiElement;
		protected String _guiElementSelection;
		protected String _tab;
		protected String _isWaitingForResponse;
		/**
		 * custom text field for internal debugging purposes
		 */
		protected String _debugString;

		ModelChangeBackTraceElement(final String interestingValue, final String storeType,
											final String activeGuiElement, final String focusGuiElement,
											final String guiElementSelection, final String tab, String debugString,
											final String isWaitingForResponse) {

			final long millis = System.currentTimeMillis();
			// Stamped at construction as formatted time plus the raw milliseconds in parentheses.
			// The time therefore reflects when the snapshot was taken, not when it was added to a
			// trace.
			_timeStamp = BackTraceUtil.getDateTimeInstance().format(millis) + " (" + millis + ")";
			// The value passed as interestingValue is kept in _model.
			_model = interestingValue;
			_storeType = storeType;

			_activeGuiElement = activeGuiElement;
			_focusGuiElement = focusGuiElement;
			_guiElementSelection = guiElementSelection;
			_tab = tab;
			_debugString = debugString;
			_isWaitingForResponse = isWaitingForResponse;
		}


		@Override
		public String getTimeStamp() {
			return _timeStamp;
		}

		@Override
		public String getTag() {
			return TAG;
		}

		@Override
		public boolean isEmpty() {
			// Every field the constructor sets takes part in the check.
			return StringUtil.isEmpty(_timeStamp)
							&& StringUtil.isEmpty(_model)
							&& StringUtil.isEmpty(_storeType)
							&& StringUtil.isEmpty(_activeGuiElement)
							&& StringUtil.isEmpty(_focusGuiElement)
							&& StringUtil.isEmpty(_guiElementSelection)
							&& StringUtil.isEmpty(_tab)
							&& StringUtil.isEmpty(_debugString)
							&& StringUtil.isEmpty(_isWaitingForResponse);
		}

		@Override
		public List<BackTraceElement> getAdditionalTraces() {
			return Collections.emptyList();
		}
	}
}
