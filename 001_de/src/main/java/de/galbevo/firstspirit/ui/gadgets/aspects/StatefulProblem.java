/*
 * Works like a plain integrity problem with a message code and named context values, but also
 * carries a ValueState set at construction that readers fetch with getState.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.util.HashMap;
import java.util.Map;

public class StatefulProblem implements IntegrityValidating.Problem {

	private final String _messageCode;
	private ValueState _state;
	private final Map<String, Object> _messageContext;


	public StatefulProblem(final String messageCode, final ValueState state) {
		_messageCode = messageCode;
		_state = state;
		_messageContext = new HashMap<String, Object>();
	}

	@Override
	public String getMessageCode() {
		return _messageCode;
	}

	public void putContext(final String symbol, final Object value) {
		_messageContext.put(symbol, value);
	}

	@Override
	public Map<String, Object> getMessageContext() {
		// Returns the map itself, so values added later through putContext show up in it.
		return _messageContext;
	}

	public ValueState getState() {
		return _state;
	}
}
