package de.galbevo.firstspirit.access;

/**
 * The ScriptContext can be used within a plugin script or realtime script. It provides access to
 * the {@link Connection} to the server. In addition, it wraps all information for logging purposes
 * and provides default logging methods.
 *
 */
public interface ScriptContext extends BaseContext {

	/**
	 * Returns the connection to the FirstSpirit Server.
	 *
	 * @return the active connection.
	 */
	Connection getConnection();

	/**
	 * Retrieves a named property which was added to this context by scripts that
	 * are called before the current script, and which is available for scripts called
	 * after that script.
	 */
	Object getProperty(String name);

	/**
	 * Sets a named property which will then be available to all scripts which are
	 * called after this one. If the property existed before, it will be overridden.
	 */
	void setProperty(String name, Object value);

	/**
	 * Removes the property with the given name.
	 * @param name the name of the property to remove
	 */
	void removeProperty(String name);

	/**
	 * Returns the names of all properties.
	 */
	String[] getProperties();

	/**
	 * Logs the given message as a debug message.
	 */
	@Override
	@SuppressWarnings("UnusedDeclaration")
	void logDebug(String message);

	/**
	 * Logs the given message as an info message.
	 */
	@Override
	@SuppressWarnings("UnusedDeclaration")
	void logInfo(String message);

	/**
	 * Logs the given message as a warning message.
	 */
	@Override
	@SuppressWarnings("UnusedDeclaration")
	void logWarning(@SuppressWarnings("SameParameterValue") String message);

	/**
	 * Logs the given message as an error message.
	 */
	@Override
	@SuppressWarnings("UnusedDeclaration")
	void logError(final String message);

	/**
	 * Logs the given message as an error message together with the given exception
	 */
	@Override
	@SuppressWarnings("UnusedDeclaration")
	void logError(final String message, final Throwable t);
}
