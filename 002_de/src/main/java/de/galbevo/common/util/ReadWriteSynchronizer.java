package de.galbevo.common.util;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A fixed number of read/write locks shared out by the hash of keys. The lock methods return the lock
 * already taken; the caller unlocks it.
 */
public final class ReadWriteSynchronizer {

  private final ReentrantReadWriteLock[] _locks;

  public ReadWriteSynchronizer(final int size) {
    this(size, false);
  }

  public ReadWriteSynchronizer(final int size, final boolean fair) {
    if (size < 1) {
      throw new IllegalArgumentException(Integer.toString(size));
    }
    _locks = new ReentrantReadWriteLock[size];
    for (int i = 0; i < size; i++) {
      _locks[i] = new ReentrantReadWriteLock(fair);
    }
  }

  private ReentrantReadWriteLock get(final int hash) {
    // Masking the sign bit keeps the index non-negative: hash -1 becomes 0x7FFFFFFF, which with 4
    // locks picks lock 3. Different keys may share a lock.
    return _locks[(hash & 0x7FFFFFFF) % _locks.length];
  }

  /** Takes and returns the read lock for the key. */
  public Lock readLock(final Object key) {
    final Lock lock = get(key.hashCode()).readLock();
    lock.lock();
    return lock;
  }

  /** Takes and returns the read lock for the keys together. */
  public Lock readLock(final Object... keys) {
    // The keys hash as one array, so their order matters, and the lock has no relation to the
    // locks of the single keys.
    final Lock lock = get(Arrays.hashCode(keys)).readLock();
    lock.lock();
    return lock;
  }

  /** Takes and returns the write lock for the key. */
  public Lock writeLock(final Object key) {
    // A thread holding the read lock of the same lock must not ask for this one;
    // ReentrantReadWriteLock does not upgrade, and the call blocks.
    final Lock lock = get(key.hashCode()).writeLock();
    lock.lock();
    return lock;
  }

  /** Takes and returns the write lock for the keys together. */
  public Lock writeLock(final Object... keys) {
    final Lock lock = get(Arrays.hashCode(keys)).writeLock();
    lock.lock();
    return lock;
  }
}
