package de.galbevo.common.bootstrap;

/**
 * Simple interface for the implementations which are able to setup (init) the
 * logging module in one way or another.
 */
public interface LoggingSetup {

	/**
	 * This method should setup the logging framework just in time.
	 */
	void setupLogging();
}
