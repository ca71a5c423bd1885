package de.galbevo.common.lock;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A simple implementation of a monitor instance. This class is generally not intended to be used in
 * client code, with the exception of very niche cases.<P>
 */
public class MonitorImpl implements Monitor
{
  ReentrantLock _reentrantLock;
  Condition     _condition;

  public MonitorImpl() {
    _reentrantLock = new ReentrantLock();
    _condition = _reentrantLock.newCondition();
  }

  public void lock() {
    _reentrantLock.lock();
  }

  public void unlock() {
    _reentrantLock.unlock();
  }

  public void await() {
    // Waiting cannot be interrupted; the caller should recheck its condition after returning.
    _condition.awaitUninterruptibly();
  }

  public void signal() {
    // Wakes every waiting thread, not one.
    _condition.signalAll();
  }
}
