/*
 * Keeps a writable, on-disk Berkeley DB JE environment tidy by running two periodic jobs on an
 * executor that every instance shares. start schedules one job that reads the cleaner backlog,
 * sizes the JE cleaner thread count to it and asks for a checkpoint, and a second job that calls
 * cleanLog and adds up the cleaned log files. stop and close cancel both jobs. The backlog and
 * cleaned-log counters are written by those jobs and read through the getters, and resetStats
 * zeroes the cleaned-log total.
 */
package de.galbevo.storage.bdb;

import com.sleepycat.je.CheckpointConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.StatsConfig;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.base.Logging;
import de.galbevo.storage.StorageUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BerkeleyCleaner implements Closeable {

  private static final Class<?> LOGGER = BerkeleyCleaner.class;

  private static final int CHECKPOINT_MINUTES = 3;
  private static final int CLEANER_SCHEDULE_CYCLE = 60; // cycle all 60 seconds
  private static final int DEFAULT_CLEANER_THREADS = 3;

  /**
   * Static, so all cleaners in the JVM share these two threads for their scheduled jobs.
   */
  private static final ScheduledExecutorService EXECUTOR;

  private final Environment _environment;
  private final String _homePath;
  private ScheduledFuture<?> _cleanerScheduler;
  private ScheduledFuture<?> _batchCleaner;
  private int _cleanedLogs;
  /**
   * Stays -1 until the first successful stats read, and a failed read keeps the previous value.
   */
  private int _cleanerBacklog = -1;

  static {
    ThreadGroup group = new ThreadGroup(BerkeleyCleaner.class.getSimpleName());
    ConfigurableThreadFactory factory =
        (ConfigurableThreadFactory) ConfigurableThreadFactory.create(BerkeleyCleaner.class.getSimpleName(),
            true, group, true);
    EXECUTOR = Executors.newScheduledThreadPool(2, factory);
  }

  public BerkeleyCleaner(final Environment environment, final File home) {
    _environment = environment;
    _homePath = BerkeleyDbUtil.getHomePath(home);
  }

  public void start() {
    try {
      final EnvironmentConfig config = _environment.getConfig();
      // Read-only or memory-only environments have no log files to clean, so nothing is scheduled
      // and both futures stay null.
      if (!config.getReadOnly()
          && !"true".equalsIgnoreCase(config.getConfigParam("je.log.memOnly"))) {
        Logging.logDebug("Starting bdb cleaner for " + _homePath, LOGGER);
        _cleanerScheduler = EXECUTOR.scheduleWithFixedDelay(
            new CleanerScheduler(), CLEANER_SCHEDULE_CYCLE, CLEANER_SCHEDULE_CYCLE,
            TimeUnit.SECONDS);
        // The first batch run comes after 30 s and later runs 60 s after each one ends, so it is
        // offset by half a cycle from the scheduler job, whose first run is at 60 s.
        _batchCleaner = EXECUTOR.scheduleWithFixedDelay(new BatchCleaner(), 30L,
            CLEANER_SCHEDULE_CYCLE, TimeUnit.SECONDS);
      }
    } catch (final DatabaseException e) {
      throw new IllegalStateException(e);
    }
  }

  public void stop() {
    StorageUtil.cancelFuture(_batchCleaner, _homePath);
    _batchCleaner = null;
    StorageUtil.cancelFuture(_cleanerScheduler, _homePath);
    _cleanerScheduler = null;
  }

  public int getCleanerBacklog() {
    return _cleanerBacklog;
  }

  public int getCleanedLogs() {
    return _cleanedLogs;
  }

  public boolean isBatchCleanerRunning() {
    // A fixed-delay future only completes when it is cancelled or a run throws, so this stays true
    // from start until stop, and stop nulls the field.
    return _batchCleaner != null && !_batchCleaner.isDone();
  }

  public void resetStats() {
    _cleanedLogs = 0;
  }

  @Override
  public void close() throws IOException {
    stop();
  }

  private int updateCleanerBacklog() {
    try {
      final StatsConfig config = new StatsConfig();
      config.setFast(true);
      // Fast stats skip the costlier collection, since only the backlog is used.
      _cleanerBacklog = _environment.getStats(config).getCleanerBacklog();
    } catch (final DatabaseException e) {
      logDatabaseWarning("Error getting cleaner backlog - " + e, e);
    }
    return _cleanerBacklog;
  }

  /**
   * Sets checkpoint, evictor and cleaner parameters on a caller's config: a checkpoint every
   * 25,000,000 log bytes, eviction in 2,097,152-byte (2 MB) steps and 262,144-byte (256 KB)
   * cleaner reads.
   */
  public static void setConfig(final EnvironmentConfig config) {
    config.setConfigParam("je.checkpointer.bytesInterval", "25000000");
    config.setConfigParam("je.checkpointer.highPriority", "true");
    config.setConfigParam("je.evictor.lruOnly", "false");
    config.setConfigParam("je.evictor.nodesPerScan", "100");
    config.setConfigParam("je.evictor.evictBytes", "2097152");
    config.setConfigParam("je.cleaner.readSize", "262144");
    config.setConfigParam("je.cleaner.lookAheadCacheSize", "262144");

    // file is cleaned if active data falls below this percentage
    config.setConfigParam("je.cleaner.minFileUtilization", "33");
    config.setConfigParam("je.cleaner.minUtilization", "33");
  }

  private static void logDatabaseWarning(final String s, final DatabaseException e) {
    // Errors raised once the environment is closed are dropped, so the periodic jobs do not flood
    // the log during shutdown.
    if (!e.getMessage().contains("Attempt to use non-open Environment")) {
      Logging.logWarning(s, e, LOGGER);
    }
  }

  private class BatchCleaner implements Runnable {
    @Override
    public void run() {
      try {
        // cleanLog returns the number of log files cleaned in this pass, and the total grows until
        // resetStats.
        _cleanedLogs += _environment.cleanLog();
      } catch (final DatabaseException e) {
        logDatabaseWarning("Berkeley DB clean logs error - " + e, e);
      } catch (final Throwable t) {
        // unchecked Exceptions must not disable batch cleaner
        Logging.logWarning("Berkeley DB clean logs error - " + t, t, LOGGER);
      }
    }
  }

  private class CleanerScheduler implements Runnable {
    private final int _maxCleaners;

    CleanerScheduler() {
      final int processors = Runtime.getRuntime().availableProcessors();
      // At least 3 threads, more on larger machines; for example, 8 processors give 8.
      _maxCleaners = Math.max(DEFAULT_CLEANER_THREADS, processors);
    }

    @Override
    public void run() {
      try {
        final int backlog = updateCleanerBacklog();
        // scale the cleaner threads with the backlog
        final int threads;
        // With _maxCleaners 4: a backlog of 800 gives 4, 250 gives round(0.5*4)=2, and 50 gives
        // round(0.4)=0, which setCleanerThreads turns into one thread with the cleaner switched
        // off.
        if (backlog > 500) {
          threads = _maxCleaners;
        } else {
          threads = Math.round((backlog / (float) 500) * _maxCleaners);
        }
        BerkeleyDbUtil.setCleanerThreads(_environment, threads);
      } catch (final DatabaseException e) {
        logDatabaseWarning("Error setting cleaner threads - " + e, e);
      } catch (final Throwable t) {
        // Throwables are caught because any exception that escapes run would stop every later run
        // of this fixed-delay task.
        Logging.logWarning("Error setting cleaner threads - " + t, t, LOGGER);
      }
      // The checkpoint has its own try, so a failure in thread sizing does not skip it.
      try {
        final CheckpointConfig config = new CheckpointConfig();
        // JE writes the checkpoint only if at least 3 minutes have passed since the last one.
        config.setMinutes(CHECKPOINT_MINUTES);
        _environment.checkpoint(config);
      } catch (final DatabaseException e) {
        logDatabaseWarning("Berkeley DB checkpoint errorr - " + e, e);
      } catch (final Throwable t) {
        Logging.logWarning("Berkeley DB checkpoint error - " + t, t, LOGGER);
      }
    }
  }
}
