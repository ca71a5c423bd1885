/*
 * Caps the read rate of a wrapped stream: before each read it checks the moving average from
 * MovingAverageByteCounter and waits while that average is too high; single-byte and whole-array
 * reads go through the same path.
 */
package de.galbevo.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public class ThrottledInputStream extends FilterInputStream
{
	private static final double TIME_SLOT = TimeUnit.MILLISECONDS.toNanos(25);

	private final double _maxBytesPerTimeSlot;

	private final MovingAverageByteCounter _counter;

	public ThrottledInputStream(final InputStream in, final int maxBytesPerSecond)
	{
		super(in);

		// The ratio of a 25 ms slot to one second, 0.025, so 4000 bytes per second allows 100
		// bytes per slot.
		final double factor = TIME_SLOT / TimeUnit.SECONDS.toNanos(1);

		_maxBytesPerTimeSlot = maxBytesPerSecond * factor;
		_counter = new MovingAverageByteCounter();
	}

	@Override
	public int read() throws IOException
	{
		final byte[] bytes = new byte[1];

		final int i = read(bytes, 0, 1);
		if (i == -1)
		{
			return -1;
		}

		return bytes[0] & 0xFF;
	}

	@Override
	public int read(final byte[] bytes) throws IOException
	{
		return read(bytes, 0, bytes.length);
	}

	@Override
	public int read(final byte[] bytes, final int offset, final int length) throws IOException
	{
		while (checkLimit());

		final int i = super.read(bytes, offset, length);
		// End of stream (-1) is not recorded in the counter.
		if (i != -1)
		{
			_counter.addBytes(i);
		}

		return i;
	}

	private boolean checkLimit()
	{
		if (!_counter.isEmpty())
		{
			final double elapsedTimeSlots = (System.nanoTime() - _counter.getStartNanos()) / TIME_SLOT;
			if (elapsedTimeSlots > 0)
			{
				final double bytesPerTimeSlot = _counter.getByteCount() / elapsedTimeSlots;
				if (bytesPerTimeSlot >= _maxBytesPerTimeSlot)
				{
					// Parks for half a slot, 12.5 ms, and returns true so the caller's loop checks
					// the rate again.
					LockSupport.parkNanos(Math.round(TIME_SLOT / 2));
					return true;
				}
			}
		}

		return false;
	}
}
