/*
 * Implements Scheduler with two pools: an ExecuteFirstThreadPoolExecutor runs commands, and a
 * one-thread ScheduledThreadPoolExecutor does the timing. For delayed and repeated commands, each
 * firing only submits an ExecuteCommand to the execution pool, so long commands do not hold up the
 * timing thread. A delay of 0 goes straight to the execution pool. Returned Tasks wrap the
 * resulting Future.
 */
package de.galbevo.common.util;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.base.control.Scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorScheduler implements Scheduler {

    private final ExecutorService _executor;
    private final ScheduledExecutorService _scheduler;

    public ExecutorScheduler() {
        this("ExecutorScheduler");
    }

    public ExecutorScheduler(final String threadName) {
        // Defaults: 4 core threads, 8 at most, and a 65000 ms idle timeout.
        this(threadName, 4, 8, 65000L);
    }

    public ExecutorScheduler(final String threadName, final int corePoolSize, final int maxPoolSize, final long idleTimeout) {
        // Queue capacity 1: once maxPoolSize threads are busy and one task waits, the queue's
        // handler, which is null here, throws RejectedExecutionException.
        _executor = new ExecuteFirstThreadPoolExecutor(corePoolSize, maxPoolSize, idleTimeout, TimeUnit.MILLISECONDS, 1,
                ConfigurableThreadFactory.create(threadName, true, true));
        _scheduler =
                new ScheduledThreadPoolExecutor(1, ConfigurableThreadFactory.create(threadName + "-scheduled", true, false));
    }

    @Override
    public Task repeat(final long period, final Command command) {
        // The first run starts after one period, then the command runs every period ms at a fixed
        // rate.
        return new FutureTask(_scheduler.scheduleAtFixedRate(new ScheduleCommand(command), period, period, TimeUnit.MILLISECONDS));
    }

    @Override
    public Task schedule(final long delay, final Command command) {
        if (delay == 0) {
            // A rejection here reaches the caller, whereas rejections in scheduled runs are
            // skipped inside ScheduleCommand.
            return new FutureTask(_executor.submit(new ExecuteCommand(command)));
        }
        return new FutureTask(_scheduler.schedule(new ScheduleCommand(command), delay, TimeUnit.MILLISECONDS));
    }

    @Override
    public void shutDown() {
        // shutdown() does not wait; it only stops new submissions.
        _executor.shutdown();
        _scheduler.shutdown();
    }

    private static class FutureTask implements Task {
        private Future<?> _future;

        private FutureTask(Future<?> future) {
            _future = future;
        }

        @Override
        public void cancel() {
            // cancel(true) may interrupt. Clearing the field makes isDone true and a second cancel
            // a no-op. An ExecuteCommand already handed to the executor is not covered by this
            // future.
            if (_future != null) {
                _future.cancel(true);
                _future = null;
            }
        }

        @Override
        public boolean isDone() {
            return _future == null || _future.isDone() || _future.isCancelled();
        }
    }

    private class ScheduleCommand implements Runnable {

        private final Command _command;

        private ScheduleCommand(Command command) {
            _command = command;
        }

        @Override
        public void run() {
            // If the executor rejects the task, this run is skipped and the periodic schedule continues.
            try {
                _executor.submit(new ExecuteCommand(_command));
            } catch (RejectedExecutionException e) {
                // skip this run; the next period tries again
            }
        }
    }

    private static class ExecuteCommand implements Runnable {

        private final Command _command;

        private ExecuteCommand(Command command) {
            _command = command;
        }

        @Override
        public void run() {
            // Exceptions end up in the Future that submit returns; ScheduleCommand discards that
            // Future.
            _command.execute();
        }
    }
}
