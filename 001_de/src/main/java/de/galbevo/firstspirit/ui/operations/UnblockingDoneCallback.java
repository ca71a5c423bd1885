/*
 * Wraps an optional DoneCallback so that a thread calling block can wait until a command finishes
 * or fails. onDone and onFailure first forward to the wrapped callback, then set a done flag and
 * wake all waiters while holding the lock. The flag lets block return at once when completion came
 * before waiting began.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.firstspirit.common.TimeoutException;
import de.galbevo.firstspirit.forms.Blocker;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class UnblockingDoneCallback implements DoneCallback, Blocker {

    private final ReentrantLock _lock = new ReentrantLock();

    private final Condition _block = _lock.newCondition();

    // if true, the condition was triggered before we started waiting
    private boolean _done = false;

    private final DoneCallback _commandCallback;

    public UnblockingDoneCallback(final DoneCallback commandCallback) {
        _commandCallback = commandCallback;
    }

    @Override
    public void onFailure(final Throwable cause) {
        // A null wrapped callback is allowed and is simply skipped.
        if (_commandCallback != null) {
            _commandCallback.onFailure(cause);
        }
        unblock();
    }

    @Override
    public void onDone() {
        if (_commandCallback != null) {
            _commandCallback.onDone();
        }
        unblock();
    }

    /**
     * The timeout is in seconds, so block(5) throws TimeoutException if no completion arrives
     * within five seconds. An interrupt clears the interrupt status and is rethrown as
     * InterruptedError.
     */
    @Override
    public void block(final long timeout) throws TimeoutException {
        if (!_done) {
            _lock.lock();
            try {
                if (!_done && !_block.await(timeout, TimeUnit.SECONDS)) {
                    throw new TimeoutException("Block timed out.");
                }
            } catch (final InterruptedException e) {
                Thread.interrupted();
                throw new InterruptedError(e);
            } finally {
                _lock.unlock();
            }
        }
    }

    private void unblock() {
        _lock.lock();
        try {
            _done = true;
            _block.signalAll();
        } finally {
            _lock.unlock();
        }
    }
}
