/*
 * An unchecked exception that carries a severity level next to its message and optional cause, so
 * a catcher can read getLevel to choose how to report it.
 */
package de.galbevo.firstspirit.ui.gadgets;

/**
 * Diese Exception sollte von Benutzern der öffentlichen API nicht verwendet werden.
 */
public class ComponentConstructionException extends RuntimeException
{
	public enum Level
	{
		INFO, WARN, ERROR
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Set once by either constructor and never checked, so it is null if a caller passes null.
	 */
	private final Level _level;

	public ComponentConstructionException(final Level level, final String message)
	{
		super(message);
		this._level = level;
	}

	public ComponentConstructionException(final Level level, final String message, final Throwable cause)
	{
		super(message, cause);
		this._level = level;
	}

	public Level getLevel()
	{
		return this._level;
	}
}
