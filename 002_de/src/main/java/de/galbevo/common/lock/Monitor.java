package de.galbevo.common.lock;

import com.google.common.annotations.GwtCompatible;

/**
 * A more primitive version of {@link java.util.concurrent.locks.Lock}s and
 * {@link java.util.concurrent.locks.Condition}s, such as those provided by the
 * Java concurrency libraries ( {@link java.util.concurrent.locks.ReentrantLock} and
 * {@link java.util.concurrent.locks.Condition} )
 */
@GwtCompatible
public interface Monitor
{
  /**
   * Callers must hold the lock around await and signal and release it with unlock.
   */
  public void lock();
  public void unlock();
  public void await();
  public void signal();
}
