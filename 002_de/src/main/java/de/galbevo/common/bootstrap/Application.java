package de.galbevo.common.bootstrap;

/**
 * Bootstrap based application, created from the factory registry and started
 * by the {@link Bootstrap}.
 */
public interface Application {

	/**
	 * Starts the application.
	 * You can assume that the Thread's <tt>contextClassLoader</tt> points
	 * to this application's classloader scope.
	 *
	 * @param appEnvironment environment reference
	 *
	 * @throws ApplicationException if the application can not be started
	 */
	void start(AppEnvironment appEnvironment) throws ApplicationException;

	/**
	 * Shutdown this object/application.
	 */
	void shutdown();
}
