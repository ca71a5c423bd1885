package de.galbevo.firstspirit.common;

import java.io.Serializable;

/**
 * FirstSpirit specific representation object of Java-Thread informations analog to
 * {@linkplain java.lang.management.ThreadInfo}
 */
public class ThreadInfo implements Serializable
{
  /**
   * A serializable snapshot of thread data. Every field is filled only through the setters and
   * defaults to 0, null or false.
   */
  private long _threadId;
  private long _blockedCount;
  private String _threadName;
  /**
   * Blocked time is in milliseconds, according to the accessors.
   */
  private long _blockedTime;
  private String _lockName;
  /**
   * Defaults to 0 until it is set, so a missing owner cannot be told apart from id 0 unless a
   * caller sets a marker value.
   */
  private long _lockOwnerId;
  private String _lockOwnerName;
  private Thread.State _threadState;
  private long _waitedCount;  
  /**
   * Waited time is in milliseconds.
   */
  private long _waitedTime;
  private boolean _inNative;
  private boolean _suspended;
  /**
   * This value must stay fixed for serialized instances to remain compatible when fields change.
   */
  private static final long serialVersionUID = 657997623465638239L;

  /**
   * Returns the id of the thread.
   * 
   * @return the id of the thread
   */
  public long getThreadId()
  {
    return _threadId;
  }
  
  /**
   * Setzt die Id des Threads;
   * @param id Die Id des Threads
   */
  public void setThreadId(long id)
  {
    _threadId = id;
  }

  /**
   * Returns the name of the thread.
   * 
   * @return the name of the thread.
   */
  public String getThreadName()
  {
    return _threadName;
  }

  /**
   * Setzt den Threadnamen.
   * 
   * @param name
   *        Der Threadname.
   */
  public void setThreadName(String name)
  {
    _threadName = name;
  }

  /**
   * Returns the state of the thread.
   * 
   * @return the state of the thread.
   */
  public Thread.State getThreadState()
  {
    return _threadState;
  }

  /**
   * Setzt den Status des Threads.
   * 
   * @param state
   *        Der Status des Threads.
   */
  public void setThreadState(Thread.State state)
  {
    _threadState = state;
  }

  /**
   * Returns the total number of times that the monitor for an object
   * monitored by this thread encountered contention when any thread
   * waited to enter or reenter the monitor associated with that object.
   * 
   * @return The total number of times that the monitor encountered contention.
   */
  public long getBlockedCount()
  {
    return _blockedCount;
  }
  
  /**
   * Setzt den Gesamtbetrag, wie oft der Thread geblockt war.
   * 
   * @param count
   *        Der Betrag.
   */
  public void setBlockedCount(long count)
  {
    _blockedCount = count;
  }
  
  /**
   * Returns an approximate accumulated elapsed time (in milliseconds) that this thread
   * has blocked to enter or reenter the monitor since contention monitoring
   * is enabled.
   * 
   * @return An approximate accumulated elapsed time that this thread has blocked
   *         to enter or reenter the monitor.
   */
  public long getBlockedTime()
  {
    return _blockedTime;
  }
  
/**
 * Sets the time (in milliseconds) that the thread has blocked to enter the
 * synchronization block.
 * 
 * @param time
 *        The toal time.
 */
public void setBlockedTime(long time)
  {
    _blockedTime = time;
  }

  /**
   * Returns the name of the Lock on which this thread is waiting.
   * 
   * @return The name of the lock.
   */
  public String getLockName()
  {
    return _lockName;
  }

  /**
   * Setzt den Namen des Locks, auf den dieser Thread gerade wartet.
   * 
   * @param name
   *        Der Name des Locks.
   */
  public void setLockName(String name)
  {
    _lockName = name;
  }

  /**
   * Returns the ID of the thread owning the object for which this thread is blocked waiting.
   *
   * @return The ID of the thread owning the object.
   */
  public long getLockOwnerId()
  {
    return _lockOwnerId;
  }

  /**
   * Setzt die Id des Threads, der das Objekt, auf das dieser Thread gerade wartet,
   * gelockt hat.
   * 
   * @param id
   *        Die Thread-Id.
   */
  public void setLockOwnerId(long id)
  {
    _lockOwnerId = id;
  }

  /**
   * Returns the name of the thread owning the object for which this thread is blocked waiting.
   * 
   * @return The name of the thread owning the object.
   */
  public String getLockOwnerName()
  {
    return _lockOwnerName;
  }

  /**
   * Setzt den Namen des Threads, der das Objekt, auf das dieser Thread wartet,
   * gelockt hat.
   * 
   * @param name
   *        Der Name des Threads.
   */
  public void setLockOwnerName(String name)
  {
    _lockOwnerName = name;
  }

  /**
   * Tests if this thread is in a native method.
   * 
   * @return <code>true</code> if this thread is in a native method; <code>false</code> otherwise.
   */
  public boolean isInNative()
  {
    return _inNative;
  }

  /**
   * Setzt einen Boolean, ob der Thread sich gerade in einer nativen Methode befindet.
   * 
   * @param inNative
   *        <code>true</code>, wenn der Thread sich in einer nativen Methode befindet,
   *        <code>false</code> sonst.
   */
  public void setInNative(boolean inNative)
  {
    _inNative = inNative;
  }

  /**
   * Returns <code>true</code> if thread is suspended.
   * 
   * @return <code>true</code> if the thread is suspended; <code>false</code> otherwise.
   * <p>see {@link Thread#suspend()} </p>
   */
  public boolean isSuspended()
  {
    return _suspended;
  }

  /**
   * Setzt einen Boolean, ob der Thread suspendiert ist.
   * 
   * @param suspended
   *        <code>true</code>, wenn der Thread suspendiert wurde,
   *        <code>false</code> sonst.
   * @see Thread#suspend()
   */
  public void setSuspended(boolean suspended)
  {
    _suspended = suspended;
  }

  /**
   * Returns the total number of times that the thread was in the waiting state.
   * 
   * @return The number of times that the thread was in the waiting state
   *         since contention monitoring is enabled.
   */
  public long getWaitedCount()
  {
    return _waitedCount;
  }

  /**
   * Setzt, wie oft der Thread im Status "Waiting" war.
   * @param count Der Betrag.
   */
  public void setWaitedCount(long count)
  {
    _waitedCount = count;
  }

  /**
   * Returns an approximate accumulated elapsed time (in milliseconds) that
   * this thread has been in the waiting state.
   * 
   * @return An approximate accumulated elapsed time (in milliseconds)
   *         that the thread has been in the waiting state since contention
   *         monitoring is enabled.
   */
  public long getWaitedTime()
  {
    return _waitedTime;
  }

  /**
   * Setzt die Zeit (ms), die der Thread im Status "Waiting" war.
   * @param time Die Zeit.
   */
  public void setWaitedTime(long time)
  {
    _waitedTime = time;
  }
}
