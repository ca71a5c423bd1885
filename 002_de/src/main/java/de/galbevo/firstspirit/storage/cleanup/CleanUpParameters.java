/*
 * Serializable settings for one cleanup run: project id, age threshold in seconds, flags for which
 * kinds of files to remove, whether to create an archive, a maximum duration and a throttle time.
 * Task parameters are appended after construction into a mutable list. Apart from that list, the
 * minimum and maximum revisions are the only values that can change after construction, through
 * their setters.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.storage.Revision;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CleanUpParameters implements Serializable
{
    private static final long serialVersionUID = 0L;

	private final long _projectId;
    private final long _cleanUpAgeSeconds;
    private final boolean _removeDeletedElements;
    private final boolean _removeOldElements;
    private final boolean _removeInternalFiles;
    /**
     * -1 means no limit; CleanUpContext.checkInterrupted compares this with the milliseconds
     * elapsed since start.
     */
    private final long _maxDuration;
    private final boolean _createArchive;
    private final long _throttleTime;

    /**
     * Keeps insertion order; getCleanUpTaskParameters returns this list itself, so callers can
     * change it.
     */
    private final List<CleanUpTaskParameters> _taskParameters;

    /**
     * Neither revision is set by the constructor, so each is null until its setter is called.
     */
    private Revision _minRevision;
    private Revision _maxRevision;

    public CleanUpParameters( long projectId, long cleanUpAgeSeconds, boolean removeDeletedElements, boolean removeOldElements, boolean removeInternalFiles, boolean createArchive, final long maxDuration, final long throttleTime )
    {
        _projectId = projectId;
        _createArchive = createArchive;
        _cleanUpAgeSeconds = cleanUpAgeSeconds;
        _removeDeletedElements = removeDeletedElements;
        _removeOldElements = removeOldElements;

        _taskParameters = new ArrayList<CleanUpTaskParameters>();
        _removeInternalFiles = removeInternalFiles;
        _maxDuration = maxDuration;
        _throttleTime = throttleTime;
    }

    public void addCleanUpTaskParameters( CleanUpTaskParameters parameters )
    {
        _taskParameters.add( parameters );
    }

    public long getProjectId()
    {
        return _projectId;
    }

    public long getCleanUpAgeSeconds()
    {
        return _cleanUpAgeSeconds;
    }

    /**
     * These flag getters are package-private, so only code in the cleanup package can read them.
     */
    boolean removeDeletedElements()
    {
        return _removeDeletedElements;
    }

    boolean removeOldElements()
    {
        return _removeOldElements;
    }

    public List<CleanUpTaskParameters> getCleanUpTaskParameters()
    {
        return _taskParameters;
    }

    public boolean createArchive()
    {
        return _createArchive;
    }

    public Revision getMinRevision()
    {
        return _minRevision;
    }

    public void setMinRevision( final Revision minRevision )
    {
        _minRevision = minRevision;
    }

    public void setMaxRevision( final Revision maxRevision )
    {
        _maxRevision = maxRevision;
    }

    /**
     * Declares IOException although it only returns the stored field.
     */
    public Revision getMaxRevision() throws IOException
    {
        return _maxRevision;
    }

    public long getMaxDuration()
    {
        return _maxDuration;
    }

    boolean removeInternalFiles()
    {
        return _removeInternalFiles;
    }

    public long getThrottleTime()
	{
		return _throttleTime;
	}
}
