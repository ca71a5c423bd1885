/*
 * Exposes one JE environment as a Cache. Its size is applied through the environment's
 * je.maxMemory, a weight is stored for the caller, and a preferred size is estimated from the
 * environment's files on disk. After close, size changes are ignored, the preferred size reads 0
 * and the miss count reads -1, while name, key, size and weight stay readable.
 */
package de.galbevo.storage.bdb;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;

import de.galbevo.common.base.Logging;
import de.galbevo.storage.Cache;

import java.io.Closeable;
import java.io.File;

public class BerkeleyDbCache implements Cache, Closeable {

  private static final Class<?> LOGGER = BerkeleyDbCache.class;

  private static final long MIN_PREFERRED_SIZE = 16L * 1024L * 1024L; // 16MB

  private final String _name;
  private final String _sharedCacheKey;
  private final String _homePath;
  private final Environment _environment;
  private long _cacheSize;
  private double _cacheWeight = 1.0;

  private boolean _closed;

  public BerkeleyDbCache(final String name, final String sharedCacheKey, final File home,
      final Environment environment) {

    _name = name;
    _sharedCacheKey = sharedCacheKey;
    _homePath = home.getAbsolutePath();
    _environment = environment;
    _closed = false;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public String getSharedCacheKey() {
    return _sharedCacheKey;
  }

  @Override
  public synchronized void setSize(final long size) {
    if (!_closed) {
      try {
        BerkeleyDbUtil.setCacheSize(_environment, size);
        // Recorded only after the environment accepted it, so a failed change keeps reporting the
        // previous size.
        _cacheSize = size;
      } catch (final DatabaseException e) {
        Logging.logError("Error setting cache size - " + e, e, LOGGER);
      }
    }
  }

  @Override
  public synchronized long getSize() {
    return _cacheSize;
  }

  @Override
  public synchronized double getWeight() {
    return _cacheWeight;
  }

  @Override
  public synchronized void setWeight(final double weight) {
    _cacheWeight = weight;
  }

  @Override
  public synchronized long getPreferredSize() {
    if (!_closed) {
      long size = 0L;
      final File envHome = new File(_homePath);
      // Counts only regular files directly in the home directory and skips subdirectories.
      if (envHome.exists() && envHome.isDirectory()) {
        final String[] names = envHome.list();
        if (names != null) {
          for (final String name : names) {
            final File f = new File(envHome, name);
            if (f.isFile()) {
              size += f.length();
            }
          }
        }
      }
      // Example: 100 MB of files give 50 MB, while 20 MB give 10 MB, which is raised to the 16 MB
      // floor.
      size = Math.round(size * 0.5);  // usual file utilization
      return Math.max(size, MIN_PREFERRED_SIZE);
    }
    return 0L;
  }

  @Override
  public synchronized long getMissCount() {
    if (!_closed) {
      try {
        return _environment.getStats(null).getNCacheMiss();
      } catch (final DatabaseException e) {
        Logging.logError("Error reading cache misses - " + e, e, LOGGER);
      }
    }
    // -1 means the cache is closed or the stats could not be read.
    return -1;
  }

  @Override
  public synchronized void close() {
    _closed = true;
  }
}
