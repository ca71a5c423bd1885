package de.galbevo.common.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Pause state for executors: worker threads wait in {@link #waitForUnpauseIfPaused(Thread)} while paused.
 */
public class PausableImpl {

  private final ReentrantLock _lock = new ReentrantLock();
  private final Condition _unpaused = _lock.newCondition();
  private boolean _paused;

  public void pause() {
    _lock.lock();
    try {
      _paused = true;
    } finally {
      _lock.unlock();
    }
  }

  public void unpause() {
    _lock.lock();
    try {
      _paused = false;
      // signalAll, not signal, so every waiting worker goes on.
      _unpaused.signalAll();
    } finally {
      _lock.unlock();
    }
  }

  public boolean isPaused() {
    _lock.lock();
    try {
      return _paused;
    } finally {
      _lock.unlock();
    }
  }

  /** Blocks the given (current) worker thread while paused; an interrupt ends the wait and stays set. */
  public void waitForUnpauseIfPaused(final Thread thread) {
    _lock.lock();
    try {
      // A loop, not an if: await may wake up spuriously, and pause may be called again before the
      // thread gets the lock back.
      while (_paused) {
        _unpaused.await();
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag that await cleared, so the task or pool can see it; the wait
      // ends even while still paused.
      thread.interrupt();
    } finally {
      _lock.unlock();
    }
  }
}
