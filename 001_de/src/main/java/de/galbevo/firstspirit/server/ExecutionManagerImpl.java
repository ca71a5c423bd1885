/*
 * Runs the server's background work. Tasks go through named queues onto a few shared thread pools;
 * timed tasks are also supported, execution can be paused while a backup runs, and counters are
 * published over JMX. init must supply the host before startManager, because every pool size and
 * limit is read through it. startManager builds the scheduler, a one-thread submitter and the
 * DEFAULT and HIGH pools, then wraps them per queue in _executors. execute wraps each task in
 * ExtendedCallable and hands it to its queue's service. A timed task goes from the scheduler
 * thread to the submitter and from there to its queue. stopManager first shuts everything down,
 * then waits for each executor.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.util.BoundedExecutorService;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.common.util.ExecuteFirstThreadPoolExecutor;
import de.galbevo.common.util.IntervalMeasuring;
import de.galbevo.common.util.Measuring;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.PausableExecutorService;
import de.galbevo.common.util.PausableScheduledThreadPoolExecutor;
import de.galbevo.common.util.PausableThreadPoolExecutor;
import de.galbevo.common.util.SuspendableExecutorService;
import de.galbevo.common.util.SuspendableThread;
import de.galbevo.common.util.SuspendableThreadFactory;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.BackupManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.backup.ServerBackupListener;
import de.galbevo.firstspirit.server.statistic.InfoLogger;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * implementation of execution manager/service.
 */
public final class ExecutionManagerImpl implements CMSManager, ExecutionManager, ServerBackupListener {
	/**
	 * Used as the log category for every message this class writes.
	 */
	private static final Class<?> LOGGER = ExecutionManagerImpl.class;
	private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=ExecutionManager";

	/**
	 * Capacity of the submitter's queue when its property is blank.
	 */
	private static final int DEFAULT_SUBMITTER_QUEUE_SIZE = 256;

	/**
	 * Property names read from ServerManager. The ones read through getIntParameter(param,
	 * default) fall back to an automatic value when blank.
	 */
	static final String PARAM_THREAD_POOL_MIN_SIZE = "ThreadPool.minSize";
	static final String PARAM_THREAD_POOL_MAX_SIZE = "ThreadPool.maxSize";
	static final String PARAM_THREAD_TERMINATION_TIMEOUT = "ThreadPool.terminationTimeout";
	static final String PARAM_THREAD_QUEUE_LOW_MAX_RUNNING = "ThreadQueue.LOW.maxRunning";
	static final String PARAM_THREAD_QUEUE_LOW_REJECTION = "ThreadQueue.LOW.rejection";
	static final String PARAM_THREAD_QUEUE_LOW_CAPACITY = "ThreadQueue.LOW.queueCapacity";
	static final String PARAM_THREAD_QUEUE_DEFAULT_MAX_RUNNING = "ThreadQueue.DEFAULT.maxRunning";
	static final String PARAM_THREAD_QUEUE_DEFAULT_CAPACITY = "ThreadQueue.DEFAULT.queueCapacity";
	static final String PARAM_THREAD_QUEUE_DEFAULT_REJECTION = "ThreadQueue.DEFAULT.rejection";
	static final String PARAM_THREAD_QUEUE_BOUNDED_MAX_RUNNING = "ThreadQueue.BOUNDED.maxRunning";
	static final String PARAM_THREAD_QUEUE_BOUNDED_CAPACITY = "ThreadQueue.BOUNDED.queueCapacity";
	static final String PARAM_THREAD_QUEUE_BOUNDED_REJECTION = "ThreadQueue.BOUNDED.rejection";
	static final String PARAM_THREAD_QUEUE_SUBMITTER_CAPACITY = "ThreadQueue.SUBMITTER.queueCapacity";

	/**
	 * Holds one pausable service per queue, both system and created ones. It is filled in
	 * startManager, createQueue and getExecutionService, and cleared in stopManager.
	 */
	private final ConcurrentMap<Queue, PausableExecutorService> _executors;
	/**
	 * Source of ids for created queues. startManager resets it to 0, so ids start again after a
	 * restart.
	 */
	private final AtomicInteger _queueIds;
	/**
	 * Ring of recent task names. Each task start adds one name and polls one, so the size stays
	 * fixed; empty strings are placeholders that getLastStartedTasks hides.
	 */
	private final java.util.Queue<String> _lastStartedTasks;
	/**
	 * Time in milliseconds of the last thread dump written by ScheduledFutureWrapper.log. It
	 * allows at most one dump per 600 seconds.
	 */
	private final AtomicLong _lastThreadDump = new AtomicLong(0);
	/**
	 * Incremented by each backupPrepare, so a timeout thread only resumes execution if no later
	 * prepare has happened.
	 */
	private final AtomicInteger _backupGeneration = new AtomicInteger();
	/**
	 * Evaluated on every startManager call, so the processing-unit count is taken at start time.
	 */
	private final Generator<Integer> _getNumberOfProcessingUnits;

	/**
	 * Shared pool behind the LOW and DEFAULT queue services.
	 */
	private PausableThreadPoolExecutor _defaultExecutor;
	/**
	 * Pool behind the HIGH, BOUNDED and SERIAL queue services.
	 */
	private PausableThreadPoolExecutor _highExecutor;
	/**
	 * One thread that moves due timed tasks into their queues, so the submit to a queue's executor
	 * happens here and not on the scheduler thread.
	 */
	private ExecutorService _submitter;
	/**
	 * Non-null exactly between startManager and the end of stopManager; isStarted relies on this.
	 */
	private volatile PausableScheduledThreadPoolExecutor _scheduler;

	/**
	 * Incremented when each ExtendedCallable finishes and refreshed every 10 seconds by a periodic
	 * task; reported as the execution rate.
	 */
	private Measuring _tasksExecuted;
	private ScheduledFuture<?> _tasksCounterRefresh;

	private ManagerHost _host;

	/**
	 * A value of zero or less falls back to 60. terminate waits this long for each executor in
	 * turn, so a full stop can take several times this value.
	 */
	private long _terminationTimeout; // seconds
	/**
	 * Base for the default pool sizes and the queue limits.
	 */
	private int _numProcessingUnits;


	/**
	 * Constructor.
	 * <p>
	 * The number of available execution processing units is determined by the resources of the host by
	 * calling 'Runtime.getRuntime().availableProcessors()'.
	 * </p>
	 */
	public ExecutionManagerImpl() {
		this(new Generator<Integer>() {
			@Override
			public Integer invoke() {
				return Runtime.getRuntime().availableProcessors();
			}
		});
	}

	/**
	 * Constructor.
	 *
	 * @param numProcessingUnits the number of available processing units
	 */
	public ExecutionManagerImpl(final int numProcessingUnits) {
		this(new Generator<Integer>() {
			@Override
			public Integer invoke() {
				// Clamps the count to at least 1, so 0 or -3 gives 1 and sizes such as units * 8
				// never become zero.
				return Math.max(1, numProcessingUnits);
			}
		});
	}

	/**
	 * Constructor.
	 *
	 * @param getNumberOfProcessingUnits the number of available execution processing units
	 */
	ExecutionManagerImpl(final Generator<Integer> getNumberOfProcessingUnits) {
		_getNumberOfProcessingUnits = getNumberOfProcessingUnits;
		_executors = new ConcurrentHashMap<Queue, PausableExecutorService>();
		_queueIds = new AtomicInteger();
		_lastStartedTasks = new ConcurrentLinkedQueue<String>();
		// Ten empty placeholders, so that the add-then-poll in ExtendedCallable.call keeps exactly
		// ten entries from the start.
		for (int i = 0; i < 10; i++) {
			_lastStartedTasks.add("");
		}
	}

	@Override public String getName() {
		return "ExecutionManager";
	}

	@Override public void init(final ManagerHost host) {
		_host = host;
	}

	@Override public void startManager() {
		// The order of steps matters: the pools must exist before createExecutorService wraps
		// them, and _scheduler must exist before scheduleAtFixedRate uses it.
		_queueIds.set(0);

		_scheduler = new PausableScheduledThreadPoolExecutor(1, ConfigurableThreadFactory.create("ExecutionManager.schedule", true));
		// Delayed tasks still waiting at shutdown are dropped instead of run.
		_scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

		// One thread with a bounded queue. When the queue is full, the handler logs the task's
		// debug string and throws; ScheduledFutureWrapper.call catches that and retries.
		_submitter = new ThreadPoolExecutor(
			1,
			1,
			0L,
			TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(getIntParameter(PARAM_THREAD_QUEUE_SUBMITTER_CAPACITY, DEFAULT_SUBMITTER_QUEUE_SIZE)),
			SuspendableThread.createThreadFactory("PoolThread[PERIODIC]"),
			new RejectedExecutionHandler() {
				@Override public void rejectedExecution(final Runnable runnable, final ThreadPoolExecutor executor) {
					final String debugString = RunnablePrinter.debugString(runnable);
					Logging.logFatal("submitter queue capacity exceeded: " + debugString, ExecutionManagerImpl.class);
					throw new RejectedExecutionException(debugString);
				}
			});

		// Read without a blank fallback; a value of zero or less is replaced below.
		_terminationTimeout = getIntParameter(PARAM_THREAD_TERMINATION_TIMEOUT);
		if (_terminationTimeout <= 0) {
			Logging.logInfo("illegal value for " + PARAM_THREAD_TERMINATION_TIMEOUT + '=' + _terminationTimeout + ", fallback to 60 seconds", LOGGER);
			_terminationTimeout = 60;
		}

		_numProcessingUnits = _getNumberOfProcessingUnits.invoke();

		// With 4 units and both properties blank, the DEFAULT pool gets 4 to 32 threads.
		final int minPoolSize = getIntParameter(PARAM_THREAD_POOL_MIN_SIZE, _numProcessingUnits);
		final int maxPoolSize = getIntParameter(PARAM_THREAD_POOL_MAX_SIZE, _numProcessingUnits * 8);
		_defaultExecutor = new ExecuteFirstThreadPoolExecutor(
			minPoolSize,
			maxPoolSize,
			65L, TimeUnit.SECONDS,
			Integer.MAX_VALUE, // shouldn't exceed 2^15
			SuspendableThread.createThreadFactory("PoolThread[DEFAULT]"));

		// Has no core threads, an unbounded maximum and a SynchronousQueue, which holds no tasks,
		// so each task is handed straight to a thread.
		_highExecutor = new PausableThreadPoolExecutor(
			0,
			Integer.MAX_VALUE,
			65L, TimeUnit.SECONDS,
			new SynchronousQueue<Runnable>(),
			SuspendableThread.createThreadFactory("PoolThread[HIGH]"),
			false);

		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("default thread-pool: " + minPoolSize + ".." + maxPoolSize + " threads.", LOGGER);
		}

		// Only LOW, DEFAULT and HIGH are created here. SERIAL, BOUNDED and created queues get
		// their service in getExecutionService on first use.
		_executors.put(Queue.LOW, createExecutorService(Queue.LOW));
		_executors.put(Queue.DEFAULT, createExecutorService(Queue.DEFAULT));
		_executors.put(Queue.HIGH, createExecutorService(Queue.HIGH));

		_tasksExecuted = new IntervalMeasuring(10000, 60000);
		// First refresh comes after 5 seconds, then one every 10 seconds.
		_tasksCounterRefresh = scheduleAtFixedRate(new Runnable() {
			@Override public void run() {
				_tasksExecuted.run();
			}
		}, "executed tasks counter", 5000L, 10000L);

		// Registration errors are only logged, so the manager starts even without JMX.
		try {
			ManagementFactory.getPlatformMBeanServer().registerMBean(
				new DocumentedMBean(new Manager(), ManagerMBean.class),
				new ObjectName(JMX_NAME));
		} catch (InstanceAlreadyExistsException e) {
			Logging.logError("mbean already registerd: " + e.getMessage(), LOGGER);
		} catch (Exception e) {
			Logging.logError("couldn't register mbean!", e, LOGGER);
		}

		// Registering here makes the backup manager call backupPrepare and backupDone on this
		// manager.
		_host.getManager(BackupManager.class).addServerBackupListener(this);
	}

	@Override public void stopManager() {
		Logging.logInfo("stopping " + getName(), LOGGER);
		// Deregistering first means no backup callback can pause or unpause an executor while it
		// is shutting down.
		_host.getManager(BackupManager.class).removeServerBackupListener(this);
		// For the periodic wrapper, cancel sets its cancelled flag, so no further round is
		// scheduled.
		_tasksCounterRefresh.cancel(true);

		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName(JMX_NAME);
			mbs.unregisterMBean(name);
		} catch (Exception e) {
			Logging.logError("couldn't unregister mbean!", e, LOGGER);
		}

		// First phase: every executor stops taking new work before any waiting starts. The queue
		// services go first, then the pools they wrap.
		for (ExecutorService executor : _executors.values()) {
			shutdown(executor);
		}

		shutdown(_highExecutor);
		shutdown(_defaultExecutor);
		shutdown(_scheduler);
		shutdown(_submitter);

		// Second phase: each executor gets up to _terminationTimeout seconds, one after another.
		for (final Map.Entry<Queue, PausableExecutorService> entry : _executors.entrySet()) {
			final Queue queue = entry.getKey();
			final ExecutorService executor = entry.getValue();
			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("shutting down " + queue + "...", LOGGER);
			}
			terminate(executor);
		}
		_executors.clear();

		terminate(_highExecutor);
		terminate(_defaultExecutor);
		terminate(_scheduler);
		terminate(_submitter);

		// Clearing _scheduler makes isStarted return false.
		_highExecutor = null;
		_defaultExecutor = null;
		_scheduler = null;
		_submitter = null;
		Logging.logInfo("stopped " + getName(), LOGGER);
	}

	/**
	 * Accepts null. After the timed wait, an executor that has still not terminated is forced down
	 * with shutdownNow and an error is logged.
	 */
	private void terminate(final ExecutorService executor) {
		SuspendableThreadFactory.forceInterrupt();

		if (executor != null) {
			try {
				executor.awaitTermination(_terminationTimeout, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Logging.logError("executor shutdown interrupted - " + e, LOGGER);
			}

			if (!executor.isTerminated()) {
				executor.shutdownNow();
				Logging.logError("some tasks have not terminated", LOGGER);
			}
		}
	}

	@Override public boolean isStarted() {
		// _scheduler is set first in startManager and cleared last in stopManager.
		return _scheduler != null;
	}

	@Override public Class<?> getManagerInterface() {
		return ExecutionManager.class;
	}

	@Override public Class<? extends ManagerCallHandler> getClientHandler() {
		return null;
	}

	@Override public ManagerCallHandler getServerHandler() {
		return null;
	}

	/**
	 * Pauses execution during a backup. With a positive timeout, a helper thread resumes after
	 * that many milliseconds even if backupDone is never called, so backupDone may run twice. A
	 * later backupPrepare voids the earlier timeout.
	 */
	@Override public void backupPrepare(final long backupTimeout) {
		Logging.logInfo("backup prepare - pausing execution", LOGGER);
		// The generation is captured before pausing, so the timeout thread can tell whether
		// another prepare came after it.
		final int generation = _backupGeneration.incrementAndGet();
		// Pauses the DEFAULT pool, the scheduler and every queue service. _highExecutor itself is
		// not paused; only the queue services over it are.
		_defaultExecutor.pause();
		_scheduler.pause();
		for (Map.Entry<Queue, PausableExecutorService> entry : _executors.entrySet()) {
			entry.getValue().pause();
		}

		if (backupTimeout > 0) {
			// Even when interrupted, the thread goes on to the generation check. Example: prepare
			// with timeout 5000 gives generation 1; a second prepare gives 2, so the first
			// thread's check fails and it does not resume.
			final Thread t = new Thread() {
				@Override public void run() {
					try {
						sleep(backupTimeout);
					} catch (InterruptedException e) {
						Logging.logWarning("Timeout thread interrupted - " + e, e, LOGGER);
					}
					if (_backupGeneration.get() == generation) {
						backupDone();
					}
				}
			};
			t.start();
		}
	}

	@Override public void backupDone() {
		// Unpauses the same executors that backupPrepare paused. It does not change the
		// generation, so a timeout thread from the same prepare may still call this again.
		Logging.logInfo("backup done - resume execution", LOGGER);
		_defaultExecutor.unpause();
		_scheduler.unpause();
		for (PausableExecutorService executor : _executors.values()) {
			executor.unpause();
		}
	}

	public int getPriority() {
		return 1000;
	}

	@Override public ExecutionManager.Queue createQueue(final String name, final ExecutionManager.Queue prototype) {
		// Only system queues can serve as prototypes; a created queue is refused.
		if (!isSystemQueue(prototype)) {
			throw new IllegalArgumentException("prototype queue " + prototype + " must be a system queue!");
		}
		final PausableExecutorService executor = createExecutorService(prototype);
		// The id comes from the counter and is the queue's whole identity. The name gets the
		// prototype's name appended, so 'import' on a prototype named 'DEFAULT' becomes
		// 'import,DEFAULT'.
		final Queue result = new QueueImpl(_queueIds.incrementAndGet(), prototype, name + ',' + prototype.getName());
		if (_executors.putIfAbsent(result, executor) != null) {
			throw new IllegalArgumentException("queue '" + name + "' already exists!");
		}
		return result;
	}


	/**
	 * Picks the base pool, the running limit, the queue capacity and the rejection strategy from
	 * the prototype. It then wraps the pool in BoundedExecutorService and
	 * SuspendableExecutorService. HIGH gets only the suspendable wrapper and so has no limit.
	 * Example with 4 units and blank properties: LOW gets 2 running and 128 queued, DEFAULT 24 and
	 * 80, BOUNDED 24 and 64.
	 */
	private PausableExecutorService createExecutorService(final Queue prototype) {
		final int maxRunning;
		final int queueCapacity;
		final BoundedExecutorService.RejectionStrategy strategy;
		final PausableThreadPoolExecutor executor;
		// SERIAL runs one task at a time on the HIGH pool, with a BLOCK strategy.
		if (prototype == Queue.SERIAL) {
			maxRunning = 1;
			queueCapacity = -1;
			strategy = BoundedExecutorService.RejectionStrategy.BLOCK;
			executor = _highExecutor;
		} else if (prototype == Queue.LOW) {
			maxRunning = getIntParameter(PARAM_THREAD_QUEUE_LOW_MAX_RUNNING, 2);
			queueCapacity = getIntParameter(PARAM_THREAD_QUEUE_LOW_CAPACITY, 128);
			// Uppercased and passed to valueOf, so the property must name an enum constant in any
			// case. There is no blank fallback: a blank value makes valueOf throw
			// IllegalArgumentException.
			strategy = BoundedExecutorService.RejectionStrategy.valueOf(getParameter(PARAM_THREAD_QUEUE_LOW_REJECTION).toUpperCase(Locale.ENGLISH));
			executor = _defaultExecutor;
		} else if (prototype == Queue.DEFAULT) {
			maxRunning = getIntParameter(PARAM_THREAD_QUEUE_DEFAULT_MAX_RUNNING, _numProcessingUnits * 6);
			queueCapacity = getIntParameter(PARAM_THREAD_QUEUE_DEFAULT_CAPACITY, _numProcessingUnits * 20);
			strategy = BoundedExecutorService.RejectionStrategy.valueOf(getParameter(PARAM_THREAD_QUEUE_DEFAULT_REJECTION).toUpperCase(Locale.ENGLISH));
			executor = _defaultExecutor;
		} else if (prototype == Queue.BOUNDED) {
			maxRunning = getIntParameter(PARAM_THREAD_QUEUE_BOUNDED_MAX_RUNNING, _numProcessingUnits * 6);
			queueCapacity = getIntParameter(PARAM_THREAD_QUEUE_BOUNDED_CAPACITY, _numProcessingUnits * 16);
			strategy = BoundedExecutorService.RejectionStrategy.valueOf(getParameter(PARAM_THREAD_QUEUE_BOUNDED_REJECTION).toUpperCase(Locale.ENGLISH));
			executor = _highExecutor;
		} else if (prototype == Queue.HIGH) {
			return new SuspendableExecutorService(_highExecutor);
		} else {
			throw new IllegalArgumentException("unknown prototype: " + prototype);
		}
		final BoundedExecutorService<PausableThreadPoolExecutor> bes = new BoundedExecutorService<PausableThreadPoolExecutor>(executor, maxRunning, queueCapacity, strategy);
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("created execution queue, prototype=" + prototype + ", maxRunning=" + maxRunning +
							 ", capacity=" + queueCapacity + ", strategy=" + strategy, LOGGER);
		}
		return new SuspendableExecutorService(bes);
	}

	@Override public boolean destroyQueue(final ExecutionManager.Queue queue, final ExecutionManager.Shutdown mode) {
		// System queues cannot be removed. The method returns false for a queue that has no
		// service, for example one already destroyed.
		if (isSystemQueue(queue)) {
			throw new IllegalArgumentException("system queue '" + queue.getName() + "' can't be deleted!");
		}
		final ExecutorService executor = _executors.remove(queue);
		if (executor != null) {
			switch (mode) {
				case SHUTDOWN:
					executor.shutdown();
					break;
				case SHUTDOWN_NOW:
					executor.shutdownNow();
					break;
			}
			return true;
		}
		return false;
	}


	private boolean isSystemQueue(final ExecutionManager.Queue queue) {
		// Every queue that createQueue did not make counts as a system queue.
		return !(queue instanceof QueueImpl);
	}


	@Override public Future<?> execute(final Runnable runnable, final String name) {
		// Runs on the DEFAULT queue.
		return execute(runnable, name, Queue.DEFAULT);
	}

	@Override public Future<?> execute(final Runnable runnable, final String name, final ExecutionManager.Queue queue) {
		// Looks up the queue's service, or creates it on first use. The task is wrapped for thread
		// naming and counting.
		return getExecutionService(queue).submit(new ExtendedCallable(runnable, name, queue));
	}

	@Override public <T> Future<T> execute(final Callable<T> callable, final String name) {
		return execute(callable, name, Queue.DEFAULT);
	}

	@Override public <T> Future<T> execute(final Callable<T> callable, final String name, final ExecutionManager.Queue queue) {
		return getExecutionService(queue).submit(new ExtendedCallable(callable, name, queue));
	}


	@Override public ScheduledFuture<?> schedule(final Runnable runnable, final String name, final Date when) {
		// RunnableWrapper catches everything the runnable throws and returns null.
		return schedule(new RunnableWrapper(runnable), name, when);
	}

	@SuppressWarnings({ "unchecked" })
	public <T> ScheduledFuture<T> schedule(final Callable<T> callable, final String name, final Date when) {
		// The delay is measured from now. A date in the past clamps to 0 in the wrapper, so the
		// task is due at once. Timed tasks always use the DEFAULT queue.
		final ScheduledFutureWrapper<T> result = new ScheduledFutureWrapper<T>(
			callable,
			name,
			when.getTime() - System.currentTimeMillis(),
			Queue.DEFAULT);
		result.schedule();
		return result;
	}

	@Override public ScheduledFuture<?> scheduleAtFixedRate(final Runnable runnable, final String name, final long period) {
		// A random first delay in [0, period) spreads out periodic tasks. nextLong(bound) throws
		// IllegalArgumentException unless period is positive.
		return scheduleAtFixedRate(runnable, name, ThreadLocalRandom.current().nextLong(period), period);
	}

	@Override public ScheduledFuture<?> scheduleAtFixedRate(final Runnable runnable, final String name, final long delay, final long period) {
		final PeriodicScheduledFutureWrapper<Object> result = new PeriodicScheduledFutureWrapper(
			new RunnableWrapper(runnable),
			delay,
			period,
			name,
			Queue.DEFAULT);
		result.schedule();
		return result;
	}

	/**
	 * Runs in two stages. At the due time the scheduler calls call(), which queues this object on
	 * _submitter. The submitter thread's run() then submits _callable to the queue's executor and
	 * records the result in _task. The Future methods look at _schedule first and then at _task.
	 */
	private class ScheduledFutureWrapper<T> implements ScheduledFuture<T>, Callable<T>, Runnable {

		ExecutionManager.Queue _queue;
		ExtendedCallable<T> _callable;
		/**
		 * Written by the submitter thread and read by callers of the Future methods, hence
		 * volatile.
		 */
		volatile Future<T> _task;
		volatile ScheduledFuture<T> _schedule;
		private final long _delay;
		/**
		 * Set and notified under its own monitor once _task is assigned; the get methods wait on
		 * it.
		 */
		private final AtomicBoolean _started;

		@SuppressWarnings("unchecked")
		private ScheduledFutureWrapper(final Callable<T> callable, final String name, final long delay, final ExecutionManager.Queue queue) {
			_delay = Math.max(0, delay);
			_callable = new ExtendedCallable<T>(callable, name, queue);
			_queue = queue;
			_started = new AtomicBoolean(false);
		}

		/**
		 * Both schedule methods call this before returning the wrapper. The Future methods
		 * dereference _schedule, so it must run first.
		 */
		public void schedule() {
			_schedule = _scheduler.schedule((Callable<T>)this, _delay, TimeUnit.MILLISECONDS);
		}

		/**
		 * On rejection, the loop sleeps and retries only if the submitter handed off some task in
		 * the meantime, meaning it is making progress. Otherwise it logs and rethrows. The sleep
		 * is 16 to 47 ms: a thread id of 37 gives 37 & 31 = 5, so 21 ms.
		 */
		@Override public T call() throws InterruptedException {
			while (true) {
				final int submitCounter = _submitCounter.get();

				try {
					_submitter.submit((Runnable)this);
					return null;
				} catch (RejectedExecutionException e) {
					Thread.sleep((Thread.currentThread().getId() & 0x1F) + 16);
					final int newCounter = _submitCounter.get();
					if (submitCounter == newCounter) {
						log(e);
						throw e;
					}
				}
			}
		}

		/**
		 * Lists the submitter's pending entries and every queue's state in one fatal message. The
		 * compareAndSet lets only one caller write the thread dump in each 600-second window.
		 */
		private void log(final RejectedExecutionException e) {
			final StringBuilder message = new StringBuilder();
			message.append("cannot submit scheduled task '").append(_callable._name).append("' to queue ").append(_queue).append(", current entries are:");
			for (Runnable runnable : ((ThreadPoolExecutor)_submitter).getQueue()) {
				message.append('\n').append(RunnablePrinter.debugString(runnable));
			}
			for (Map.Entry<Queue, PausableExecutorService> entry : _executors.entrySet()) {
				message.append('\n').append(entry.getKey().getName()).append(" -> ").append(entry.getValue().dumpState());
			}
			Logging.logFatal(message.toString(), e, ExecutionManagerImpl.class);

			final long currentTime = System.currentTimeMillis();
			final long lastLogging = _lastThreadDump.get();
			if (lastLogging + TimeUnit.SECONDS.toMillis(600) < currentTime &&
				_lastThreadDump.compareAndSet(lastLogging, currentTime)) {
				InfoLogger.dumpStackTracesToErrorOut();
			}
		}

		/**
		 * Runs on the submitter thread. The null check keeps the task from being submitted twice,
		 * and the counter increment is the progress that call() watches for.
		 */
		@Override public void run() {
			if (_task == null) {
				_submitCounter.incrementAndGet();
				if (Logging.isTraceEnabled(LOGGER)) {
					Logging.logTrace("submitting scheduled task '" + _callable._name + "' for execution", LOGGER);
				}
				_task = getExecutionService(_queue).submit(_callable);
				synchronized (_started) {
					_started.set(true);
					_started.notifyAll();
				}
			}
		}

		/**
		 * Drops references after cancellation; used by the periodic cancel.
		 */
		void reset() {
			_queue = null;
			_task = null;
			_callable = null;
		}

		@Override public long getDelay(final TimeUnit unit) {
			return _schedule.getDelay(unit);
		}

		@Override public int compareTo(final Delayed o) {
			return _schedule.compareTo(o);
		}

		/**
		 * If the scheduler stage can still be cancelled, that is enough. Otherwise the submitted
		 * task is cancelled. Between the handoff to the submitter and run(), _task is null and
		 * false is returned.
		 */
		@Override public boolean cancel(final boolean mayInterruptIfRunning) {
			if (_schedule.cancel(mayInterruptIfRunning)) {
				return true;
			} else {
				return _task != null && _task.cancel(mayInterruptIfRunning);
			}
		}

		@Override public boolean isCancelled() {
			if (_schedule.isCancelled()) {
				return true;
			} else {
				return _task != null && _task.isCancelled();
			}
		}

		@Override public boolean isDone() {
			if (isCancelled()) {
				return true;
			} else {
				return _task != null && _task.isDone();
			}
		}

		/**
		 * Waits for the scheduler stage, then for the handoff, then for the task result. When
		 * debug logging was on at creation, the caller's stack is appended to the exception.
		 */
		@Override public T get() throws InterruptedException, ExecutionException {
			try {
				_schedule.get();
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				synchronized (_started) {
					while (!_started.get()) {
						_started.wait();
					}
				}
				return _task.get();
			} catch (InterruptedException | ExecutionException e) {
				if (_callable._trace != null) {
					e.setStackTrace(joinStackTraces(e.getStackTrace(), _callable._trace));
				}
				throw e;
			}
		}

		@Override public T get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return get(TimeUnit.MILLISECONDS.convert(timeout, unit));
		}

		/**
		 * One time budget covers all stages. Example: 1000 ms in total, 300 ms in the scheduler
		 * stage and 200 ms waiting for the start leave 500 ms for _task.get.
		 */
		T get(final long timeoutInMillis) throws InterruptedException, ExecutionException, TimeoutException {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}

			final long start = System.currentTimeMillis();
			_schedule.get(timeoutInMillis, TimeUnit.MILLISECONDS);
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}

			if (isCancelled()) {
				throw new CancellationException();
			}

			long remaining = timeoutInMillis - (System.currentTimeMillis() - start);
			synchronized (_started) {
				while (!_started.get()) {
					if (remaining <= 0) {
						throw new TimeoutException();
					}
					_started.wait(remaining);
					remaining = timeoutInMillis - (System.currentTimeMillis() - start);
				}
			}
			return _task.get(remaining, TimeUnit.MILLISECONDS);
		}

		@Override public String toString() {
			return "ScheduledFutureWrapper{" + _callable._name + '}';
		}
	}

	/**
	 * Counts handoffs done by the submitter thread across all wrappers; call() reads it to judge
	 * progress.
	 */
	private final AtomicInteger _submitCounter = new AtomicInteger();

	/**
	 * Each round, the scheduler calls call(), the submitter calls run(), and run() schedules the
	 * next round _period ms after that handoff and submits the task. Its get methods end only by
	 * cancellation or timeout, never with a value.
	 */
	private class PeriodicScheduledFutureWrapper<T> extends ScheduledFutureWrapper<T> {

		private final long _period;
		private final AtomicBoolean _cancelled;

		@SuppressWarnings("unchecked")
		private PeriodicScheduledFutureWrapper(final Callable<T> callable, final long delay, final long period, final String name, final Queue queue) {
			super(callable, name, delay, queue);
			_period = period;
			_cancelled = new AtomicBoolean(false);
		}

		@Override public T call() throws InterruptedException {
			// After cancellation, a round already due does nothing.
			if (!_cancelled.get()) {
				super.call();
			}
			return null;
		}

		@Override public void run() {
			if (_cancelled.get()) {
				return;
			}
			// Rescheduling comes before the submit, so a task that throws or is slow does not stop
			// later rounds.
			_schedule = _scheduler.schedule((Callable<T>)this, _period, TimeUnit.MILLISECONDS);
			// _task is replaced every round. _started is not set, because both get methods are
			// overridden here.
			_task = getExecutionService(_queue).submit(_callable);

		}

		@Override public boolean cancel(final boolean mayInterruptIfRunning) {
			// Only the first caller gets past this check. The pending schedule is then cancelled
			// or found already done, the current task is cancelled, and references are cleared.
			// Waiters are woken under the _cancelled monitor.
			if (!_cancelled.compareAndSet(false, true)) {
				return false;
			}

			final ScheduledFuture<T> schedule = _schedule;
			if (schedule != null && (schedule.isDone() || schedule.cancel(true))) {
				if (_task != null) {
					_task.cancel(true);
				}
				reset();

				synchronized (_cancelled) {
					_cancelled.set(true);
					_cancelled.notifyAll();
				}
				return true;
			}
			return false;
		}

		@Override public boolean isCancelled() {
			return _cancelled.get();
		}

		@Override public boolean isDone() {
			return _cancelled.get();
		}

		/**
		 * Blocks until the task is cancelled, then always throws CancellationException.
		 */
		@Override public T get() throws InterruptedException, ExecutionException {
			synchronized (_cancelled) {
				while (!_cancelled.get()) {
					_cancelled.wait();
				}
			}
			throw new CancellationException();
		}

		@Override
		public T get(long timeout) throws InterruptedException, ExecutionException, TimeoutException {
			synchronized (_cancelled) {
				long until = System.currentTimeMillis() + timeout;
				do {
					if (_cancelled.get()) {
						throw new CancellationException();
					}
					_cancelled.wait(timeout);
					timeout = until - System.currentTimeMillis();
				} while (timeout > 0);
				throw new TimeoutException();
			}
		}
	}

	/**
	 * Turns a Runnable into a Callable that returns null. Every Throwable is caught and logged,
	 * and an OutOfMemoryError also dumps the system state. As a result, the future of a Runnable
	 * task completes normally even when run throws.
	 */
	private static final class RunnableWrapper<T> implements Callable<T> {
		final Runnable _runnable;

		private RunnableWrapper(final Runnable runnable) {
			_runnable = runnable;
		}

		@Override public T call() {
			try {
				_runnable.run();
			} catch (OutOfMemoryError oom) {
				Logging.logFatal("uncaught out of memory in " + _runnable.getClass() + " - " + oom, oom, LOGGER);
				InfoLogger.dumpSystemState();
			} catch (Throwable t) {
				Logging.logError("unhandled exception in " + _runnable.getClass()  + " - " + t, t, LOGGER);
			}
			return null;
		}

		@Override public String toString() {
			return _runnable.toString();
		}
	}


	/**
	 * Wraps every submitted task. The stack of the creating thread is captured only if debug
	 * logging is on at creation time.
	 */
	private final class ExtendedCallable<T> implements Callable<T> {

		private final Callable<T> _callable;
		private final String _name;
		final StackTraceElement[] _trace;

		@SuppressWarnings("unchecked")
		private ExtendedCallable(final Runnable runnable, final String name, final ExecutionManager.Queue queue) {
			this(new RunnableWrapper(runnable), name, Logging.isDebugEnabled(LOGGER), queue);
		}

		@SuppressWarnings("unchecked")
		private ExtendedCallable(final Callable<T> callable, final String name, final ExecutionManager.Queue queue) {
			this(callable, name, Logging.isDebugEnabled(LOGGER), queue);
		}

		private ExtendedCallable(final Callable<T> callable, final String name, final boolean extendedLogging, final ExecutionManager.Queue queue) {
			_callable = callable;
			// A queue whose toString is "Queue[3:x,DEFAULT]" and the name "job" give
			// "Queue[3:x,DEFAULT]:job".
			_name = queue.toString() + ':' + name;
			if (extendedLogging) {
				_trace = Thread.currentThread().getStackTrace();
			} else {
				_trace = null;
			}
		}

		@Override
		@findbugs.SuppressWarnings("RV_RETURN_VALUE_IGNORED")
		public T call() throws Exception {
			// The pool thread carries the task's name while the task runs. The finally block
			// restores the name and priority and counts the run even when the task fails.
			final Thread thread = Thread.currentThread();
			final String oldName = thread.getName();
			thread.setName(_name);
			// Adding before polling keeps the ring's length fixed and drops the oldest name.
			_lastStartedTasks.add(_name);
			_lastStartedTasks.poll();
			try {
				return _callable.call();
			} catch (Exception e) {
				if (_trace != null) {
					e.setStackTrace(joinStackTraces(e.getStackTrace(), _trace));
				}
				throw e;
			} finally {
				thread.setName(oldName);
				// Pool threads are reused, so a priority changed by the task is set back to
				// normal.
				thread.setPriority(Thread.NORM_PRIORITY);
				_tasksExecuted.inc();
			}
		}

		@Override public String toString() {
			return _callable.toString();
		}
	}

	private static StackTraceElement[] joinStackTraces(final StackTraceElement[] t1, final StackTraceElement[] t2) {
		// Appends the captured creation trace, minus its first four frames, to the exception's
		// trace. For example, 10 and 8 frames give 14.
		final StackTraceElement[] newTrace = new StackTraceElement[t1.length + t2.length - 4];
		System.arraycopy(t1, 0, newTrace, 0, t1.length);
		System.arraycopy(t2, 4, newTrace, t1.length, t2.length - 4);
		return newTrace;
	}


	/**
	 * Accepts null, because the executor fields are null before start and after stop.
	 */
	private static void shutdown(final ExecutorService executor) {
		if (executor != null) {
			executor.shutdown();
		}
	}


	private String getParameter(final String param) {
		return _host.getManager(ServerManager.class).getProperty(param);
	}

	private int getIntParameter(final String param) {
		return _host.getManager(ServerManager.class).getIntProperty(param);
	}

	/**
	 * A blank value (after trimming) returns the automatic value; anything else is parsed by
	 * getIntProperty.
	 */
	private int getIntParameter(final String param, final int autoConfigValue) {
		final ServerManager serverManager = _host.getManager(ServerManager.class);
		final String s = serverManager.getProperty(param).trim();
		if (s.isEmpty()) {
			return autoConfigValue;
		}
		return serverManager.getIntProperty(param);
	}

	/**
	 * Creates services on demand, including for a created queue used again after destroyQueue. If
	 * two threads race, the loser shuts down its fresh service and uses the winner's.
	 */
	private ExecutorService getExecutionService(final ExecutionManager.Queue queue) {
		ExecutorService result = _executors.get(queue);
		if (result == null) {
			final PausableExecutorService newService = createExecutorService(queue.getPrototype());
			result = _executors.putIfAbsent(queue, newService);
			if (result == null) {
				return newService;
			} else {
				newService.shutdown();
			}
		}
		return result;
	}


	/**
	 * Identity is the id alone. Name and prototype are transient, so a deserialized copy stays
	 * equal to the original but loses both.
	 */
	private static class QueueImpl implements Queue {
		private static final long serialVersionUID = 1L;

		private final int _id;
		private final transient ExecutionManager.Queue _prototype;
		private final transient String _name;

		private QueueImpl(int id, final Queue prototype, final String name) {
			_id = id;
			_prototype = prototype;
			_name = name;
		}

		public int getId() {
			return _id;
		}

		@Override public String getName() {
			return _name;
		}

		@Override public Queue getPrototype() {
			return _prototype;
		}

		@Override public int hashCode() {
			return _id;
		}

		@Override public boolean equals(final Object obj) {
			return obj instanceof QueueImpl && _id == (((QueueImpl)obj)._id);

		}

		@Override public String toString() {
			return "Queue[" + _id + ':' + _name + ']';
		}


	}

	/**
	 * Uses reflection to reach the task held inside a FutureTask, and the runnable inside the
	 * adapter that Executors.callable returns. In each class it takes the first field of a
	 * matching type. If a field cannot be made accessible, toString is used instead.
	 */
	static class RunnablePrinter {
		private static final Field TASK_FIELD_OF_FUTURE_TASK;
		private static final Class<?> CLASS_RUNNABLE_ADAPTER;
		private static final Field RUNNABLE_FIELD_OF_RUNNABLE_ADAPTER;

		static {
			Field field = null;
			for (Field f : FutureTask.class.getDeclaredFields()) {
				if (Callable.class.isAssignableFrom(f.getType())) {
					try {
						f.setAccessible(true);
						field = f;
					} catch (SecurityException e) {
						field = null;
					}
					break;
				}
			}
			TASK_FIELD_OF_FUTURE_TASK = field;

			field = null;
			// The adapter class is found by creating one throwaway instance.
			CLASS_RUNNABLE_ADAPTER = Executors.callable(Thread.currentThread(), null).getClass();
			for (Field f : CLASS_RUNNABLE_ADAPTER.getDeclaredFields()) {
				if (Runnable.class.isAssignableFrom(f.getType())) {
					try {
						f.setAccessible(true);
						field = f;
					} catch (SecurityException e) {
						field = null;
					}
					break;
				}
			}
			RUNNABLE_FIELD_OF_RUNNABLE_ADAPTER = field;
		}

		/**
		 * For a wrapper waiting in the submitter queue, it returns the task name, since submit
		 * wrapped it in a FutureTask around an adapter. Other tasks fall back to toString.
		 */
		public static String debugString(final Runnable runnable) {
			if (runnable instanceof FutureTask && TASK_FIELD_OF_FUTURE_TASK != null) {
				try {
					final Object task = TASK_FIELD_OF_FUTURE_TASK.get(runnable);
					if (task != null) {
						if (CLASS_RUNNABLE_ADAPTER.isAssignableFrom(task.getClass()) &&
							RUNNABLE_FIELD_OF_RUNNABLE_ADAPTER != null) {
							final Object innerRunnable = RUNNABLE_FIELD_OF_RUNNABLE_ADAPTER.get(task);

							if (innerRunnable instanceof ScheduledFutureWrapper) {
								final ExtendedCallable<?> callable = ((ScheduledFutureWrapper)innerRunnable)._callable;
								return callable._name;
							} else {
								return String.valueOf(innerRunnable);
							}
						} else {
							return task.toString();
						}
					}
				} catch (RuntimeException | IllegalAccessException ignored) {
				}
			}
			return runnable.toString();
		}
	}


	/**
	 * JMX view of the manager; startManager registers it through DocumentedMBean with these ApiDoc
	 * texts.
	 */
	public interface ManagerMBean {
		@ApiDoc(comment = "Tasks executed in the last minute.",
				since = "4.0")
		public int getExecutionRate();

		@ApiDoc(comment = "Names of the last started tasks.",
				since = "4.0.96")
		public String[] getLastStartedTasks();

		@ApiDoc(comment = "Size of the the last started task name list. Returns the old size.",
				since = "4.0.96")
		public int setSizeOfLastStartedTasklist(final int newSize);

		@ApiDoc(comment = "Total number of executed tasks since server start.",
				since = "4.0")
		public long getTotalExecuted();

		@ApiDoc(comment = "Execution queue information: queue names, active (a) and queued (q) tasks, max running (m), and capacity (c).",
				since = "4.0")
		public String[] getExecutionQueues();

		@ApiDoc(comment = "Tasks, currently active (running or waiting inside core thread-pool).",
				since = "4.0")
		public int getTasksActive();

		@ApiDoc(comment = "Tasks, currently escaped (running outside it's own queue).",
				since = "4.0")
		public int getTasksEscaped();

		@ApiDoc(comment = "Tasks, currently queued in user queues.",
				since = "4.0")
		public int getTasksQueued();

		@ApiDoc(comment = "Tasks, currently running.",
				since = "4.0")
		public int getTasksRunning();

		@ApiDoc(comment = "Tasks, currently queued in core thread-pool.",
				since = "4.0")
		public int getTasksWaiting();

		@ApiDoc(comment = "Scheduled tasks.",
				since = "4.0")
		public int getScheduledTasks();
	}

	/**
	 * Reads live executor state; registered in startManager and unregistered in stopManager.
	 */
	public class Manager implements ManagerMBean {
		@Override public int getExecutionRate() {
			return _tasksExecuted.get();
		}

		@Override public String[] getLastStartedTasks() {
			// Copies the ring and leaves out the empty placeholders.
			final ArrayList<String> names = new ArrayList<String>(_lastStartedTasks);
			for (final Iterator<String> it = names.iterator(); it.hasNext();) {
				if ("".equals(it.next())) {
					it.remove();
				}
			}
			return names.toArray(Objects.EMPTY_STRING_ARRAY);
		}

		@Override
		@findbugs.SuppressWarnings("RV_RETURN_VALUE_IGNORED")
		public int setSizeOfLastStartedTasklist(final int newSize) {
			final int len = _lastStartedTasks.size();
			for (int i = len; i < newSize; i++) {
				_lastStartedTasks.add("");
			}
			for (int i = newSize; i < len; i++) {
				_lastStartedTasks.poll();
			}
			return len;
		}

		@Override public long getTotalExecuted() {
			// Sums the completed counts of both pools, which covers work from every queue on top
			// of them.
			return _defaultExecutor.getCompletedTaskCount() + _highExecutor.getCompletedTaskCount();
		}

		@Override public String[] getExecutionQueues() {
			final List<String> result = new LinkedList<String>();

			for (Map.Entry<Queue, PausableExecutorService> entry : _executors.entrySet()) {
				final ExecutorService es = ((SuspendableExecutorService)entry.getValue()).getExecutorService();
				if (es instanceof BoundedExecutorService) {
					final BoundedExecutorService<?> bes = (BoundedExecutorService<?>)es;
					// Marked with "!!!" when more tasks are active than maxRunning allows.
					final boolean loadDetected = bes.getActiveCount() > bes.getMaxRunning();

					result.add((loadDetected ? "!!! " : "") + entry.getKey().toString() +
								" - a:" + bes.getActiveCount() +
								" q:" + bes.getQueueSize() +
								" m:" + bes.getMaxRunning() +
								" c:" + bes.getCapacity());
				} else {
					result.add(entry.getKey().toString());
				}
			}
			// Reports running (r), waiting (w) and maximum (m) for the DEFAULT pool.
			boolean loadDetected = _defaultExecutor.getActiveCount() > _defaultExecutor.getMaximumPoolSize();
			result.add((loadDetected ? "!!! " : "") + "ThreadPool[DEFAULT] - r:" + _defaultExecutor.getActiveCount() + " w:" + _defaultExecutor.getQueue().size() + " m:" + _defaultExecutor.getMaximumPoolSize());
			result.add("ThreadPool[HIGH] - r:" + _highExecutor.getActiveCount());
			return result.toArray(new String[result.size()]);
		}

		@Override public int getTasksActive() {
			int result = 0;

			for (PausableExecutorService executorService : _executors.values()) {
				final ExecutorService es = ((SuspendableExecutorService)executorService).getExecutorService();
				if (es instanceof BoundedExecutorService) {
					result += ((BoundedExecutorService<?>)es).getActiveCount();
				}
			}
			return result;
		}

		@Override public int getTasksEscaped() {
			int count = 0;
			for (PausableExecutorService executorService : _executors.values()) {
				final ExecutorService es = ((SuspendableExecutorService)executorService).getExecutorService();
				if (es instanceof BoundedExecutorService) {
					final BoundedExecutorService<?> bes = (BoundedExecutorService<?>)es;
					// Counts only active tasks above the limit: 30 active with a maximum of 24
					// gives 6.
					count += Math.max(0, bes.getActiveCount() - bes.getMaxRunning());
				}
			}
			return count;
		}

		@Override public int getTasksQueued() {
			int result = 0;

			for (PausableExecutorService executorService : _executors.values()) {
				final ExecutorService es = ((SuspendableExecutorService)executorService).getExecutorService();
				if (es instanceof BoundedExecutorService) {
					result += ((BoundedExecutorService<?>)es).getQueueSize();
				}
			}
			return result;
		}

		@Override public int getTasksRunning() {
			return _defaultExecutor.getActiveCount() + _highExecutor.getActiveCount();
		}

		@Override public int getTasksWaiting() {
			return _defaultExecutor.getQueue().size();
		}

		@Override public int getScheduledTasks() {
			// Counts delayed tasks waiting in the scheduler, periodic ones included.
			return _scheduler.getQueue().size();
		}
	}
}
