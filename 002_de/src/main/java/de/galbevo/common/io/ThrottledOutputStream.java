/*
 * Caps the write rate of a wrapped stream the same way: each write waits until the average byte
 * rate over the recent samples is below the limit, then writes and records its length.
 */
package de.galbevo.common.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public class ThrottledOutputStream extends FilterOutputStream
{
	private static final double TIME_SLOT = TimeUnit.MILLISECONDS.toNanos(25);

	private final double _maxBytesPerTimeSlot;

	private final MovingAverageByteCounter _counter;

	public ThrottledOutputStream(final OutputStream out, final int maxBytesPerSecond)
	{
		super(out);

		final double factor = TIME_SLOT / TimeUnit.SECONDS.toNanos(1);

		_maxBytesPerTimeSlot = maxBytesPerSecond * factor;
		_counter = new MovingAverageByteCounter();
	}

	@Override
	public void write(final int b) throws IOException
	{
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(final byte[] bytes) throws IOException
	{
		write(bytes, 0, bytes.length);
	}

	@Override
	public void write(final byte[] bytes, final int offset, final int length) throws IOException
	{
		while (checkLimit());

		out.write(bytes, offset, length);
		// The full requested length is counted after out.write returns, so a write that throws is
		// not recorded.
		_counter.addBytes(length);
	}

	private boolean checkLimit()
	{
		if (!_counter.isEmpty())
		{
			// Average bytes per 25 ms slot since the oldest kept sample; for example, 300 bytes
			// over 2 slots gives 150.
			final double elapsedTimeSlots = (System.nanoTime() - _counter.getStartNanos()) / TIME_SLOT;
			if (elapsedTimeSlots > 0)
			{
				final double bytesPerTimeSlot = _counter.getByteCount() / elapsedTimeSlots;
				if (bytesPerTimeSlot >= _maxBytesPerTimeSlot)
				{
					LockSupport.parkNanos(Math.round(TIME_SLOT / 2));
					return true;
				}
			}
		}

		return false;
	}
}
