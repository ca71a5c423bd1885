package de.galbevo.common.bootstrap;

import de.galbevo.common.FactoryRegistry;

/**
 * Handed to a running application so it can stop or restart itself through the bootstrap.
 */
public interface AppEnvironment {
	/** The shutdown code indicating successful termination. */
	int SUCCESS = 0;

	/** The shutdown code indicating erroneous termination. */
	int ERROR = -1;

	/**
	 * Gets the factory registry of this environment.
	 *
	 * @return the factory registry
	 */
	FactoryRegistry getFactoryRegistry();

	/**
	 * This method terminates the application.
	 *
	 * @param exitCode result code
	 */
	void shutdown(int exitCode);

	/**
	 * Restarts the application.
	 */
	void restart();
}
