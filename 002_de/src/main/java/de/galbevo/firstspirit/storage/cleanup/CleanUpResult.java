/*
 * Collects the outcome of a cleanup run: one result for each task parameters object, and the id of
 * the archive, which is -1 until setArchive is called.
 */
package de.galbevo.firstspirit.storage.cleanup;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CleanUpResult implements Serializable
{
    private static final long serialVersionUID = 0L;

	private final Map<CleanUpTaskParameters, CleanUpTaskResult> _taskResults;

    private long _archiveId;

    public CleanUpResult()
    {
        _archiveId = -1;
        // Keyed by the parameters object, so lookups depend on its equals and hashCode, and a
        // second result for the same key replaces the first.
        _taskResults = new HashMap<CleanUpTaskParameters, CleanUpTaskResult>();
    }

    public long getArchiveId()
    {
        return _archiveId;
    }

    public void addTaskResult( CleanUpTaskParameters parameters, CleanUpTaskResult result )
    {
        _taskResults.put( parameters, result );
    }

    public CleanUpTaskResult getTaskResult( CleanUpTaskParameters parameters )
    {
        // Returns null for parameters that have no recorded result.
        return _taskResults.get( parameters );
    }

    public void setArchive( long archiveId )
    {
        this._archiveId = archiveId;
    }

}
