package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.server.RunLevel;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

/**
 * Determines the server's progress in the startup sequence.
 */
public interface RunLevelAgent {

	/**
	 * The specialist type to use for connection retrieval.
	 */
	public static final SpecialistType<RunLevelAgent> TYPE =
		new SpecialistType<RunLevelAgent>() {};

	/**
	 * @return the current run level of the server.
	 */
	public RunLevel getRunLevel();

	/**
	 * Waits until the minimum provided run level is reached by the server.
	 *
	 * @param runLevel        the run level to wait for.
	 * @param maxWaitDuration the maximum waiting time for the minimum run
	 *                        level to be reached.
	 * @return the run level of the server once the server is at least in the
	 *         provided run level or later (like a shutdown request).
	 * @throws TimeoutException if the maximum waiting duration is
	 *                          exceeded.
	 */
	public RunLevel waitForRunLevel(RunLevel runLevel, Duration maxWaitDuration)
		throws TimeoutException;
	
}
