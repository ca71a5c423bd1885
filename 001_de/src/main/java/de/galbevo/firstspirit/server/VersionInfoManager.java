/*
 * Runs a background thread while the manager is started; every 15 seconds it renames itself to a
 * string holding the version, license id, JDK and OS details, the current time, and the JVM start
 * time and uptime, and once an hour it logs uptime and start time. startManager stops any earlier
 * thread before starting a new one, and stopManager stops it. Stopping sets a flag and interrupts
 * the sleep so the loop ends promptly. Start time and uptime are read as the Runtime MBean
 * attributes through ServerManager.getServerInfo and are left out when null.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.StringUtil;
import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.manager.ServerManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Publishes the server's version and system information in the name
 * of a background thread and logs the uptime periodically.
 */
public class VersionInfoManager extends AbstractManager {

	private static final long LOGGING_CYCLE = TimeUnit.HOURS.toMillis(1); // 1h
	private static final long THREAD_CYCLE = TimeUnit.SECONDS.toMillis(15); // 15s

	private static final Class<?> LOGGER = VersionInfoManager.class;
	private static final String FULL_VERSION_STRING = VersionManager.getVersionInfoPrefix() + VersionManager.getVersionWithRevision();
	/**
	 * Yields "JDK=<version> <data model>bit <vendor>;OS=<name> <version> <arch>", built once when
	 * the class loads.
	 */
	private static final String SYSTEM_INFO_STRING = String.format("JDK=%s;OS=%s", OsUtil.getJavaVersion() + ' ' + OsUtil.getArchDataModel() + "bit "
			+ OsUtil.getJvmVendor(), OsUtil.getOSName() + ' ' + OsUtil.getOSVersion() + ' ' + OsUtil.getOSArch());

	private UptimeLogger _loggerThread;

	@Override
	public Class<?> getManagerInterface() {
		return VersionInfoManager.class;
	}

	@Override
	public String getName() {
		return VersionInfoManager.class.getSimpleName();
	}

	@Override
	public void startManager() {
		// Stopping first keeps a repeated start from leaving the earlier thread running.
		stopThread();
		_loggerThread = new UptimeLogger();
		_loggerThread.start();
		super.startManager();
	}

	@Override
	public void stopManager() {
		stopThread();
		super.stopManager();
	}

	void stopThread() {
		if (_loggerThread != null) {
			_loggerThread.stopThread();
			_loggerThread = null;
		}
	}

	/**
	 * Swallows the interrupt; loops calling this recheck their stop flag, so an interrupt only
	 * cuts the wait short.
	 */
	static void safeSleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			// ignore
		}
	}

	/**
	 * Writes the uptime to the log every hour and keeps this thread's name updated
	 * with server version, license id and other system information.
	 */
	class UptimeLogger extends Thread {

		private final DateFormat _dateFormat;
		private final ServerManager _serverManager;
		private AtomicLong _logBarrier;
		private volatile boolean _stopped;

		UptimeLogger() {
			// A non-daemon thread keeps the JVM alive until stopManager ends it.
			setDaemon(false);
			final long time = System.currentTimeMillis();
			_dateFormat = DateFormat.getDateTimeInstance();
			_serverManager = getManager(ServerManager.class);
			// The first hourly log comes one LOGGING_CYCLE after construction.
			_logBarrier = new AtomicLong(time + LOGGING_CYCLE);
			// Named here so the thread carries the information before the first 15-second sleep
			// ends.
			updateName(time, getStartTime(), getUptime());
		}

		void stopThread() {
			_stopped = true;
			interrupt();
		}

		Long getStartTime() {
			return (Long) _serverManager.getServerInfo("java.lang:type=Runtime", "StartTime");
		}

		Long getUptime() {
			return (Long) _serverManager.getServerInfo("java.lang:type=Runtime", "Uptime");
		}

		void updateName(final long currentTime, final Long startTime, final Long uptime) {
			final StringBuilder name = new StringBuilder();
			name.append(FULL_VERSION_STRING).append('#').append(_serverManager.getLicenseId());
			name.append(';').append(SYSTEM_INFO_STRING);
			name.append(";CurrentTime=").append(_dateFormat.format(new Date(currentTime)));
			if (startTime != null) {
				name.append(";StartTime=").append(_dateFormat.format(new Date(startTime)));
			}
			if (uptime != null) {
				name.append(";Uptime=").append(StringUtil.getDurationString(uptime));
			}

			setName(name.toString());
		}

		@Override
		public void run() {
			while (!_stopped) {
				safeSleep(THREAD_CYCLE);
				final long time = System.currentTimeMillis();
				final Long startTime = getStartTime();
				final Long uptime = getUptime();

				updateName(time, startTime, uptime);

				// The next barrier is counted from the current time, so log intervals can stretch
				// by up to one 15-second cycle. The barrier moves on even when the log line is
				// skipped for a null value.
				if (time > _logBarrier.get()) {
					_logBarrier.set(time + LOGGING_CYCLE);
					if (uptime != null && startTime != null) {
						Logging.logInfo("Uptime " + StringUtil.getDurationString(uptime) + ", " + "StartTime " + _dateFormat.format(new Date(startTime)), LOGGER);
					}
				}
			}
		}
	}

}
