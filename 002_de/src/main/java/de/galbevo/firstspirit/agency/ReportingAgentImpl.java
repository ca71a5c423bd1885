/*
 * Creates and submits server system reports as a singleton enum agent, using a connection set
 * through from(). The no-argument methods capture information on all live threads via the JVM
 * thread bean and pass it to their array overloads. Those overloads log and return when the stored
 * connection is absent or disconnected. Otherwise they ask the server's ReportingManager to
 * generate a report, and submission additionally runs compaction. Deadlock detection routes
 * detector events into sendErrorReport and may be installed once.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.common.DeadLockDetector;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ReportingManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.atomic.AtomicBoolean;

public enum ReportingAgentImpl implements ReportingAgent {
	INSTANCE;

	private final static Class<?> LOGGER = ReportingAgentImpl.class;

	/**
	 * The Connection to use.
	 */
	private transient Connection _connection;

	private final AtomicBoolean _deadLockDetectionActive = new AtomicBoolean(false);

	@Override
	public void generateErrorReport() {
		final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		final long[] allThreadIds = threadMXBean.getAllThreadIds();
		// Integer.MAX_VALUE as maximum depth requests complete stack traces for every thread.
		final ThreadInfo[] threadInfoArray = threadMXBean.getThreadInfo(allThreadIds, Integer.MAX_VALUE);

		generateErrorReport(threadInfoArray);
	}

	@Override
	public void generateErrorReport(ThreadInfo[] deadlockedThreads) {
		// The cast throws ClassCastException if the connection is not a ServerConnection; a null
		// connection passes the cast and is handled below.
		final ServerConnection serverConnection = (ServerConnection) _connection;

		if (serverConnection == null || !serverConnection.isConnected()) {
			Logging.logInfo("Generating a report failed. Can not get a ServerConnection.", LOGGER);
		} else {
			Logging.logInfo("Generating system report....", LOGGER);

			final ReportingManager reportingManager = getReportingManager();

			reportingManager.generateReport(true);
		}
	}

	@Override
	public void sendErrorReport() {
		final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		final long[] allThreadIds = threadMXBean.getAllThreadIds();
		final ThreadInfo[] threadInfoArray = threadMXBean.getThreadInfo(allThreadIds, Integer.MAX_VALUE);

		sendErrorReport(threadInfoArray);
	}

	@Override
	public void sendErrorReport(ThreadInfo[] deadlockedThreads) {
		final ServerConnection serverConnection = (ServerConnection) _connection;

		if (serverConnection == null || !serverConnection.isConnected()) {
			Logging.logInfo("Submitting report to server failed. Can not get a ServerConnection.", LOGGER);
		} else {
			Logging.logInfo("Generating system report....", LOGGER);

			final ReportingManager reportingManager = getReportingManager();

			reportingManager.generateReport(true);

			// Compaction runs after generation, on the same manager instance.
			reportingManager.executeCompaction();
		}
	}

	@Override
	public void installDeadLockDetection() {
		// A second call throws; the flag is set only after the listener is registered, so a
		// failure in startEDTMonitor leaves detection marked inactive.
		if (_deadLockDetectionActive.get()) {
			throw new IllegalStateException("DeadLockDetection already active!");
		}

		DeadLockDetector.FACTORY.getInstance().startEDTMonitor().addListener(new DeadLockDetector.Listener() {
			@Override
			public void deadlockDetected(ThreadInfo[] deadlockedThreads) {
				// Uses whatever connection was last set through from() at the time a deadlock is
				// detected.
				sendErrorReport(deadlockedThreads);
			}
		});

		_deadLockDetectionActive.set(true);
	}

	private ReportingManager getReportingManager() {
		if(_connection == null) {
			throw new NullPointerException("Expected not null Connection");
		}

		// The connection must also be a ManagerProvider, otherwise this cast throws
		// ClassCastException.
		return ((ManagerProvider) _connection).getManager(ReportingManager.class);
	}

	/**
	 * Retrieves the installed instance of the {@link ReportingAgent}.
	 *
	 * @param connection the agent's connection to the server
	 *
	 * @return the single instance of the agent
	 */
	public static ReportingAgent from(final Connection connection) {
		INSTANCE.setConnection(connection);
		return INSTANCE;
	}

	private void setConnection(final Connection connection) {
		_connection = connection;
	}
}
