package de.galbevo.firstspirit.common;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.SuspendableThread;
import de.galbevo.common.util.ThreadDumper;

import java.awt.AWTEvent;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Interface does not need to be implemented, just use FACTORY.getInstance to start deadlock checks
 */
public interface DeadLockDetector
{

	/**
	 * class using java.lang.management package to monitor deadlock
	 */
	abstract class DeadLockMonitor
	{


		private static final Class<?> LOGGER = DeadLockMonitor.class;

		protected long _deadLockCheckPeriod;
		protected final Timer _threadCheckTimer;
		protected TimerTask _timerTask;
		private final ThreadMXBean _threadMXBean;
		protected final Collection<Listener> _listeners;
		protected boolean _isStarted;
		private final boolean _dumpThreads;

		/**
		 * protected constructor.
		 *
		 * @param deadLockCheckPeriod the period of testing for deadlocks
		 * @param dumpThreads         writes a full thread dump to the logger if true
		 */
		protected DeadLockMonitor(final long deadLockCheckPeriod, final boolean dumpThreads)
		{
			this._deadLockCheckPeriod = deadLockCheckPeriod;
			this._dumpThreads = dumpThreads;
			_isStarted = false;
			// Daemon timer thread, so a running monitor never keeps the JVM alive; once cancelled
			// the timer cannot schedule again.
			_threadCheckTimer = new Timer(getClass().getSimpleName(), true);
			_threadMXBean = ManagementFactory.getThreadMXBean();
			_listeners = new ArrayList<Listener>();
		}

		public abstract void start();

		public abstract boolean isStarted();

		public void stop()
		{
			// Only the scheduled task is cancelled, so the timer stays usable and a later start
			// schedules the checks again.
			if (_timerTask != null)
			{
				_timerTask.cancel();
			}
			_isStarted = false;
			_listeners.clear();
		}

		protected void fireDeadlockDetected(final ThreadInfo[] threadInfos)
		{
			// Listeners run while the list lock is held, so a listener that adds or removes
			// listeners from another thread waits until firing ends.
			synchronized (_listeners)
			{
				for (final Listener listener : _listeners)
				{
					listener.deadlockDetected(threadInfos);
				}
			}
		}

		public boolean addListener(final Listener listener)
		{
			synchronized (_listeners)
			{
				return _listeners.add(listener);
			}
		}

		public boolean removeListener(final Listener listener)
		{
			synchronized (_listeners)
			{
				return _listeners.remove(listener);
			}
		}

		/**
		 * gets the dead lock check period
		 *
		 * @return the set date lock check period in [ms]
		 */
		public long getDeadLockCheckPeriod()
		{
			return _deadLockCheckPeriod;
		}


		/**
		 * not so important information - for logging mainly
		 */
		private static long[] _lastBlockedThreadIds =
				{
						0
				};

		/**
		 * tests for dead locks and fires dead lock event if found
		 */
		protected void findDeadLock()
		{
			findDeadLock(false);
		}

		/**
		 * not so important information - for logging mainly
		 */
		public static synchronized long[] getLastBlockedThreadIds()
		{
			return _lastBlockedThreadIds.clone();
		}

		/**
		 * not so important information - for logging mainly
		 */
		public static synchronized void setLastBlockedThreadIds(final long[] lastBlockedThreadIds)
		{
			// Stored as a copy so later sorting or changes by the caller cannot alter the
			// remembered set.
			_lastBlockedThreadIds = lastBlockedThreadIds.clone();
		}

		/**
		 * tests for dead locks and fires dead lock event if found
		 *
		 * @param dumpThreads dumps all threads if true
		 */
		protected void findDeadLock(final boolean dumpThreads)
		{
			// Returns null when no thread is deadlocked on object monitors; locks from
			// java.util.concurrent are not seen by this call.
			final long[] threadIds = _threadMXBean.findMonitorDeadlockedThreads();
			// Check whether some thread is blocked
			if (threadIds != null && threadIds.length != 0)
			{
				// Sorting the returned copy leaves the stored array untouched; the comparison
				// works because the stored ids were sorted before being saved.
				Arrays.sort(getLastBlockedThreadIds());
				Arrays.sort(threadIds);
				// Skips logging and listeners while the same set of deadlocked thread ids is
				// reported again, so one deadlock fires only once until the set changes.
				if (Arrays.equals(getLastBlockedThreadIds(), threadIds))
				{
					// seems, the same threads still are blocked
					return;
				}
				setLastBlockedThreadIds(threadIds);
				// Integer.MAX_VALUE as depth requests the full stack of every deadlocked thread.
				final ThreadInfo[] threadInfoArray = _threadMXBean.getThreadInfo(threadIds, Integer.MAX_VALUE);
				// log results
				if (dumpThreads)
				{
					Logging.logFatal(threadIds.length + " threads deadlocked", new Throwable(dumpAll(threadInfoArray)), LOGGER);
				}
				else
				{
					Logging.logFatal(threadIds.length + " threads deadlocked", LOGGER);
				}
				// fire deadlock even to listeners
				fireDeadlockDetected(threadInfoArray);
			}
		}

		private static String dumpThreadInfos(final ThreadInfo[] threadInfoArray)
		{
			final StringBuilder result = new StringBuilder();
			for (final ThreadInfo threadInfo : threadInfoArray)
			{
				result.append("\n----------------------------\n");
				result.append("ThreadName    = ").append(threadInfo.getThreadName()).append('\n');
				result.append("LockName      = ").append(threadInfo.getLockName()).append('\n');
				result.append("LockOwnerName = ").append(threadInfo.getLockOwnerName()).append('\n');
				final StackTraceElement[] stackTrace = threadInfo.getStackTrace();
				if (stackTrace == null || stackTrace.length == 0)
				{
					result.append("no stack trace").append('\n');
				}
				else
				{
					result.append("stack trace:").append('\n');
					for (final StackTraceElement stackTraceElement : stackTrace)
					{
						result.append(stackTraceElement.toString()).append('\n');
					}
				}
			}
			return result.toString();
		}

		private static Appendable dumpStackTraces(final boolean addNewLines) throws IOException
		{
			final StringBuilder out = new StringBuilder();
			ThreadDumper.INSTANCE.dumpStackTraces(out, addNewLines);
			return out;
		}

		/**
		 * dumps threads with stack traces and lock owner information
		 *
		 * @param threadInfoArray info array of threads to dump
		 * @return string writen to log for dumping threads by EDTDeadlockMonitor
		 */
		public static String dumpAll(final ThreadInfo[] threadInfoArray)
		{
			final StringBuilder result = new StringBuilder();
			result.append(threadInfoArray.length).append(" Threads deadlocked").append('\n');
			try
			{
				result.append(dumpThreadInfos(threadInfoArray)).append("\n=============================================\n");
				// abused for stack trace dump too
				result.append(dumpStackTraces(true).toString());
			}
			catch (final IOException e)
			{
				Logging.logError("Dumping stacktraces failed.", e, LOGGER);
			}
			return result.toString();
		}

		protected boolean dumpThreads()
		{
			return _dumpThreads;
		}

	}

	/**
	 * a period of 10 seconds checking EDT deadlock
	 */
	public static final long EDT_DEAD_LOCK_CHECK_PERIOD = 10000;

	/**
	 * a period of 5 minutes checking generic deadlock
	 */
	public static final long GENERIC_DEAD_LOCK_CHECK_PERIOD = 300000;

	/**
	 * Factory for creating dead lock instances
	 */
	public final static class FACTORY
	{

		/**
		 * Hidden Constructor
		 */
		private FACTORY()
		{
			// intentionally left blank
		}

		/**
		 * gets the single instance of {@link DeadLockDetector}
		 *
		 * @return the {@link DeadLockDetector} singleton
		 */
		public static DeadLockDetector getInstance()
		{
			return DeadLockDetectorWrapper.INSTANCE;
		}

		/**
		 * creates a {@link DeadLockDetectorWrapper.EDTDeadLockMonitor} with a deadLockCheckPeriod of {@value DeadLockDetector#EDT_DEAD_LOCK_CHECK_PERIOD}
		 *
		 * @return the {@link DeadLockDetectorWrapper.EDTDeadLockMonitor} instance
		 */
		public static DeadLockMonitor newEDTDeadLockMonitor()
		{
			return new DeadLockDetectorWrapper.EDTDeadLockMonitor(EDT_DEAD_LOCK_CHECK_PERIOD, false);
		}

		/**
		 * creates a {@link DeadLockDetectorWrapper.GenericDeadLockMonitor} with a deadLockCheckPeriod of {@value DeadLockDetector#GENERIC_DEAD_LOCK_CHECK_PERIOD}
		 *
		 * @return the {@link DeadLockDetectorWrapper.GenericDeadLockMonitor} instance
		 */
		public static DeadLockMonitor newGenericDeadLockMonitor()
		{
			return new DeadLockDetectorWrapper.GenericDeadLockMonitor(GENERIC_DEAD_LOCK_CHECK_PERIOD, false);
		}
	}

	/**
	 * listener for deadLockDetected events
	 */
	interface Listener
	{

		void deadlockDetected(ThreadInfo[] deadlockedThreads);
	}

	public DeadLockMonitor startEDTMonitor();

	public void startEDTMonitorWithListener();

	public void stopEDTMonitor();

	public DeadLockMonitor startGenericMonitor();

	public void startGenericMonitorWithListener();

	public void stopGenericMonitor();

	/**
	 * Implementation using a singleton and caching monitors.
	 */
	enum DeadLockDetectorWrapper implements DeadLockDetector
	{
		INSTANCE;

		private static final Class<?> LOGGER = DeadLockDetector.class;

		/**
		 * objects are not serializable
		 */
		private transient DeadLockDetector.DeadLockMonitor _genericDeadLockMonitor;
		/**
		 * objects are not serializable
		 */
		private transient DeadLockDetector.DeadLockMonitor _edtDeadLockMonitor;

		/**
		 * additionally starts a EDTDeadLockMonitor without listener if not done so far
		 */
		@Override
		public DeadLockMonitor startEDTMonitor()
		{
			if (_edtDeadLockMonitor == null)
			{
				_edtDeadLockMonitor = DeadLockDetector.FACTORY.newEDTDeadLockMonitor();
			}
			if (!_edtDeadLockMonitor.isStarted())
			{
				_edtDeadLockMonitor.start();
			}
			return _edtDeadLockMonitor;
		}

		public static class GenericDeadLockMonitor extends de.galbevo.firstspirit.common.DeadLockDetector.DeadLockMonitor
		{

			/**
			 * Constructor.
			 *
			 * @param deadLockCheckPeriod the period of testing for deadlocks
			 * @param dumpThreads         writes a full thread dump to the logger if true
			 */
			GenericDeadLockMonitor(final long deadLockCheckPeriod, final boolean dumpThreads)
			{
				super(deadLockCheckPeriod, dumpThreads);
			}

			/**
			 * class for watching for dead locks in threads tested by a Timer
			 */
			private class GenericMonitorTimerTask extends TimerTask
			{

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void run()
				{
					// ... and do it!
					findDeadLock(dumpThreads());
				}
			}

			@Override
			public void start()
			{
				Logging.logInfo(getClass().getSimpleName() + " - started, check_interval=" + getDeadLockCheckPeriod(), DeadLockDetectorWrapper.LOGGER);
				// First check runs immediately (delay 0), then every check period; at fixed rate,
				// late runs are caught up in a burst.
				_timerTask = new GenericMonitorTimerTask();
				_threadCheckTimer.scheduleAtFixedRate(_timerTask, 0, getDeadLockCheckPeriod());
				_isStarted = true;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean isStarted()
			{
				return _isStarted;
			}

		}

		public static class EDTDeadLockMonitor extends de.galbevo.firstspirit.common.DeadLockDetector.DeadLockMonitor
		{

			/**
			 * thread checking timeout [ms]
			 */
			private static final int EDT_RESPONSE_TIMEOUT_THRESHOLD = 10000;

			/**
			 * Executor to wait for polling task with a timeout.
			 */
			private static final ExecutorService _executorPool;

			static
			{
				// Single shared worker for all EDT monitors; if the event queue hangs the poll,
				// later polls queue behind it and each times out. It is never shut down, since
				// stopping one monitor must not disable polling for the others.
				_executorPool = Executors.newFixedThreadPool(1, new ThreadFactory()
				{

					@Override
					public Thread newThread(final Runnable runnable)
					{
						// Numbers only name threads; the pool size is 1 and a new thread is
						// created only when the previous one died.
						final String namePrefix = "pool-" + _poolNumber.getAndIncrement() + "-thread-";
						final Thread thread =
								new Thread(new ThreadGroup("EDTHangCheckMonitor"), runnable, namePrefix + "EDTHangCheckMonitor.Executor");
						if (!thread.isDaemon())
						{
							thread.setDaemon(true);
						}
						if (thread.getPriority() != Thread.NORM_PRIORITY)
						{
							thread.setPriority(Thread.NORM_PRIORITY);
						}
						return thread;
					}
				});

			}

			/**
			 * Only read when the pool creates a thread, which happens after class initialisation
			 * has set this field.
			 */
			private static final AtomicInteger _poolNumber = new AtomicInteger(1);

			EDTDeadLockMonitor(final long deadLockCheckPeriod, final boolean dumpThreads)
			{
				super(deadLockCheckPeriod, dumpThreads);
			}

			@Override
			public void start() throws HeadlessException
			{
				Logging.logInfo(getClass().getSimpleName() + " - started, check_interval=" + getDeadLockCheckPeriod(), DeadLockDetectorWrapper.LOGGER);
				_timerTask = new TimerTask()
				{

					/**
					 * {@inheritDoc}
					 *
					 * @see java.util.TimerTask#run()
					 */
					@Override
					public void run()
					{
						try
						{
							final FutureTask<AWTEvent> pollTask = new FutureTask<AWTEvent>(_callable);
							_executorPool.execute(pollTask);

							// wait for task completion ...
							pollTask.get(EDT_RESPONSE_TIMEOUT_THRESHOLD, TimeUnit.MILLISECONDS);
						}
						catch (final ExecutionException e)
						{
							// unknown exceptions are logged to debug channel
							Logging.logDebug("Thread execution interrupted for unknown reason.", e, DeadLockDetectorWrapper.LOGGER);
						}
						catch (final java.util.concurrent.TimeoutException ignore)
						{
							findDeadLock(dumpThreads());
						}
						catch (final InterruptedException e)
						{
							Logging.logDebug("Thread interrupted for unknown reason.", e, DeadLockDetectorWrapper.LOGGER);
							// Clears the interrupt flag instead of restoring it, so the timer
							// thread keeps running.
							SuspendableThread.interrupted();
						}
					}

				};
				_threadCheckTimer.scheduleAtFixedRate(_timerTask, 0, getDeadLockCheckPeriod() + 2000); // period is a bit longer than the check period
				_isStarted = true;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean isStarted()
			{
				return _isStarted;
			}

			private final EDTPollCallable _callable = new EDTPollCallable();

			/**
			 * Takes a peekEvent from event queue. Due to peekEvent implementation, it is checked, whether the event queue is
			 * blocked by a deadlocked thread.
			 */
			private static class EDTPollCallable implements Callable<AWTEvent>
			{

				/**
				 * {@inheritDoc}
				 *
				 * @see java.util.concurrent.Callable#call()
				 */
				@Override
				public AWTEvent call() throws Exception
				{
					// due to peekEvent implementation, it is checked, whether the event queue is blocked by a deadlocked thread
					return Toolkit.getDefaultToolkit().getSystemEventQueue().peekEvent(); // EventQueue#peekEvent()
				}

			}

		}

		/**
		 * additionally starts a EDTDeadLockMonitor with a
		 * {@link DeadLockDetectorWrapper.EDTDeadLockMonitorListener} if not done so far
		 */
		@Override
		public void startEDTMonitorWithListener()
		{
			if (_edtDeadLockMonitor == null)
			{
				_edtDeadLockMonitor = DeadLockDetector.FACTORY.newEDTDeadLockMonitor();
			}
			if (!_edtDeadLockMonitor.isStarted())
			{
				// The listener is added only on the first start; a monitor started earlier without
				// listener gets none here.
				_edtDeadLockMonitor.addListener(new EDTDeadLockMonitorListener());
				_edtDeadLockMonitor.start();
			}
		}

		@Override
		public void stopEDTMonitor()
		{
			if (_edtDeadLockMonitor != null && _edtDeadLockMonitor.isStarted())
			{
				_edtDeadLockMonitor.stop();
			}
		}

		/**
		 * additionally starts a GenericDeadLockMonitor without listener if not done so far
		 */
		@Override
		public DeadLockMonitor startGenericMonitor()
		{
			if (_genericDeadLockMonitor == null)
			{
				_genericDeadLockMonitor = DeadLockDetector.FACTORY.newGenericDeadLockMonitor();
			}
			if (!_genericDeadLockMonitor.isStarted())
			{
				_genericDeadLockMonitor.start();
			}
			return _genericDeadLockMonitor;
		}

		/**
		 * additionally starts a GenericDeadLockMonitor with a
		 * {@link DeadLockDetectorWrapper.GenericDeadLockMonitorListener} if not done so far
		 */
		@Override
		public void startGenericMonitorWithListener()
		{
			if (_genericDeadLockMonitor == null)
			{
				_genericDeadLockMonitor = DeadLockDetector.FACTORY.newGenericDeadLockMonitor();
			}
			if (!_genericDeadLockMonitor.isStarted())
			{
				_genericDeadLockMonitor.addListener(new GenericDeadLockMonitorListener());
				_genericDeadLockMonitor.start();
			}
		}

		@Override
		public void stopGenericMonitor()
		{
			if (_genericDeadLockMonitor != null && _genericDeadLockMonitor.isStarted())
			{
				_genericDeadLockMonitor.stop();
			}
		}

		private static class GenericDeadLockMonitorListener implements Listener
		{

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void deadlockDetected(final ThreadInfo[] deadlockedThreads)
			{
				Logging.logFatal(DeadLockMonitor.dumpAll(deadlockedThreads), LOGGER);
			}
		}

		private static class EDTDeadLockMonitorListener implements Listener
		{

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void deadlockDetected(final ThreadInfo[] deadlockedThreads)
			{
				Logging.logFatal(DeadLockMonitor.dumpAll(deadlockedThreads), LOGGER);

			}

		}

	}

}
