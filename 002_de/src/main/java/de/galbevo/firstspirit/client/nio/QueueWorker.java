package de.galbevo.firstspirit.client.nio;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

/**
 * Scheduler for running a shared executor worker to process elements in a queue.
 *
 */
public class QueueWorker<E> {

    private final Executor _executor;
    private final Consumer<E> _processor;
    private final String _description;
    private final Queue<E> _elements;
    private final Semaphore _elementWorkers;
    private final QueueWorkerStats _stats;

    /**
     * Scheduling algorithm for running a shared worker to process elements in a queue.
     *
     * @param executor    executor for running the queue worker
     * @param processor   processing function to handle an element
     * @param description descriptional text like NAME=value[,...] to identify queue worker
     */
    public QueueWorker(final Executor executor, final Consumer<E> processor, final String description) {
        _executor = executor;
        _processor = processor;
        _description = description;
        _elements = new ConcurrentLinkedQueue<>();
        _elementWorkers = new Semaphore(1, true);
        _stats = new QueueWorkerStats();
    }

    /**
     * Add an element to the queue and start a worker if necessary.
     *
     * @param element element to add to the queue
     */
    public void add(final E element) {
        _stats.elementAdd();
        _elements.add(element);
        runWorker();
    }

    /**
     * Clear the queue, all elements are discarded.
     */
    public void clear() {
        _elements.clear();
        _stats.clear();
    }

    /**
     * Check if worker is idle (no elements in queue and no worker running).
     *
     * @return true, if worker has no elements to process and no worker is running
     */
    public boolean isIdle() {
        return _elements.isEmpty() && _elementWorkers.availablePermits() > 0;
    }

    public String getDescription() {
        return _description;
    }

    public QueueWorkerStats getStats() {
        return _stats;
    }

    /** Start a new worker in the executor, if necessary and possible. */
    private void runWorker() {
        // If a worker already holds the permit it will pick this element up, so no second worker
        // is started.
        if (!_elementWorkers.tryAcquire()) {
            return;
        }
        _executor.execute(() -> {
            while (true) {
                final E element = _elements.poll();
                if (element == null) {
                    releaseWorker();
                    return;
                }
                final long start = _stats.processStart();
                // An exception here ends the task, so the permit is released and the queue re-checked
                // before it is passed on.
                try {
                    _processor.accept(element);
                } catch (final RuntimeException e) {
                    releaseWorker();
                    throw e;
                }
                _stats.processEnd(start);
            }
        });
    }

    /** Ends the current worker and starts a new one if elements are still queued. */
    private void releaseWorker() {
        // The permit is released before the re-check. Otherwise an add() racing between the empty
        // poll and the release would be left with no worker.
        _elementWorkers.release();
        if (!_elements.isEmpty()) {
            runWorker();
        }
    }
}
