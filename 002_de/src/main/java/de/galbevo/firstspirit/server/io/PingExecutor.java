/*
 * Runs a periodic ping for each registered server connection on one shared single-threaded
 * scheduler. The scheduler is created lazily by startPing and is shut down and dropped when the
 * last task is removed, so a later startPing builds a fresh one. A task cancels itself when its
 * connection is gone, disconnected or failing. Cancelling the returned future also removes the
 * task. The class lock guards the scheduler and the task set.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ScheduledFutureWrapper;
import de.galbevo.firstspirit.access.InvalidSessionException;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Cyclically sends ping requests on server connections.
 *
 */
final class PingExecutor {

	static final String THREAD_NAME = "Connection.PING";
	private static final Class<?> LOGGER = PingExecutor.class;
	private static ScheduledThreadPoolExecutor PING_EXECUTOR;
	private static final Set<PingTask> TASKS = new HashSet<>();

	private PingExecutor() {
		super();
	}

	@SuppressWarnings({"unchecked", "Convert2Diamond"})
	static ScheduledFuture<?> startPing(final AbstractServerConnection connection, final long delayInMillis) {
		// The first ping comes at a random point within one period, for example between 0 and
		// 29999 ms for a 30000 ms delay, which spreads connections apart. delayInMillis must be
		// positive and fit into an int, because nextInt rejects bounds of zero or less.
		final long initialDelay = new Random().nextInt((int) delayInMillis);
		final PingTask pingTask = new PingTask(connection);
		final ScheduledFuture<?> result;
		synchronized (PingExecutor.class) {
			final ScheduledThreadPoolExecutor executor = getExecutor();
			TASKS.add(pingTask);
			result = new ScheduledFutureWrapper<Void>((ScheduledFuture<Void>) executor.scheduleWithFixedDelay(pingTask, initialDelay, delayInMillis, TimeUnit.MILLISECONDS)) {
				@Override
				public boolean cancel(final boolean mayInterruptIfRunning) {
					// The task leaves the set only when this call actually cancelled it.
					if (super.cancel(mayInterruptIfRunning)) {
						removeTask(pingTask);
						return true;
					}
					return false;
				}
			};
		}
		// The future is handed over after scheduling so that the task can cancel its own schedule.
		pingTask.setFuture(result);
		return result;
	}

	public static synchronized int count() {
		if (PING_EXECUTOR == null) {
			return 0;
		}
		return PING_EXECUTOR.getQueue().size();
	}

	private static synchronized ScheduledThreadPoolExecutor getExecutor() {
		if (PING_EXECUTOR == null) {
			PING_EXECUTOR = new ScheduledThreadPoolExecutor(1, ConfigurableThreadFactory.create(THREAD_NAME, true));
			// Cancelled tasks leave the queue at once, so count reflects only the schedules that
			// are still live.
			PING_EXECUTOR.setRemoveOnCancelPolicy(true);
		}
		return PING_EXECUTOR;
	}

	private static synchronized void removeTask(final PingTask task) {
		TASKS.remove(task);
		if (PING_EXECUTOR != null) {
			PING_EXECUTOR.remove(task);
			PING_EXECUTOR.purge();
			if (TASKS.isEmpty()) {
				PING_EXECUTOR.shutdown();
				PING_EXECUTOR = null;
			}
		}
	}

	private static final class PingTask implements Runnable {

		private final WeakReference<AbstractServerConnection> _connectionRef;
		private Future<?> _future;

		private PingTask(final AbstractServerConnection connection) {
			super();
			// The connection is held weakly so that a scheduled ping does not keep an unused
			// connection alive.
			_connectionRef = new WeakReference<>(connection);
		}

		private void setFuture(final Future<?> value) {
			_future = value;
		}

		@Override
		public void run() {
			final AbstractServerConnection con = _connectionRef.get();
			if (con != null && con.isConnected()) {
				try {
					doPing(con);
				} catch (final InvalidSessionException e) {
					if (Logging.isDebugEnabled(LOGGER)) {
						Logging.logDebug("session closed - " + e, LOGGER);
					}
					cancel();
				} catch (final Exception e) {
					Logging.logError("ping failed!", e, LOGGER, false);
					cancel();
				}
			} else {
				cancel();
			}
		}

		private void cancel() {
			_connectionRef.clear();
			if (_future != null) {
				_future.cancel(true);
				_future = null;
			}
			removeTask(this);
		}

		/**
		 * Makes up to three attempts, one second apart. An InvalidSessionException on the first
		 * attempt ends the ping at once. On the second attempt it rethrows the first failure
		 * instead, which run logs as an error. Exceptions from the third attempt propagate
		 * unchanged.
		 */
		private void doPing(final AbstractServerConnection connection) throws InterruptedException {
			try {
				connection.ping();
			} catch (final InvalidSessionException e) {
				throw e;
			} catch (final RuntimeException e) {
				// retry
				Thread.sleep(1000L);
				try {
					connection.ping();
				} catch (final InvalidSessionException e2) {
					// use the original exception (otherwise we do not know why the ping failed first!)
					throw e;
				} catch (final RuntimeException e2) {
					Thread.sleep(1000L);
					// last retry
					connection.ping();
				}
			}
		}
	}
}
