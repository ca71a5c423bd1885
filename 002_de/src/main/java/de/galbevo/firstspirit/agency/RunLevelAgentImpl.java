/*
 * Reports the server's run level and waits for a minimum level by polling the server manager every
 * three seconds until a deadline.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.RunLevel;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

/**
 * Polling implementation of the {@link RunLevelAgent}.
 */
public class RunLevelAgentImpl implements RunLevelAgent {

	private static final long WAIT_CYCLE_NANOS = Duration.ofSeconds(3).toNanos();

	private final ServerManager _serverManager;

	RunLevelAgentImpl(final ServerManager serverManager) {
		_serverManager = serverManager;
	}

	@Override
	public RunLevel getRunLevel() {
		return _serverManager.getRunLevel();
	}

	@Override
	public RunLevel waitForRunLevel(final RunLevel runLevel, final Duration maxWaitDuration) throws TimeoutException {
		final Instant timeOut = Instant.now().plus(maxWaitDuration);
		// The do-while checks at least once, so a zero or negative duration still succeeds if the
		// level is already reached; e.g. a 10 s limit checks at about 0, 3, 6 and 9 s and throws
		// near 12 s.
		do {
			final RunLevel level = _serverManager.getRunLevel();
			// Numeric comparison means any later level, such as a shutdown, also ends the wait.
			if (level.level() >= runLevel.level()) {
				return level;
			}

			LockSupport.parkNanos(WAIT_CYCLE_NANOS);
		} while (Instant.now().isBefore(timeOut));

		throw new TimeoutException("Run level '" + runLevel.name()
				+ '(' + runLevel + ")" + "' was not reached wihtin the maximum waiting time of '" + maxWaitDuration
				+ '\'');
	}
}
