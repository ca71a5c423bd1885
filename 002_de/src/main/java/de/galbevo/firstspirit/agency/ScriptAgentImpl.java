/*
 * Checks script syntax by passing the source, together with the connection given at construction,
 * to a shared utility that reports problems by throwing SyntaxError.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.script.SyntaxError;
import de.galbevo.firstspirit.common.ScriptUtil;

/**
 * Implementation of the {@link ScriptAgent} delegating to {@link ScriptUtil}.
 */
public class ScriptAgentImpl implements ScriptAgent {
	private final Connection _connection;

	public ScriptAgentImpl(final Connection connection) {
		_connection = connection;
	}

	@Override
	public void checkSyntax(final String source) throws SyntaxError {
		ScriptUtil.checkSyntax(_connection, source);
	}
}
