package de.galbevo.or.impl.connection;

/**
 * Reaper task.
 */
public interface ReaperTask extends Runnable
{
	/**
	 * Initialize task to run with the pool.
	 *
	 * @param reaperPool the pool
	 */
	void init(ReaperPool reaperPool);

	// run() is called by executor
}
