/*
 * Buffers outgoing data for one client connection and sends it in batches instead of one write per
 * buffer. add appends under the object lock and, if no write is pending, submits this runnable to
 * the request handler with prioritized execution. run records its thread, parks outside the lock
 * so add can keep appending, then calls writeBack to flush everything gathered. _writeScheduled
 * stays true from scheduling until writeBack starts, so each pending batch gets one task.
 * _writeThread lets add and writeBack wake the parked writer early.
 */
package de.galbevo.firstspirit.server.io;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

public class AsyncGatheringWriter implements Runnable
{
    private static final Duration MIN_WRITE_DELAY = Duration.ofMillis(150);
    private static final Duration MAX_WRITE_DELAY = Duration.ofMillis(500);
    private static final Duration POLL_WRITE_CYCLE = Duration.ofMillis(3500);
    /**
     * 1 MiB: once this much is buffered during a pending write, the writer is woken before its
     * delay ends.
     */
    private static final int IMMEDIATE_WRITE_LIMIT = 1048576;

    private final ClientRequestHandler _requestHandler;
    private final GatheringBuffer _writeBuffer;
    private final AtomicBoolean _writeScheduled;
    private final AtomicReference<Thread> _writeThread;
    /**
     * Time of the last writeBack; the polling branch of park counts its cycles from here.
     */
    private final AtomicReference<Instant> _lastWrite;

    AsyncGatheringWriter(ClientRequestHandler requestHandler)
    {
        _requestHandler = requestHandler;
        _writeBuffer = new GatheringBuffer();
        _writeScheduled = new AtomicBoolean(false);
        _writeThread = new AtomicReference<>(null);
        _lastWrite = new AtomicReference<>(Instant.now());
    }

    @Override
    public void run()
    {
        _writeThread.set(Thread.currentThread());
        park();
        writeBack();
    }

    synchronized boolean hasRemainingWrite()
    {
        return _writeBuffer.hasRemaining();
    }

    synchronized void add(ByteBuffer buffer)
    {
        _writeBuffer.add(buffer);
        scheduleWrite();
    }

    synchronized void writeBack()
    {
        // Clearing the flag first means the next add schedules a new task for data arriving after
        // this flush.
        _writeScheduled.set(false);
        _lastWrite.set(Instant.now());
        // Takes the thread reference and unparks it; LockSupport.unpark ignores null. If a writer
        // is parked when writeBack is called from outside, it wakes and runs writeBack again, and
        // the empty-buffer check below keeps that pass from writing.
        LockSupport.unpark(_writeThread.getAndSet(null));
        ByteBuffer buffer = _writeBuffer.compactAndClear();
        if (buffer.hasRemaining())
        {
            _requestHandler.writeResult(buffer);
        }
    }

    private void scheduleWrite()
    {
        if (!_writeScheduled.get())
        {
            _writeScheduled.set(true);
            _requestHandler.execute(this, "AsyncGatheringWriter", FSProtocol.EXEC_PRIORITIZED);
        }
        else if (_writeBuffer.remaining() >= IMMEDIATE_WRITE_LIMIT)
        {
            // enough data gathered: wake the waiting writer early
            LockSupport.unpark(_writeThread.get());
        }
    }

    private void park()
    {
        if (_requestHandler.isDirectConnection())
        {
            // Direct connections wait a random 150 to 500 ms, so several adds within that window
            // go out together.
            long nanos = ThreadLocalRandom.current().nextLong(MIN_WRITE_DELAY.toNanos(), MAX_WRITE_DELAY.toNanos());
            LockSupport.parkNanos(nanos);
        }
        else
        {
            // wait until the next poll cycle boundary after the last write
            Instant until = _lastWrite.get().plus(POLL_WRITE_CYCLE);
            // Moves the deadline forward in 3500 ms steps until it lies in the future. Example:
            // last write at 0 ms and now at 8000 ms gives 3500, then 7000, then 10500, so the
            // writer parks until 10500 ms.
            while (until.isBefore(Instant.now()))
            {
                until = until.plus(POLL_WRITE_CYCLE);
            }
            LockSupport.parkUntil(until.toEpochMilli());
        }
    }

    synchronized boolean hasOpenWrites()
    {
        return _writeScheduled.get();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[connectionId=" + Integer.toHexString(_requestHandler.getConnectionId().hashCode()) + "]@" + Integer.toHexString(hashCode());
    }
}
