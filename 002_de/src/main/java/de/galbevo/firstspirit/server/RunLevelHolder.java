package de.galbevo.firstspirit.server;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.TsFeatures;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.util.Objects;

/**
 * The holder that stores the current {@link RunLevel} of a FirstSpirit server.
 * Please note that the {@link #getRunLevel() current run level} is initialized with {@link RunLevel#SHUTDOWN}, so it is never <code>null</code>.
 *
 */
public class RunLevelHolder {
  private static final Class<?> LOGGER = RunLevelHolder.class;

  private static final String LOCK_FILE_NAME = ".fs.lock";

  /**
   * Static and not volatile: one run level per class loader, updated without synchronization.
   */
  private static RunLevel _runLevel = RunLevel.SHUTDOWN;
  private static FileChannel _lockFile;
  private static FileLock _fileLock;

  /** Returns the current runlevel. It doesn't return <code>null</code>! */
  public static RunLevel getRunLevel() {
    return _runLevel;
  }

  /**
   * Parameter {@code runLevel} is stored if its level is higher than the level of the current runlevel.
   * Otherwise a modification has no effects.
   */
  public static void advanceRunLevel(final RunLevel runLevel) {
    Objects.requireNonNull(runLevel);
    // Strictly greater, so re-advancing to the same level neither logs nor rewrites the lock file.
    if (runLevel.level() > _runLevel.level()) {
      _runLevel = runLevel;
      updateLockFileState();
      Logging.logInfo("Reached run level: " + runLevel.name() + '(' + runLevel + ')', LOGGER);
    }
  }

  /**
   * Parameter {@code runLevel} is stored if its level is lower than the level of the current runlevel.
   * Otherwise a modification has no effects.
   */
  public static void reduceRunLevel(final RunLevel runLevel) {
    Objects.requireNonNull(runLevel);
    // Strictly lower, so it never raises the level; use advanceRunLevel for that.
    if (runLevel.level() < _runLevel.level()) {
      _runLevel = runLevel;
      updateLockFileState();
      Logging.logInfo("Reduced run level: " + runLevel.name() + '(' + runLevel + ')', LOGGER);
    }
  }

  /**
   * Acquires a file lock on the specified root directory. The lock file is used to prevent
   * multiple FirstSpirit server instances running at the same time in the same root directory.
   * <p/>
   * If a previously acquired file lock is hold then it is released before acquiring a new one.
   *
   * @param rootPath the root directory
   *
   * @throws AbortException if the file lock could not be obtained or an I/O error occurred while trying to create the lock file
   */
  public static void acquireFileLock(final Path rootPath) throws AbortException {
    // release file lock if present
    releaseFileLock();

    final File lockFile = rootPath.resolve(LOCK_FILE_NAME).toFile();
    try {
      // The return value is ignored because an existing file is fine; only the lock decides
      // exclusivity.
      lockFile.createNewFile();
      _lockFile = new RandomAccessFile(lockFile, "rw").getChannel();
      // tryLock returns null rather than blocking when another process holds the lock.
      _fileLock = _lockFile.tryLock();
      if (_fileLock == null) {
        final String message = "FirstSpirit server already running. Lockfile: " + lockFile.getPath();
        logError(message);
        throw new AbortException(message);
      }
      // Only scheduled after the lock is held, so a second instance that failed to lock does not
      // delete the running server's file.
      lockFile.deleteOnExit();
      updateLockFileState();
    }
    catch (final AbortException e) {
      throw e;
    }
    catch (RuntimeException | IOException e) {
      final String message = "Cannot create lockfile '" + lockFile.getAbsolutePath() + '\'';
      logError(message + " - " + e);
      throw new AbortException(message, e);
    }
  }

  /**
   * Releases the file lock acquired with {@link #acquireFileLock(Path)}.
   */
  public static void releaseFileLock() {
    try {
      // Fields are not reset to null, so calling this twice releases and closes the same objects
      // again; errors are swallowed.
      if (_fileLock != null) {
        _fileLock.release();
      }
      if (_lockFile != null) {
        _lockFile.close();
      }
    }
    catch (RuntimeException | IOException e) {
      // no matter...
    }
  }

  private static void updateLockFileState() {
    // The run level is only written into the lock file while this feature flag is enabled.
    if (TsFeatures.TS_212178.isDisabled()) {
      return;
    }
    if (_lockFile != null) {
      try {
        // Written from position 0 over the previous value; all levels format to three characters,
        // so no stale bytes are left behind.
        _lockFile.position(0);
        _lockFile.write(ByteBuffer.wrap(_runLevel.toString().getBytes()));
      }
      catch (RuntimeException | IOException e) {
        logError("Error writing lock file '" + _lockFile + "' - " + e);
      }
    }
  }

  private static void logError(String message) {
    // Printed to stderr too, since logging may not yet be set up during startup.
    System.err.println(message);
    Logging.logError(message, LOGGER);
  }

}
