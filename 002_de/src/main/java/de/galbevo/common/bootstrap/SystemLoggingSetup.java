package de.galbevo.common.bootstrap;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.SystemLogger;

/**
 * Implementation of a logging setup which uses a {@link SystemLogger}
 * for the actual output.
 */
public class SystemLoggingSetup implements LoggingSetup {

	/**
	 * Initializes logging with a system logger at debug level.
	 */
	@Override
	public void setupLogging() {
		// Fixed at DEBUG, so trace output is not covered.
		Logging.init(new SystemLogger(Logger.LogLevel.DEBUG));
	}
}
