/*
 * Records server runtime figures as one semicolon-separated text line per minute in a statistics
 * file under the host base directory, and answers time-range queries over that file. startManager
 * sets the file path, schedules the per-minute StatisticFileWriter on non-slave hosts, and
 * schedules a ten-second refresh of registered counters; stopManager and the counter methods rely
 * on those schedules and the counter map already existing. Each writer run appends a line, cuts
 * the file when it grows past its size limit, compares heap use with the configured percentage
 * and, once in the configured hour, starts a background disk-quota scan. The readers getStats,
 * getMaxStats and getMemoryStatistic locate lines by the hex timestamp in field 1 and pick other
 * fields by index.
 */
package de.galbevo.firstspirit.server.statistic;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Counter;
import de.galbevo.common.util.IntervalMeasuring;
import de.galbevo.common.util.Measuring;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.ProcessCpuLoad;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.MailManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ServerShuttingDownException;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectStatisticDTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Pattern;

public class ServerStatisticLoggerImpl extends AbstractManager implements ServerStatisticLogger {
	
	/**
	 * Logging category passed to every Logging call in this class.
	 */
	private static final Class<?> LOGGER = ServerStatisticLoggerImpl.class;

	/**
	 * Size in bytes above which checkStatFileSize cuts the file; because the first 10,000,000
	 * bytes are dropped, roughly 20,000,000 bytes remain after a cut.
	 */
	private static final long MAX_STAT_FILE_SIZE = 30000000;

	/**
	 * Relative path that startManager appends to the host base directory, built with the platform
	 * separator character.
	 */
	private static final String STAT_FILE =
		File.separatorChar + "data" + File.separatorChar + "server" + File.separatorChar + "server_stats.bin";

	/**
	 * Null until startManager or setLogFileName runs; while it is null, getCreateLogFile throws
	 * IllegalStateException and checkStatFileSize returns at once.
	 */
	private String _logFileName;

	/** used hdd space in bytes */
	private long usedHddSpace = -1;
	/**
	 * Bytes in the cmsroot export directory as of the last finished disk-quota scan; -1 until a
	 * scan has finished.
	 */
	private long exportDirSpace = -1;
	/**
	 * Bytes in the cmsroot backup directory as of the last finished disk-quota scan; -1 until a
	 * scan has finished.
	 */
	private long backupDirSpace = -1;

	/** Statistic writer triggerd every minute */
	private ScheduledFuture<?> _statisticWriter;

	/** every 16th run checks if statistic file is grown over MAX_STAT_FILE_SIZE and cuts it */
	private int _checkFileSizeCounter;

	/**
	 * Used as a concurrent set: only the keys matter, and each value is the same placeholder
	 * string. ConcurrentHashMap lets the refresh task iterate while createCounter and
	 * removeCounter change it from other threads. It is created in startManager, so counters can
	 * only be added after start.
	 */
	private Map<Measuring, Object> _counters;

	/** periodically runs all counters */
	private ScheduledFuture<?> _counterRefresh;

	/** responsible to calculate cpu load */
	private ProcessCpuLoad<?> _cpuLoad;

	@Override
	public void startManager() {
		// The path is set before anything else runs, because the empty line written below and
		// every writer run resolve the file through getCreateLogFile.
		setLogFileName(getHost().getBaseDir().getPath() + STAT_FILE);

		ExecutionManager exMgr = getHost().getManager(ExecutionManager.class);

		ServerManager srvMgr = getServerManager();

		// Slave hosts neither write the statistics file nor set the memory threshold; they only
		// get the counter refresh and the CPU load source.
		if (getHost().getServerType() != ManagerHost.ServerType.SLAVE) {
			// An all-zero line marks the restart in the file, so readers see a zero sample between
			// the values before the stop and the first new ones.
			writeEmptyStatisticLine();
			// First run after 30 seconds, then one every 60 seconds; the interpolation threshold
			// in getStatsArray and the capacity estimate in getMemoryStatistic both assume this
			// one-line-per-minute spacing.
			_statisticWriter = exMgr.scheduleAtFixedRate(new StatisticFileWriter(), "Statistic File Writer", 30000, 60000);

			try {
				// The property is a percentage of heap, so 85 becomes a threshold of 0.85. Values
				// above 98 are logged as errors and leave the threshold as it was. A
				// RuntimeException from reading the property is only logged.
				int warnLimit = srvMgr.getIntProperty(ServerManager.PROP_MEMORY_LIMIT);
				
				if (warnLimit > 98) {
					Logging.logError("illegal value for property '" + ServerManager.PROP_MEMORY_LIMIT + "'=" + warnLimit, LOGGER);
				} else {
					InfoLogger.setMemoryTreshold(warnLimit / 100d);
					Logging.logInfo("set memory threshold warning to " + warnLimit + '%', LOGGER);
				}

			} catch (RuntimeException e) {
				Logging.logError(e.getMessage(), LOGGER);
			}
		}

		Logging.logInfo("ServerStatisticLoggerImpl started", LOGGER);
		
		// The map and its refresh task are set up on every host type. The task runs each
		// registered Measuring every 10 seconds, after a 5 second delay.
		_counters = new ConcurrentHashMap<>();
		_counterRefresh = exMgr.scheduleAtFixedRate(new Runnable(){
			@Override
			public void run() {
				for (Measuring counter : _counters.keySet()) {
					counter.run();
				}
			}
		}, "statistic counter", 5000, 10000);
		
		// getCpuLoad reads this on every writer run; stopManager sets it back to null.
		_cpuLoad = ProcessCpuLoad.createInstance();

		super.startManager();
	}

	final void setLogFileName(String value) {
		_logFileName = value;
	}

	@Override
	public void stopManager() {
		// The writer is cancelled without interrupting a run already in progress, while the
		// counter refresh is interrupted. _counterRefresh and _counters are used without a null
		// check, so stopManager needs a prior startManager.
		super.stopManager();

		_cpuLoad = null;

		if (_statisticWriter != null) {
			_statisticWriter.cancel(false);
		}

		_counterRefresh.cancel(true);
		_counters.clear();

		_statisticWriter = null;

		// On master hosts a closing all-zero line marks the gap until the next start.
		if (getHost().getServerType() == ManagerHost.ServerType.MASTER) {
			writeEmptyStatisticLine();
		}
	}

	String getEmptyStatisticLine() {
		// Produces 17 fields like getStatisticLine: the date, hex milliseconds, then 15 zeros for
		// fields 2 to 16. The leading newline starts a new record, and readLine drops the blank
		// lines this leaves.
		return '\n' + StringUtil.getDateString() + ';' + Long.toHexString(System.currentTimeMillis()) + ";0;0;0;0;0;0;0;0;0;0;0;0;0;0;0";
	}

	private void writeEmptyStatisticLine() {
		OutputStream out;
		try {
			// Appends to the file; an IOException only logs a warning, while an
			// IllegalStateException from getCreateLogFile is not caught here.
			out = new FileOutputStream(getCreateLogFile(), true);
			try {
				out.write(getEmptyStatisticLine().getBytes("ASCII"));
			} finally {
				IoUtil.safeClose(out);
			}
		} catch (IOException e) {
			Logging.logWarning("error writing empty statistic line to server_stats.bin", LOGGER);
		}
	}

	@Override
	public String getName() {
		return "ServerStatisticLogger";
	}

	/**
	 * Creates a counter which will be called every 10 seconds.
	 * 
	 * @return a created counter
	 */
	@Override
	public Counter createCounter() {
		// Each counter registered here is run by the refresh task every 10 seconds until
		// removeCounter drops it from the map.
		IntervalMeasuring result = new IntervalMeasuring(10000, 60000);
		_counters.put(result, "");
		return result;
	}

	@Override
	public void removeCounter(Counter counter) {
		_counters.remove(counter);
	}

	private void writeStatFile() {
		OutputStream out;
		try {
			// The file is reopened in append mode on each run and closed afterwards, so
			// checkStatFileSize can replace it by name between runs.
			out = new FileOutputStream(getCreateLogFile(), true);
			try {
				out.write(getStatisticLine().getBytes("ASCII"));
			} finally {
				IoUtil.safeClose(out);
			}
		} catch (IOException e) {
			Logging.logError("error writing statistic file '" + _logFileName + '\'', e, LOGGER);
		}
	}

	String getStatisticLine() {
		// The field order is the contract for all readers: getValue parses index 1 as hex and
		// every other index as decimal, and the index arrays passed to getStats refer to the
		// positions marked below. Field 6 is always 0, and each MBean lookup falls back to "0"
		// through getMBeanValue.
		return new StringBuilder().append('\n').append(StringUtil.getDateString()).append(';').append(Long.toHexString(System.currentTimeMillis())) // @ 0, 1
		.append(';').append(getUsedMemory()) // @ 2
		.append(';').append(getTotalMemory()) // @ 3
		.append(';').append(getMaxMemory()) // @ 4
		.append(';').append(getMBeanValue("de.galbevo.firstspirit.manager:type=NIOSocketServer", "ConnectionCount")) // @ 5
		.append(';').append("0") // @ 6
		.append(';').append(getMBeanValue("de.galbevo.firstspirit.manager:type=SessionManager", "LicenseSessionCount")) // @ 7
		.append(';').append(getMBeanValue("de.galbevo.firstspirit.manager:type=SessionManager", "SessionCount")) // @ 8
		.append(';').append(getMBeanValue("de.galbevo.firstspirit.manager:type=SessionManager", "MaxSessionCount")) // @ 9
		.append(';').append(getMBeanValue("de.galbevo.firstspirit.manager:type=SessionManager", "ActiveUsersCount")) // @ 10
		.append(';').append(getMBeanValue("de.galbevo.firstspirit.manager:type=ProjectManager", "ProjectCount")) // @ 11
		.append(';').append(getCpuLoad()) // @ 12
		.append(';').append(getMBeanValue("de.galbevo.firstspirit.manager:type=SessionManager", "ActiveProjectsCount")) // @ 13
		.append(';').append(getMBeanValue("de.galbevo.firstspirit.manager:type=ClusterManager", "NodeCount")) // @ 14
		.append(';').append(getMBeanValue("de.galbevo.firstspirit.manager:type=ClientApplicationManagerImpl", "AppSlotsUsed")) // @ 15
		.append(';').append(getMBeanValue("de.galbevo.firstspirit.manager:type=NIOSocketServer", "PreviewServerCount")) // @ 16
		.toString();
	}
	
	long getUsedMemory() {
		// Heap currently in use, in bytes: 512 MB total with 200 MB free gives 312 MB.
		return getTotalMemory() - getFreeMemory(); 
	}
	
	private long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}
	
	long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}
	
	long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}
	
	byte getCpuLoad() {
		// Requires _cpuLoad, which startManager sets and stopManager clears.
		return _cpuLoad.getCPULoad();
	}

	private String getMBeanValue(String mbeanName, String property) {
		try {
			// An IllegalArgumentException for an unknown bean or attribute yields "0", so one
			// missing value becomes a zero column instead of failing the whole line; other
			// exceptions propagate.
			return String.valueOf(getServerManager().getServerInfo(mbeanName, property));

		} catch (IllegalArgumentException e) {
			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("cannot get value for <" + mbeanName + "> with <" + property + "> - " + e, LOGGER);
			}
		}

		return "0";
	}

	private void checkStatFileSize() {
		if (_logFileName == null) {
			return;
		}

		// Runs once per writer call, and the counter is tested before it is incremented, so the
		// size check happens on the first run and then every 16th run, about every 16 minutes.
		// Resetting the counter to 0 keeps it from overflowing.
		if (_checkFileSizeCounter % 16 == 0) {
			_checkFileSizeCounter = 0;

			File file = new File(_logFileName);
			if (file.length() > MAX_STAT_FILE_SIZE) {
				File newFile = new File(_logFileName + "_new");

				byte [] buffer = new byte[16384];

				try {
					try(FileInputStream in = new FileInputStream(file); FileOutputStream out = new FileOutputStream(newFile)) {

						// Drops the oldest 10,000,000 bytes. skip may skip fewer bytes than
						// requested, so it loops until the whole amount is gone.
						long toSkip = 10000000;
						do {
							toSkip -= in.skip(toSkip);
						} while (toSkip > 0);

						// Reads past the rest of the record that the skip cut through, so the
						// copied file starts at a record boundary.
						int b;
						do {
							b = in.read();
						} while (b != -1 && b != '\n');

						while (true) {
							int bytes = in.read(buffer);
							if (bytes == -1) {
								break;
							}
							out.write(buffer, 0, bytes);
						}
					}

					// The shortened copy takes over the original name, and the next writeStatFile
					// appends to it.
					file.delete();
					newFile.renameTo(file);

				} catch (IOException e) {
					Logging.logError("error during shrinking of stat file '" + _logFileName + '\'', e, LOGGER);
				}
			}
		}

		++_checkFileSizeCounter;
	}

	/**
	 * Returns field 2, the used heap, of each line whose timestamp lies in [start, stop). The
	 * result is an empty array when no line reaches start. Lines with fewer than 4 fields are
	 * skipped.
	 */
	@Override
	public long[] getMemoryStatistic(long start, long stop) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(getCreateLogFile()));
		try {
			while (true) {
				// Marking before each read lets reset go back to the first line at or after start,
				// so the collecting loop below reads that line again. The 512-character read-ahead
				// limit assumes records are shorter than that.
				reader.mark(512);
				String line = readLine(reader);
				if (line == null) {
					return new long[0];
				}

				long dateFromLine = getDataFromStatisticLine(line);

				if (dateFromLine >= start) {
					reader.reset();
					break;
				}
			}

			// Capacity assumes one line per minute, so a one-hour range gives 60; it is only a
			// size hint.
			ArrayList<Long> list = new ArrayList<>((int) ((stop - start) / 60000));

			while (true) {
				String line = readLine(reader);
				if (line == null) {
					break;
				}

				String[] values = getValues(line);
				if (values.length < 4) {
					continue;
				}

				final long date = getValue(1, values);
				
				if (date >= stop) {
					break;
				}

				// Field 2 already holds used memory (getStatisticLine writes used, total, max).
				final long used = getValue(2, values);

				list.add(Long.valueOf(used));
			}

			return listsToArray(list);
		} finally {
			IoUtil.safeClose(reader);
		}
	}

	/**
	 * Unboxes the collected values into a primitive array of the same length and order.
	 */
	private long[] listsToArray(ArrayList<Long> list) {
		final int size = list.size();
		
		long[] result = new long[size];
		for (int i = 0; i < size; ++i) {
			result[i] = list.get(i);
		}

		return result;
	}

	/**
	 * Returns one row per requested field index, each with samples entries; validation and
	 * positioning happen in getStatsArray.
	 */
	@Override
	public long[][] getStats(long startTime, long stopTime, int samples, int... types) throws CMSException {
		return getStatsArray(startTime, stopTime, samples, types);
	}

	/**
	 * Returns, for each requested field, its maximum over all lines newer than minTime.
	 */
	public long[] getMaxStats(long minTime, int... types) throws IOException {
		return getMaxStatsArray(minTime, types);
	}

	/**
	 * Invalid ranges are reported as IllegalArgumentException, not CMSException.
	 */
	private void checkParameter(long startTime, long stopTime, int samples) {
		if (stopTime <= startTime) {
			throw new IllegalArgumentException("StopTime must be after startTime!");
		}
		if (samples <= 0) {
			throw new IllegalArgumentException("Samples must be greater than zero!");
		}
	}

	private long[][] getStatsArray(long startTime, long stopTime, int samples, int[] valIndex) throws CMSException {
		checkParameter(startTime, stopTime, samples);

		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(getCreateLogFile()));

			while (true) {
				reader.mark(512);
				String line = readLine(reader);
				if (line == null) {
					// return zero-filled arrays
					long[][] result = new long[valIndex.length][];
					// No line reaches startTime. Every row then refers to the same zeroed array
					// instance, so writing into one row changes all of them.
					long[] empty = new long[samples];
					for (int i = 0; i < valIndex.length; ++i) {
						result[i] = empty;
					}

					return result;
				}

				long dateFromLine = getDataFromStatisticLine(line);

				if (dateFromLine >= startTime) {
					reader.reset();
					break;
				}
			}

			// Interpolation is chosen when a sample spans no more than one logging minute. One
			// hour over 120 samples gives 30,000 ms per sample, so interpolation is used; over 30
			// samples it gives 120,000 ms, so bucket mode is used.
			return getStatsArray(reader, startTime, stopTime, samples, ((stopTime - startTime) / samples) <= 60000, valIndex);

		} catch (FileNotFoundException ex) {
			// I/O failures become CMSException carrying only the message text.
			throw new CMSException("Stat-file not found: " + ex.getMessage());
		} catch (IOException ex) {
			throw new CMSException("Error accessing stat-file: " + ex.getMessage());
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				// suppress
			}
		}
	}

	private long[] getMaxStatsArray(long minTime, int[] valIndex) throws IOException {
		// Starting from 0 means negative values never show, and fields missing from every line
		// stay 0. Lines stamped exactly at minTime are excluded.
		long[] result = new long[valIndex.length];

		try (BufferedReader reader = new BufferedReader(new FileReader(getCreateLogFile()))) {
			String line = null;
			while ((line = readLine(reader)) != null) {
				long dateFromLine = getDataFromStatisticLine(line);

				if (dateFromLine > minTime) {
					String[] values = getValues(line);
					for (int i = 0; i < result.length; ++i) {
						result[i] = Math.max(getValue(valIndex[i], values), result[i]);
					}
				}
			}

		}

		return result;
	}

	private static long getDataFromStatisticLine(String line) {
		// Reads the hex milliseconds without splitting the line, assuming field 0 and its
		// separator fill the first 24 characters. Lines that are too short, or that lack a second
		// separator, count as time 0, which is before any start time. A non-hex value makes
		// parseLong throw NumberFormatException, which is not caught here.
		if (line.length() < 24) {
			return 0L;
		}
		
		int endIndex = line.indexOf(';', 24);
		if (endIndex == -1) {
			return 0L;
		}
		
		String hexDate = line.substring(24, endIndex);

		return Long.parseLong(hexDate, 16);
	}

	/** @return long[types][samples] */
	static long[][] getStatsArray(BufferedReader reader, long startTime, long stopTime, int samples,
			boolean interpolateData, int [] valIndex) throws IOException {
		// Sample width in milliseconds, kept as a double so fractions accumulate without rounding:
		// 1,000,000 ms over 3 samples is 333,333.33 ms.
		double delta = (double) (stopTime - startTime) / samples;

		long[][] result = new long [valIndex.length][];
		for (int i = 0; i <  valIndex.length; ++i) {
			result[i] = new long [samples];
		}

		// The caller has positioned the reader on the first line at or after startTime; this line
		// feeds sample 0.
		String line = readLine(reader);
		String[] values = getValues(line);

		// In interpolation mode indexTime is the time of the current sample (start, start+delta,
		// ...). In bucket mode it is the end of the current bucket, so it starts at start+delta.
		double indexTime = startTime;
		if (!interpolateData) {
			indexTime += delta;
		}

		int index = 0;

		// Interpolation mode: each pass records the current line at index, reads the next line,
		// then advances samples. Every sample whose time is still before the new line's timestamp
		// takes that line's values, and once the sample time reaches the timestamp, control
		// returns here. As a result, sample i holds the first line at or after start+i*delta. With
		// delta 30,000 and lines at 0 and 60,000, sample 0 gets the line at 0, and samples 1 and 2
		// get the line at 60,000.
		nextLine:
		while (true) {
			// Reset to 0 on each pass. In bucket mode this makes the valueSet block fall straight
			// through to recording the current values at index.
			long dateFromLine = 0;

			double setToZero = 0;
			if (interpolateData) {
				setValues(result, index, values, valIndex);

				line = readLine(reader);
				if (line == null) {
					return result;
				}

				dateFromLine = getDataFromStatisticLine(line);
				if (dateFromLine > stopTime) {
					return result;
				}

				values = getValues(line);

				/*
					3000 ms tolerance when checking if the timestamp exceeds the max. time interval, so that small
					deviations of the timestamps in the stat file don't fill the samples with zeroes.
				 */
				setToZero = indexTime + 60000 + 3000;
			}

			// Bucket mode: values are recorded at index, then the next line is read. A line not
			// past the bucket end overwrites the same index, and a later line moves index forward
			// bucket by bucket. Each sample ends up with the last line at or before its bucket
			// end, and empty buckets stay 0. With delta 120,000 and lines at 60,000, 120,000 and
			// 180,000, sample 0 ends with the 120,000 line and sample 1 gets the 180,000 line.
			while (true) {
				if (interpolateData) {
					// Filling the last sample ends the scan, even if lines before stopTime remain.
					if (++index == samples) {
						return result;
					}

					indexTime += delta;

					if (indexTime > setToZero) {
						setNullValues(result, index, valIndex);
					}

				} else {
					if (dateFromLine > stopTime) {
						return result;
					}
				}

				valueSet:
				{
					if (dateFromLine > indexTime) {
						if (interpolateData) {
							setValues(result, index, values, valIndex);
							break valueSet;
						}
					} else if (!interpolateData) {
						break valueSet;
					}

					// advance the samples until the current line's timestamp is reached
					while (true) {
						// Bucket mode: indexTime and index step forward together until the bucket
						// end reaches the line's timestamp, and nextLine then records the line
						// there. Passing the last sample or stopTime ends the scan.
						if (!interpolateData) {
							indexTime += delta;
							if (++index >= samples) {
								return result;
							}
						}

						if (dateFromLine <= indexTime) {
							continue nextLine;
						}

						if (interpolateData) {
							setNullValues(result, index, valIndex);

							line = readLine(reader);
							values = getValues(line);
							if (line == null) {
								return result;
							}

							dateFromLine = getValue(1, values);
						}

						if (dateFromLine > stopTime) {
							return result;
						}

						if (interpolateData) {
							++index;
						}
					}
				}

				if (!interpolateData) {
					setValues(result, index, values, valIndex);

					line = readLine(reader);
					values = getValues(line);
					if (line == null) {
						return result;
					}

					dateFromLine = getValue(1, values);
				}
			}
		}
	}

	private static void setNullValues(long[][] result, int index, int[] types) {
		// Clears one sample column across every requested field.
		for (int i = 0; i < types.length; ++i) {
			result[i][index] = 0;
		}
	}

	private static void setValues(long[][] result, int index, String[] values, int [] types) {
		// Fills one sample column: row i gets field types[i] of the given line.
		for (int i = 0; i < types.length; ++i) {
			result[i][index] = getValue(types[i], values);
		}
	}

	private static String readLine(BufferedReader reader) throws IOException {
		String line = null;

		// Trims each line and skips empty ones, which occur because every record begins with a
		// newline, including the first record in the file. Returns null only at end of file.
		do {
			line = reader.readLine();
			// may be null
			if (line != null) {
				line = line.trim();
			}
		} while (line != null && line.isEmpty());

		return line;
	}

	private static final Pattern SPLIT_PATTERN = Pattern.compile(";");

	private static String[] getValues(String line) {
		// A null line at end of file gives an empty array, so getValue yields 0 for every field.
		if (line != null) {
			return SPLIT_PATTERN.split(line, 0);
		}
		return Objects.EMPTY_STRING_ARRAY;
	}

	private static long getValue(int index, String[] values) {
		// Missing or unparsable fields read as 0 with only a debug log, so short lines and restart
		// markers never throw here.
		if (values.length > index) {
			try {
				// the time value is stored as hex
				if (index == 1) {
					return Long.parseLong(values[index], 16);
				}

				return Long.parseLong(values[index]);
			} catch (NumberFormatException e) {
				Logging.logDebug("Unable to parse statistic value - " + e, LOGGER);
			}
		}

		return 0L;
	}

	/**
	 * checks the disk quota of all projects and sends an email if the
	 * disk quota is exceeded
	 */
	private void checkDiskQuotas() {

		Logging.logDebug("Checking disk-quotas", LOGGER);

		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);

		// Active and old projects are both scanned. Each project's measured size is stored in its
		// statistic object on every scan, whether or not a quota is set.
		ProjectManager projectManager = getHost().getManager(ProjectManager.class);

		// check active and old projects for size
		List<ProjectDTO> projects = projectManager.getProjects();
		projects.addAll(projectManager.getOldProjects());

		for (ProjectDTO project : projects) {
			ProjectStatisticDTO projectStatistic = projectManager.getProjectStatistic(project.getID());
			
			long dirSizeBytes = projectManager.getProjectHDDSize(project.getID());
			projectStatistic.setHDDBytes(dirSizeBytes);
			double sizeInMB = dirSizeBytes / 1024. / 1024.;

			// check if  mail address is set and not only whitespace
			String mailAddress = project.getQuotaMail();
			if (mailAddress != null) {
				mailAddress = mailAddress.trim();
			} else {
				mailAddress = "";
			}

			final boolean doMail = !mailAddress.isEmpty();
			final StringBuilder mailHeader = new StringBuilder();
			final StringBuilder mailBody = new StringBuilder();

			boolean sendMail = false;

			// The quota is in megabytes, and 0 or less disables the check: a quota of 500 means a
			// limit of 524,288,000 bytes.
			if (project.getQuotaHDD() > 0 && dirSizeBytes > (project.getQuotaHDD() * 1024L * 1024L)) {
				sendMail = true;
				mailHeader.append("HDD quota exceeded for project ");
				mailHeader.append(project.getID());
				mailHeader.append('!');

				if (doMail) {
					mailBody.append("HDD quota exceeded for project ");
					mailBody.append(project.getID());
					mailBody.append(" (");
					mailBody.append(project.getDescription());
					mailBody.append(")!\n");

					mailBody.append("Project size: ");
					mailBody.append(nf.format(sizeInMB));
					mailBody.append(" MB\n\n");
				}
			}

			// Nothing is logged or mailed for a project without a non-blank quota mail address,
			// even when it is over quota.
			if (doMail && sendMail) {
				Logging.logInfo(mailHeader.toString(), LOGGER);
				getMailManager().sendMail(mailAddress, mailHeader.toString(), mailBody.toString());
			}
		}

		// check cmsroot
		File cmsroot = new File(System.getProperty("cmsroot"));
		long totalBytes = 0;
		
		// Sums every entry directly under the directory named by the cmsroot system property;
		// listFiles returning null is treated as an empty directory. Directories are sized through
		// FileUtilities and plain files by length.
		for (File file : Objects.nvl(cmsroot.listFiles(), new File[0])) {
			if (file.isDirectory()) {
				// Backup and export sizes are also stored separately for getUsedBackupDirBytes and
				// getUsedExportDirBytes, and they still count toward the total.
				if ("backup".equals(file.getName())) {
					backupDirSpace = FileUtilities.getDirSize(file.getAbsolutePath());
					totalBytes += backupDirSpace;
				} else if ("export".equals(file.getName())) {
					exportDirSpace = FileUtilities.getDirSize(file.getAbsolutePath());
					totalBytes += exportDirSpace;
				} else {
					totalBytes += FileUtilities.getDirSize(file.getAbsolutePath());
				}
			} else {
				totalBytes += file.length();
			}
		}

		// Assigned once, after the whole directory walk.
		usedHddSpace = totalBytes;
	}

	/**
	 * checks the memory usage and sends an email if heap usage exceeds configured
	 * percentage
	 */
	private void checkMemoryQuota() {
		
		// Runs on every writer run, so a heap that stays above the limit produces a new report
		// each minute.
		if (!getServerManager().getBooleanProperty(ServerManager.PROP_MEMORY_WARN)) {
			return;
		}

		try {
			long warnLimit = getServerManager().getLongProperty(ServerManager.PROP_MEMORY_LIMIT);
			// A limit of 0 switches the check off.
			if (warnLimit == 0) {
				return;
			}

			// The configured maximum is scaled by 1024·1024 into bytes: 1024 gives 1,073,741,824.
			long maxBytes = getServerManager().getMaxMemory() * 1024 * 1024;
			if (maxBytes == Long.MAX_VALUE) {
				return;
			}

			if (maxBytes > 0 && warnLimit > 0) {

				Logging.logDebug("Checking memory-quotas", LOGGER);

				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);

				// With 1,073,741,824 bytes and a limit of 80, the threshold is 858,993,459.2
				// bytes; used heap above that triggers the report.
				double limit = (maxBytes * warnLimit) / 100.;
				long memBytes = getUsedMemory();
				if (memBytes > limit) {
					
					String mailHeader = "Memory quota exceeded!";
					StringBuilder mailBody = new StringBuilder(8192);
					mailBody.append("Memory quota exceeded!\n");
					double sizeInMB = memBytes / (1024. * 1024.);
					mailBody.append("Used memory: ");
					mailBody.append(nf.format(sizeInMB));
					mailBody.append(" MB\n\n");

					// dump all threads
					Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
					// The report includes the name, priority, state and stack of every live thread
					// at the time of the check.
					mailBody.append("Thread dump of all thread (");
					mailBody.append(allStackTraces.size());
					mailBody.append(":\n");
					for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
						mailBody.append('\"');
						mailBody.append(entry.getKey().getName());
						mailBody.append("\" prio=");
						mailBody.append(entry.getKey().getPriority());
						mailBody.append(", state=");
						mailBody.append(entry.getKey().getState());
						mailBody.append('\n');
						
						for (StackTraceElement line : entry.getValue()) {
							mailBody.append("    at ");
							mailBody.append(line);
							mailBody.append('\n');
						}
						
						mailBody.append('\n');
					}
					
					Logging.logInfo(mailBody.toString(), LOGGER);
					
					// The report is always logged once the limit is exceeded; it is only mailed
					// when an admin address is configured.
					String serverMail = getServerManager().getProperty(ServerManager.PROP_ADMIN_MAIL).trim();
					if (!serverMail.isEmpty()) {
						getMailManager().sendMail(serverMail, "Memory quota exceeded!", mailBody.toString());
					}
				}
			}
		} catch (NumberFormatException e) {
			// ignore
		} catch (Exception e) {
			// Property parse errors end this run silently through the catch above; any other
			// failure is logged, and the check runs again on the next writer run.
			Logging.logError("failure during memory usage check -" + e, e, LOGGER);
		}
	}

	/**
	 * Total bytes under cmsroot from the last finished scan; -1 until then.
	 */
	@Override
	public long getUsedHddSpace() {
		return usedHddSpace;
	}

	@Override
	public long getUsedExportDirBytes() {
		return exportDirSpace;
	}

	@Override
	public long getUsedBackupDirBytes() {
		return backupDirSpace;
	}

	@Override
	public Class<?> getManagerInterface() {
		return ServerStatisticLogger.class;
	}

	private ServerManager getServerManager() {
		return getHost().getManager(ServerManager.class);
	}

	private MailManager getMailManager() {
		return getHost().getManager(MailManager.class);
	}

	/**
	 * Element 0 is the total heap and element 1 the free heap, both in bytes.
	 */
	@Override
	public long[] getMemoryStatus() {
		long[] result = new long[2];
		result[0] = getTotalMemory();
		result[1] = getFreeMemory();

		return result;
	}

	private File getCreateLogFile() throws IOException {
		// Creates missing parent directories and an empty file on first use. Throws
		// IllegalStateException when the path is unset or the file cannot be created.
		if (_logFileName != null) {
			File logFile = new File(_logFileName);
			if (!logFile.exists()) {
				logFile.getParentFile().mkdirs();
				if (!logFile.createNewFile()) {
					throw new IllegalStateException("Unable to create logfile: " + _logFileName);
				}
			}
			return logFile;
		}

		throw new IllegalStateException("Logfile path not initialized");
	}

	private class StatisticFileWriter implements Runnable {

		/**
		 * Set once the scan has started within the configured hour, so the remaining minutes of
		 * that hour skip it. It is cleared by any run in another hour.
		 */
		private boolean _discQuotasChecked;
		private final DiscQuotaChecker _discQuotaChecker = new DiscQuotaChecker();

		@Override
		public void run() {
			// The line is written before the size check, so a cut already includes the newest
			// record. ServerShuttingDownException ends a run quietly during shutdown.
			try {
				writeStatFile();
				checkStatFileSize();
				checkMemoryQuota();

				String statisticStart = getServerManager().getProperty("statistic.start");

				// A blank "statistic.start" value turns the daily disk scan off.
				if (!statisticStart.isEmpty()) {
					checkDiscQuotas(statisticStart);
				}
			} catch (ServerShuttingDownException e) {
				// ignore
			}
		}

		private void checkDiscQuotas(String statisticStart) {
			long hourOfDayForQuotaCheck = 0;

			try {
				// An unparsable value stays 0, which means the midnight hour, and a negative value
				// disables the scan. With "3", the first writer run between 03:00 and 03:59 starts
				// the scan, and a run at 04:00 re-arms it.
				hourOfDayForQuotaCheck = Long.parseLong(statisticStart);
			} catch (RuntimeException e) {
				// ignore since 0 is default
			}

			if (hourOfDayForQuotaCheck >= 0) {
				int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

				if (currentHour == hourOfDayForQuotaCheck) {
					if (!_discQuotasChecked) {
						_discQuotaChecker.check();
						_discQuotasChecked = true;
					}
				} else {
					_discQuotasChecked = false;
				}
			}
		}

	}

	/**
	 * Keeps at most one disk scan from this checker in flight by cancelling the previous one
	 * before starting another.
	 */
	private class DiscQuotaChecker {
		private Future<?> _future;
		private long _lastExecutionTime;

		/**
		 * Synchronized so that _future and _lastExecutionTime are replaced together. The scan
		 * itself runs on the execution manager's DEFAULT queue, not on the writer thread.
		 */
		public synchronized void check() {
			cancelRunningCalculation();

			_lastExecutionTime = System.currentTimeMillis();

			ExecutionManager em = getHost().getManager(ExecutionManager.class);

			_future = em.execute(new Runnable() {
				@Override
				public void run() {
					try {
						checkDiskQuotas();
					} catch (ServerShuttingDownException e) {
						// suppress
					}
				}
			}, "Quota Check", ExecutionManager.Queue.DEFAULT);
		}

		private void cancelRunningCalculation() {
			if (_future != null && !_future.isDone()) {
				Exception exception = null;

				// Cancelling with true interrupts the thread running checkDiskQuotas. After a
				// successful cancel, get throws CancellationException, which is then logged
				// together with the message.
				if (_future.cancel(true)) {
					try {
						_future.get();
					} catch (Exception e) {
						exception = e;
					}
				}

				// Measured from the start of the cancelled scan, which is recorded in
				// _lastExecutionTime.
				long duration = System.currentTimeMillis() - _lastExecutionTime;
				String message = "disc quota calculation didn't finish (duration: " + StringUtil.getHumanReadableDuration(duration) + "),"
						+ " cancelled calculation";

				if (exception != null) {
					Logging.logError(message, exception, LOGGER);
				} else {
					Logging.logError(message, LOGGER);
				}
			}
		}
	}
}
