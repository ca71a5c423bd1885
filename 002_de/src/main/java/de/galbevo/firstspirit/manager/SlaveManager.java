package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;

/**
 * The restart delay is given in milliseconds and is passed on to all slaves.
 */
@PublicManager
public interface SlaveManager {
	/**
	 * Reference to this manager
	 */
	String NAME = "SlaveManager";

	/**
	 * switches the server out of slave mode by removing the related slave flag
	 */
	void stopSlaveMode();

	/**
	 * restarts the server async with the given delay
	 * the method returns immediately after issuing the restart information
	 * to all slaves.
	 *
	 * @param delayMS the delay after which the actual restart occurs; given in milliseconds
	 */
	void restart( final long delayMS );
}
