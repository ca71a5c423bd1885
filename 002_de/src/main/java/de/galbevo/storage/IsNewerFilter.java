package de.galbevo.storage;

import java.io.Serializable;

/**
 * A file filter that only accepts files that have a later revision than the given revision.
 */
public final class IsNewerFilter implements FileFilter, Serializable
{
	private static final long serialVersionUID = 0;
	
	private final long _revisionId;

	public IsNewerFilter(RevisionImpl revision)
	{
		_revisionId = revision.getId();
	}

	public IsNewerFilter(long revisionId)
	{
		_revisionId = revisionId;
	}

	@Override
	public boolean accept(File file)
	{
		// Strictly greater: files written in the given revision are rejected.
		return file.getRevisionId() > _revisionId;
	}
}
