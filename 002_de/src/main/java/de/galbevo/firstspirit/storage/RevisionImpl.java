/*
 * Wraps a storage-level revision with the handle of its revisioned storage and forwards id,
 * comment, editor, state and time getters to it. Meta data and tags are loaded on demand from the
 * repository manager using that handle. Meta data is cached behind a soft reference that the
 * collector may clear, after which the next call reloads it. Manager and cache are transient, so
 * after deserialization getMetaData returns null and getTags an empty list until
 * setRepositoryManager supplies a manager. Equality and hashing rest on the wrapped revision only.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.manager.RepositoryManager;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class RevisionImpl implements Revision
{
	private static final long								serialVersionUID	= 0l;
	private final long										_handleId;
	private final de.galbevo.storage.RevisionImpl			_revision;
	private transient SoftReference<RevisionMetaDataImpl>	_metaData;
	/**
	 * May be null; then no meta data or tags can be loaded.
	 */
	private transient RepositoryManager						_repositoryManager;

	/**
	 * Create a new revision from the specified args.
	 *
	 * @param handleId the handle of the revisioned storage
	 * @param revision the storage revision
	 * @param repositoryManager the repository manager, may be {@code null}
	 */
	public RevisionImpl( long handleId, final de.galbevo.storage.RevisionImpl revision,
		RepositoryManager repositoryManager )
	{
		_handleId = handleId;
		_revision = revision;
		_repositoryManager = repositoryManager;
	}

	@Override
	public long getId()
	{
		return _revision.getId();
	}

	@Override
	public String getComment()
	{
		return _revision.getComment();
	}

	@Override
	public String getEditor()
	{
		return _revision.getEditor();
	}

	@Override
	public long getEditorId()
	{
		return _revision.getEditorId();
	}

	@Override
	public de.galbevo.storage.Revision.State getState()
	{
		return _revision.getState();
	}

	@Override
	public long getCreationTime()
	{
		return _revision.getCreationTime();
	}

	@Override
	public long getCommitOrCreationTime()
	{
		return _revision.getCommitOrCreationTime();
	}

	public long getLastStateChange()
	{
		return _revision.getLastStateChange();
	}

	public long getLastUsed()
	{
		return _revision.getLastUsed();
	}

	@Override
	public RevisionMetaDataImpl getMetaData() throws IOException
	{
		RevisionMetaDataImpl revisionMetaData = null;

		if( _metaData != null )
		{
			revisionMetaData = _metaData.get();
		}

		// Covers both a never-filled cache and a reference the collector has cleared.
		if( revisionMetaData == null )
		{
			if( _repositoryManager != null )
			{
				revisionMetaData = _repositoryManager.getRevisionMetaData( _handleId, getId() );
				// A null result is cached too, but since get then yields null the manager is asked
				// again next time.
				_metaData = new SoftReference<RevisionMetaDataImpl>( revisionMetaData );
			}
		}

		return revisionMetaData;
	}

	@Override
	public List<Tag> getTags() throws IOException
	{
		final List<Tag> tags = new ArrayList<Tag>();

		if( _repositoryManager != null )
		{

			for( final de.galbevo.storage.Tag t : _repositoryManager.getTagsForRevision( _handleId, _revision.getId() ) )
			{
				tags.add( new TagImpl( _handleId, _repositoryManager, t ) );
			}
		}

		return tags;
	}

	/**
	 * Restores the transient manager, for example after the object was deserialized.
	 */
	void setRepositoryManager( final RepositoryManager repoManager )
	{
		_repositoryManager = repoManager;
	}

	public de.galbevo.storage.RevisionImpl getStorageRevision()
	{
		return _revision;
	}

	@Override
	public int compareTo( final Revision fsRevision )
	{
		if( fsRevision instanceof RevisionImpl )
		{
			return _revision.compareTo( ( (RevisionImpl) fsRevision ).getStorageRevision() );
		}

		// Other Revision types are ordered by creation time alone, so 1000 against 2000 gives -1
		// and equal times give 0.
		if( getCreationTime() > fsRevision.getCreationTime() )
		{
			return 1;
		}
		else if( getCreationTime() < fsRevision.getCreationTime() )
		{
			return -1;
		}

		return 0;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append( "Revision [id=" ).append( getId() );
		sb.append( ", editor=" ).append( getEditor() );
		// An editor id of -1 leaves out the bracketed ID part.
		if( getEditorId() != -1 )
		{
			sb.append( " [ID=" );
			sb.append( getEditorId() );
			sb.append( ']' );
		}

		sb.append( ", state=" ).append( getState().ordinal() );
		sb.append( ", change=" ).append( getLastStateChange() );
		sb.append( ", comment=" ).append( getComment() );
		sb.append( ']' );

		return sb.toString();
	}

	@Override
	public boolean equals( final Object o )
	{
		return o == this || o instanceof RevisionImpl
			&& ( (RevisionImpl) o ).getStorageRevision().equals( _revision );
	}

	@Override
	public int hashCode()
	{
		return _revision.hashCode() + 13;
	}
}
