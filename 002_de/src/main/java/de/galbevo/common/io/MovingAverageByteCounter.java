/*
 * Keeps the last 1000 byte counts with their System.nanoTime stamps in a ring, so the throttled
 * streams can average throughput over a sliding window.
 */
package de.galbevo.common.io;

class MovingAverageByteCounter
{
	private static final int DEFAULT_MAX_SAMPLE_COUNT = 1000;

	private final int _maxSamples;
	private final int[] _bytes;
	private final long[] _times;

	private int _pointer;
	private int _count;

	MovingAverageByteCounter()
	{
		this(DEFAULT_MAX_SAMPLE_COUNT);
	}

	private MovingAverageByteCounter(final int maxSamples)
	{
		_maxSamples = maxSamples;
		_bytes = new int[maxSamples];
		_times = new long[maxSamples];
		_pointer = 0;
		_count = 0;
	}

	void addBytes(final int byteCount)
	{
		_bytes[_pointer] = byteCount;
		_times[_pointer] = System.nanoTime();

		_pointer++;

		if (_count < _maxSamples)
		{
			_count++;
		}

		if (_pointer >= _maxSamples)
		{
			_pointer = 0;
		}
	}

	long getStartNanos()
	{
		if (isEmpty())
		{
			return 0;
		}

		// Before the ring wraps, _pointer equals _count and the oldest sample sits at index 0;
		// afterwards the oldest is the slot _pointer will overwrite next.
		if (_pointer == _count)
		{
			return _times[0];
		}

		return _times[_pointer];
	}

	long getByteCount()
	{
		long byteCount = 0;

		for (int i = 0; i < _count; i++)
		{
			byteCount += _bytes[i];
		}

		return byteCount;
	}

	boolean isEmpty()
	{
		return _pointer == 0 && _count == 0;
	}
}
