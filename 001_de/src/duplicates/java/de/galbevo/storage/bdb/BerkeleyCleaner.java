/*
 * Runs periodic maintenance for one Berkeley DB JE environment on a static scheduled pool with two
 * threads, shared by all instances. start schedules two fixed-delay tasks, but only for a writable
 * environment that is not memory-only. Every 60 seconds the first task sets the number of cleaner
 * threads and requests a checkpoint. The second task cleans one batch of log files every 60
 * seconds, starting after 30 seconds. The tasks communicate through _lastBatchCleaning: the batch
 * cleaner refreshes it, and the scheduler raises the cleaner thread count the longer a successful
 * batch has been absent. stop and close cancel both tasks, but this class never shuts the shared
 * pool down.
 */
package de.galbevo.storage.bdb;

import com.sleepycat.je.CheckpointConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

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

public class BerkeleyCleaner implements Closeable
{
    private static final Class<?> LOGGER = BerkeleyCleaner.class;

    private static final int            CHECKPOINT_MINUTES      = 3;                // BDB checkpoint every three minutes
    private static final int            CLEANER_SCHEDULE_CYCLE  = 60;               // check or clean every 60 seconds
    private static final int            DEFAULT_CLEANER_THREADS = 3;
    /**
     * This pool is shared by every instance in the JVM, so tasks of several environments queue for
     * its two threads.
     */
    private static final ScheduledExecutorService EXECUTOR;
    static {
        ThreadGroup threadGroup = new ThreadGroup("BerkeleyCleaner");
        EXECUTOR = Executors.newScheduledThreadPool(2, ConfigurableThreadFactory.create(
            "BerkeleyCleaner", true, threadGroup, true));
    }

    private final Environment _environment;
    private final String _homePath;
    private ScheduledFuture<?> _cleanerScheduler;
    private ScheduledFuture<?> _batchCleaner;
    /**
     * Sums the return values of cleanLog since construction or the last resetStats call. The batch
     * task updates it and callers read it.
     */
    private int                _cleanedLogs;
    private long               _lastBatchCleaning;

    public BerkeleyCleaner(Environment environment, File home)
    {
        this._environment = environment;
        this._homePath = BerkeleyDbUtil.getHomePath(home);
    }

    public void start()
    {
        try
        {
            final EnvironmentConfig config = _environment.getConfig();
            // Maintenance is scheduled only if the environment is not read-only and je.log.memOnly
            // is not "true" in any letter case. Otherwise both futures stay null.
            if(!config.getReadOnly() && !"true".equalsIgnoreCase(config.getConfigParam("je.log.memOnly")))
            {
                Logging.logDebug("Starting bdb cleaner for " + _homePath, LOGGER);
                _cleanerScheduler = EXECUTOR.scheduleWithFixedDelay(
                        new CleanerScheduler(),
                        CLEANER_SCHEDULE_CYCLE, CLEANER_SCHEDULE_CYCLE, TimeUnit.SECONDS);
                // clean one batch of logs every 60 seconds, first after 30 seconds
                _batchCleaner = EXECUTOR.scheduleWithFixedDelay(
                        new BatchCleaner(),
                        30, CLEANER_SCHEDULE_CYCLE, TimeUnit.SECONDS);
                // Sets the baseline for the scheduler's elapsed-time calculation, so its first run
                // 60 seconds later computes one needed cleaner.
                _lastBatchCleaning = System.currentTimeMillis();
            }
        }
        catch(DatabaseException e)
        {
            // A DatabaseException from reading the config is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public void stop()
    {
        // Both futures are nulled after cancelling, so isBatchCleanerRunning returns false and a
        // later start schedules fresh tasks.
        StorageUtil.cancelFuture(_batchCleaner, _homePath);
        _batchCleaner = null;
        StorageUtil.cancelFuture(_cleanerScheduler, _homePath);
        _cleanerScheduler = null;
    }

    public int getCleanedLogs()
    {
        return _cleanedLogs;
    }

    public boolean isBatchCleanerRunning()
    {
        return _batchCleaner != null && !_batchCleaner.isDone();
    }

    public void resetStats()
    {
        _cleanedLogs = 0;
    }


    @Override
    public void close() throws IOException {
          stop();
    }

    /**
     * Writes fixed checkpointer, evictor and cleaner parameters into the given config; this method
     * does not use any instance.
     */
    public static void setConfig(EnvironmentConfig config) {
        config.setConfigParam("je.checkpointer.bytesInterval", "25000000");
        config.setConfigParam("je.checkpointer.highPriority", "true");
        config.setConfigParam("je.evictor.lruOnly", "false");
        config.setConfigParam("je.evictor.nodesPerScan", "100");
        config.setConfigParam("je.evictor.evictBytes", "2097152");
        config.setConfigParam("je.cleaner.readSize", "262144");
        config.setConfigParam("je.cleaner.lookAheadCacheSize", "262144");
        config.setConfigParam("je.cleaner.minFileUtilization", "33");
        config.setConfigParam("je.cleaner.minUtilization", "33");
    }

    private class CleanerScheduler implements Runnable
    {
        private final int _maxCleaners;

        CleanerScheduler() {
            final int processors = Runtime.getRuntime().availableProcessors();
            // The upper bound is at least 3. For example, 8 processors give 8, and 2 processors
            // give 3.
            _maxCleaners = Math.max(DEFAULT_CLEANER_THREADS, processors);
        }

        @Override
        public void run()
        {
            try
            {
                // set cleaner threads depending on number of cycles without batch cleaning
                final int neededCleaners = (int) ((System.currentTimeMillis() - _lastBatchCleaning) / /*to millis*/TimeUnit.SECONDS.toMillis(CLEANER_SCHEDULE_CYCLE));
                BerkeleyDbUtil.setCleanerThreads(_environment, Math.min(neededCleaners, _maxCleaners));
            }
            catch(RuntimeException e)
            {
                // The failure is logged rather than rethrown, so the checkpoint below still runs.
                // An exception escaping run would also cancel all later runs of this fixed-delay
                // task.
                handleDatabaseWarning("Error setting cleaner threads - " + e, e);
            }
            // Normal checkpoint task
            try
            {
                final CheckpointConfig checkpointConfig = new CheckpointConfig();
                // Applies a three-minute time setting to this checkpoint request.
                checkpointConfig.setMinutes(CHECKPOINT_MINUTES);
                _environment.checkpoint(checkpointConfig);
            }
            catch(RuntimeException e)
            {
                handleDatabaseWarning("Berkeley DB checkpoint errorr - " + e, e);
            }
        }
    }

    private class BatchCleaner implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // The timestamp is refreshed only after cleanLog succeeds. Repeated failures
                // therefore keep raising the thread count the scheduler sets.
                _cleanedLogs += _environment.cleanLog();   // one batch
                _lastBatchCleaning = System.currentTimeMillis();
            }
            catch(RuntimeException e)
            {
                // Catching here keeps the fixed-delay schedule alive, because an uncaught
                // exception would stop further runs.
                handleDatabaseWarning("Berkeley DB clean logs error - " + e, e);
            }
        }
    }

    /**
     * Warnings whose message contains "Environment is closed" are dropped, while a null message is
     * always logged.
     */
    private static void handleDatabaseWarning(final String message, final RuntimeException e) {
        // suppress errors from an already closed environment
        if (e.getMessage() == null || ! e.getMessage().contains("Environment is closed"))
        {
            Logging.logWarning(message, e, LOGGER);
        }
    }
}
