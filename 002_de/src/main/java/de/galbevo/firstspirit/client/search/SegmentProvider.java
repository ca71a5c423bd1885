package de.galbevo.firstspirit.client.search;

/**
 * This interface is used by a {@link de.galbevo.firstspirit.client.search.sources.SystemSource}
 * that wants to specify for which segment its search filters will do.
 */
public interface SegmentProvider
{
    /**
     * Returns a text describing the segment.
     *
     * @return  the segment.
     */
    String getSegment();
}
