package de.galbevo.common.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Special {@link ThreadPoolExecutor} which balances between {@link java.util.concurrent.SynchronousQueue} and
 * {@link LinkedBlockingQueue}, according to its size. A task is queued only while the queue size is below the count of
 * idle threads. Otherwise a new thread is created according to the standard behavior; if no more threads can be
 * created, the task is queued up to the given capacity.
 */
public class ExecuteFirstThreadPoolExecutor extends PausableThreadPoolExecutor {

    /**
     * The queue is built before the executor exists, so it is linked to this executor after
     * super(), and the queue also serves as the rejection handler.
     */
    public ExecuteFirstThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize,
                                          final long keepAliveTime, final TimeUnit unit,
                                          final int capacity, final ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new RejectedExecutionQueue(capacity), threadFactory);

        // the queue takes the tasks rejected by the pool
        super.setRejectedExecutionHandler(getQueue());
        // set current executor, that we can determine the idle count
        getQueue().setThisExecutor(this);
    }

    @Override
    public RejectedExecutionHandler getRejectedExecutionHandler() {
        // Returns the handler that a task reaches only after the queue is full, not the queue
        // itself.
        return getQueue().getRejectedExecutionHandler();
    }

    @Override
    public void setRejectedExecutionHandler(final RejectedExecutionHandler handler) {
        getQueue().setRejectedExecutionHandler(handler);
    }

    @Override
    public RejectedExecutionQueue getQueue() {
        return (RejectedExecutionQueue)super.getQueue();
    }

    /** @return the count of idle threads (0 or greater) */
    public int getIdleCount() {
        // Pool size and active count are read at different moments, so the result is an estimate
        // and may briefly be off.
        return getPoolSize() - getActiveCount();
    }

    public static class RejectedExecutionQueue extends LinkedBlockingQueue<Runnable> implements RejectedExecutionHandler {

        private ExecuteFirstThreadPoolExecutor _this;
        private RejectedExecutionHandler _handler;

        public RejectedExecutionQueue() {
            this(null, Integer.MAX_VALUE);
        }

        public RejectedExecutionQueue(int capacity) {
            this(null, capacity);
        }

        /**
         * The handler is set after delegation because the chained constructor passes null.
         */
        public RejectedExecutionQueue(RejectedExecutionHandler handler) {
            this(null, Integer.MAX_VALUE);
            _handler = handler;
        }

        public RejectedExecutionQueue(RejectedExecutionHandler handler, int capacity) {
            super(capacity);
            _handler = handler;
        }

        private void setThisExecutor(ExecuteFirstThreadPoolExecutor executor) {
            _this = executor;
        }

        @Override
        public boolean offer(Runnable task) {
            // Refusing a task while idle threads are not more than queued tasks makes the pool
            // start a new thread; once the maximum is reached, rejectedExecution queues the task
            // anyway.
            return (_this.getIdleCount() > size() && _offer(task));
        }

        private boolean _offer(Runnable task) {
            return super.offer(task);
        }

        @Override
        public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
            // Capacity is the only limit here; the idle check in offer is skipped on purpose.
            if (!_offer(task)) {
                // delegate to original handler or throw default
                if (_handler == null) {
                    throw new RejectedExecutionException();
                } else {
                    _handler.rejectedExecution(task, executor);
                }
            }
        }

        public RejectedExecutionHandler getRejectedExecutionHandler() {
            return _handler;
        }

        public void setRejectedExecutionHandler(RejectedExecutionHandler handler) {
            _handler = handler;
        }
    }
}
