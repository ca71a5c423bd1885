/*
 * Carries an integrity problem as a message code and a growable map of named context values,
 * filled through putContext after construction.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects;

import java.util.HashMap;
import java.util.Map;

public class DefaultProblem implements IntegrityValidating.Problem {

	private final String _messageCode;
	private final Map<String, Object> _messageContext;

	public DefaultProblem(final String messageCode) {
		_messageCode = messageCode;
		_messageContext = new HashMap<String, Object>();
	}

	@Override
	public String getMessageCode() {
		return _messageCode;
	}

	/**
	 * Putting an existing symbol again replaces its earlier value.
	 */
	public void putContext(final String symbol, final Object value) {
		_messageContext.put(symbol, value);
	}

	@Override
	public Map<String, Object> getMessageContext() {
		return _messageContext;
	}
}
