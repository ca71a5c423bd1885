package de.galbevo.common;

/**
 * Thread-local blocker to rescue code from recursive entry.
 * 
 * 
 */
public final class ReentrantBlock
{
  /**
   * Thread local blocker holder.
   */
  private final BlockerHolder _threadLocal;

  
	/**
	 * Factory method to create the reentrant lock object.
	 * 
	 * @return The lock object(s) to use.
	 */
	public static ReentrantBlock create() {
		return new ReentrantBlock();
	}

  /**
   * Constructs a new, top-level reentrant blocker instance.
   */
  private ReentrantBlock()
  {
    _threadLocal = new BlockerHolder();
  }


  /**
   * Lock this blocker from entering once more <em>for this thread</em>.
   * Must be guarded with
   * {@link #unlock()}.
   * 
   * @return Whether the block was acquired.
   */
  public boolean lock()
  {
    // TRUE means the current thread has not entered yet; the first lock flips it to FALSE and
    // returns true, and nested calls return false.
    if (_threadLocal.get().booleanValue())
    {
      _threadLocal.set(Boolean.FALSE);
      
      return true;
    }
    return false;
  }


  /**
   * Release the reentrant lock from the top entry. Will throw
   * {@link java.lang.IllegalStateException}
   * in case the entry hadn't called {@link #lock()} before (e.g. when you call
   * unlock the first time instead of
   * {@link #lock()}). This <strong>does not</strong> mean that you leave the outer
   * level clean instead!
   */
  public void unlock()
  {
    // Still TRUE means lock was never taken on this thread, so unlock is rejected.
    if (_threadLocal.get().booleanValue()) {
      throw new IllegalStateException();
    }

    // Removing the value brings back the initial TRUE on the next get and frees the per-thread
    // entry.
    _threadLocal.remove();
  }


  /**
   * Holder object for the thread local.
   */
  private static final class BlockerHolder extends ThreadLocal<Boolean>
  {
    /**
     * Initially enable entry, so don't use "thread local and boolean" only!
     */
    @Override
    protected Boolean initialValue()
    {
      // Starting at TRUE lets the first lock of each thread succeed without any setup.
      return Boolean.TRUE;
    }
  }


}
