package de.galbevo.or.impl.connection;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.util.ConcurrentHashSet;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Utility class to schedule some reaper tasks.
 */
class ReaperPool
{
	private static final AtomicReference<ReaperPool> INSTANCE = new AtomicReference<ReaperPool>();
	private static final ThreadFactory THREAD_FACTORY = ConfigurableThreadFactory.create("DBConnectionManager.checkPool", true, true);
	private final ScheduledExecutorService _executor;

	/**
	 * Tasks.
	 */
	private final ConcurrentHashSet<ReaperTask> _reaperTasks = new ConcurrentHashSet<ReaperTask>();

	private ReaperPool()
	{
		// Threadpool should have at least 1 thread
		_executor = Executors.newScheduledThreadPool(1, THREAD_FACTORY);
	}

	/**
	 * Add a task.
	 *
	 * @param task the reaper task
	 */
	static void addTask(final ReaperTask task)
	{
		// false means the instance was already shut down and unpublished, so the loop retries on a
		// fresh one.
		while(!getInstance().doAddTask(task))
		{
			// nothing to do
		}
	}

	private static ReaperPool getInstance()
	{
		for (;;)
		{
			ReaperPool reaperPool = INSTANCE.get();
			if (reaperPool != null)
			{
				return reaperPool;
			}
			reaperPool = new ReaperPool();
			// Only one new instance is published. The loser shuts down its own executor.
			if (INSTANCE.compareAndSet(null, reaperPool))
			{
				return reaperPool;
			}
			reaperPool.shutdown();
		}
	}

	private boolean doAddTask(final ReaperTask task)
	{
		// only one timer per registration
		if (_reaperTasks.add(task))
		{
			// Every new task checks whether removeTask shut the executor down.
			// If so it withdraws itself and unpublishes this instance so a new one is created.
			synchronized(this)
			{
				if (_executor.isShutdown())
				{
					_reaperTasks.remove(task);
					INSTANCE.compareAndSet(this, null);
					return false;
				}
			}
			task.init(this);
		}
		return true;
	}

	public void removeTask(final ReaperTask task)
	{
		if (_reaperTasks.remove(task))
		{
			// if it is 0, then shutdown thread right away
			if (_reaperTasks.size() == 0)
			{
				synchronized(this)
				{
					// The size is checked again under the lock because a task may have been added
					// after the first check.
					if (_reaperTasks.size() == 0)
					{
						_executor.shutdownNow();
					}
				}
			}
		}
	}

	private void shutdown()
	{
		synchronized(this)
		{
			assert _reaperTasks.size() == 0 : "found " + _reaperTasks.size() + " active tasks";
			_executor.shutdownNow();
		}
	}

	/**
	 * The caller passes the delay in milliseconds, and each call schedules a single run.
	 */
	public void schedule(final ReaperTask reaperTask, final long delayInMillis)
	{
		_executor.schedule(reaperTask, delayInMillis, TimeUnit.MILLISECONDS);
	}
}
