/*
 * Reference-counts overlapping backups of one environment. The first startBackup switches the JE
 * cleaner off so log files stay in place, and the last matching endBackup switches it back on.
 * Each start syncs the environment and pushes the deadline six hours ahead. checkTimeout, once
 * past that deadline, forces backup mode off and records the open backups as orphans, whose later
 * endBackup calls are absorbed.
 */
package de.galbevo.storage.bdb;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;

import de.galbevo.common.base.Logging;

public class BerkeleyDbBackupHelper {

  /**
   * 6 h in milliseconds, which is 21,600,000.
   */
  private static final long BACKUP_TIMEOUT = 6L * 60L * 60L * 1000L;
  private static final Class<?> LOGGER = BerkeleyDbBackupHelper.class;

  private final Environment _environment;
  private final String _path;

  private int _backupCounter;
  private int _orphanedBackups;
  private long _timeout;

  public BerkeleyDbBackupHelper(final Environment environment) {
    _environment = environment;
    try {
      _path = environment.getHome().getPath();
    } catch (final DatabaseException e) {
      throw new IllegalStateException("Error loading repository path - " + e, e);
    }
    _backupCounter = 0;
    _timeout = Long.MAX_VALUE;
  }

  public synchronized void startBackup() throws DatabaseException {
    _environment.sync();
    if (_backupCounter <= 0) {
      Logging.logInfo("Backup mode start: " + _path, LOGGER);
      BerkeleyDbUtil.setRunCleaner(_environment, false);
      // Resets a counter that extra endBackup calls may have driven negative, so the increment
      // below yields exactly 1.
      _backupCounter = 0;
    }
    _timeout = System.currentTimeMillis() + BACKUP_TIMEOUT;
    _backupCounter++;
  }

  public synchronized void endBackup() throws DatabaseException {
    // A late endBackup from a timed-out backup only lowers the orphan count and leaves the cleaner
    // setting alone.
    if (_orphanedBackups > 0) {
      _orphanedBackups--;
      return;
    }
    _backupCounter--;
    if (_backupCounter <= 0) {
      stopBackup();
    }
  }

  public synchronized void checkTimeout() {
    // A timeout ends all open backups at once; their later endBackup calls are counted off
    // against the orphaned backups.
    if (_backupCounter > 0 && System.currentTimeMillis() > _timeout) {
      Logging.logWarning("Backup mode timeout: " + _path, LOGGER);
      _orphanedBackups += _backupCounter;
      try {
        stopBackup();
      } catch (final DatabaseException e) {
        Logging.logError("Error stopping backup mode - " + e, e, LOGGER);
      }
    }
  }

  public synchronized boolean isInBackupMode() {
    return _backupCounter > 0;
  }

  public synchronized void setTimeout(long timeoutMillis) {
    // Overrides the deadline set by the last startBackup, and the next startBackup sets it back to
    // six hours.
    _timeout = System.currentTimeMillis() + timeoutMillis;
  }

  private void stopBackup() throws DatabaseException {
    Logging.logInfo("Backup mode stop: " + _path, LOGGER);
    BerkeleyDbUtil.setRunCleaner(_environment, true);
    _backupCounter = 0;
    _timeout = Long.MAX_VALUE;
  }
}
