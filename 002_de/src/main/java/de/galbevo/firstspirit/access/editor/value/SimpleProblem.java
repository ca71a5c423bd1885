package de.galbevo.firstspirit.access.editor.value;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Problem with a message code and an optional context map created on first put.
 */
public class SimpleProblem implements ProblemReporter.Problem {

	private final String _messageCode;
	private Map<String, Object> _context;

	/**
	 * Creates a new instance for the given message code.
	 *
	 * @param messageCode
	 * the message code.
	 */
	public SimpleProblem(final String messageCode) {
		super();
		_messageCode = messageCode;
	}

	@Override
	public String getMessageCode() {
		return _messageCode;
	}

	@Override
	public Map<String, Object> getMessageContext() {
		// An unset context reads as an immutable empty map; once an entry is added, the live map
		// is returned.
		if (_context == null) {
			return Collections.emptyMap();
		}
		return _context;
	}

	/**
	 * Adds a new entry to the context data.
	 *
	 * @param symbol
	 * the context data name
	 * @param value
	 * the context data value
	 */
	public void putMessageContext(final String symbol, final Object value) {
		if (_context == null) {
			_context = new HashMap<String, Object>();
		}
		_context.put(symbol, value);
	}
}
