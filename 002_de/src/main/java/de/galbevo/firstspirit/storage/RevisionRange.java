package de.galbevo.firstspirit.storage;

/**
 * A class representing a range of revisions.
 *
 */
public class RevisionRange
{
	private long	_minRevision;
	private long	_maxRevision;

	public RevisionRange( final long minRevision, final long maxRevision )
	{
		_minRevision = minRevision;
		_maxRevision = maxRevision;
	}

	public long getMinRevision()
	{
		return _minRevision;
	}

	public long getMaxRevision()
	{
		return _maxRevision;
	}

	/**
	 * Widen the range by adapting the minimum and maximum revision. Will only widen if the given
	 * arguments are not inside the range.
	 *
	 * @param minRevision
	 *            the minimum revision
	 * @param maxRevision
	 *            the maximum revision
	 * @return {@code true} if the range was widened
	 */
	public boolean widen( final long minRevision, final long maxRevision )
	{
		// A range that already covers the arguments is left unchanged. Otherwise each bound moves
		// outward only. For example, 5..10 widened with 3..8 becomes 3..10 and returns true.
		if( minRevision >= _minRevision && maxRevision <= _maxRevision )
		{
			return false;
		}

		_minRevision = Math.min( minRevision, _minRevision );
		_maxRevision = Math.max( maxRevision, _maxRevision );

		return true;
	}
}
