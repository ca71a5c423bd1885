/*
 * Immutable LOGGING event that carries a level, a source and a message, and prints that message in
 * braces after the base class text.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.common.LogLevel;

public class LogEventImpl extends EventImpl implements LogEvent
{
	private static final long serialVersionUID = 8133661416840234705L;
	
	private final String _message;
	private final LogLevel _level;
	private final String _source;

	public LogEventImpl( final LogLevel level, final String source, final String message )
	{
		super( EventType.LOGGING, null );
		_message = message;
		_source = source;
		_level = level;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSource()
	{
		return _source;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMessage()
	{
		return _message;
	}

	@Override
	public LogLevel getLevel()
	{
		return _level;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// An empty message needs its own branch because substring(0, -1) would throw; otherwise
		// the last character is cut off, so "abc" prints as {ab}.
		if ( _message.length() == 0 ) return super.toString() + "{}";
		return super.toString() + '{' + _message.substring( 0, _message.length() - 1 ) + '}';
	}

}
