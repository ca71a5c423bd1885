/*
 * Decides whether an older REFS_EXTERNAL_REFS or FEATURE_PARAMETERS file can be removed. accept
 * filters by base type. getDeleteFiles takes the configured maximum revision, or the project's
 * latest revision when none is set, and delegates to canFileBeArchived, which
 * SelfContainedFilesTask also calls directly.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Deletes older REFS_EXTERNAL_REFS and FEATURE_PARAMETERS files, 
 * since they are self-contained and superseded by a more recent revision of the same ID.
 */
class SelfContainedFileHandler implements RevisionFileHandler
{
	private static final SortedSet<Type> TYPES;

	static 
	{
		final SortedSet<Type> types = new TreeSet<Type>();
		types.add(Types.REFS_EXTERNAL_REFS);
		types.add(Types.FEATURE_PARAMETERS);
		
		TYPES = Collections.unmodifiableSortedSet(types);
	}

	@Override
	public boolean accept(final FileHandle file)
	{
		return acceptType(file.getType());
	}

	@Override
	public Collection<FileHandle> getDeleteFiles(final CleanUpContext context, final FileHandle file) throws IOException
	{
		final CleanUpParameters cleanUpParameters = context.getCleanUpParameters();
		final long projectId = cleanUpParameters.getProjectId();
		final ServerRepositoryManager repositoryManager = context.getManagerProvider().getManager(ServerRepositoryManager.class);

		Revision maxRevision = cleanUpParameters.getMaxRevision();
		if (maxRevision == null)
		{
			maxRevision = repositoryManager.getLatestRevision(projectId);
		}

		if (canFileBeArchived(repositoryManager, projectId, maxRevision.getId(), file))
		{
			return Collections.singleton(file);
		}
		// Null, not an empty collection, signals that this file is kept.
		return null;
	}

	static boolean acceptType(final Type type)
	{
		// Compares the base type, so variants of the two listed types are accepted too.
		return TYPES.contains(type.getBaseType());
	}

	/**
	 * Returns true when the version getNearestFile finds for maxRevisionId has a higher revision
	 * than the file, meaning the file is superseded. When both share the revision, only a
	 * FEATURE_PARAMETERS file with null or empty content qualifies. No nearest version, or an
	 * older one, gives false. Example: a file at revision 12 with the nearest at 15 gives true;
	 * with the nearest at 12 and 0-byte content it gives true only for FEATURE_PARAMETERS.
	 */
	static boolean canFileBeArchived(final RepositoryManager repositoryManager, final long projectId, final long maxRevisionId, final FileHandle file) throws IOException
	{
		final File nearestFile = repositoryManager.getNearestFile(projectId, maxRevisionId, file.getType(), file.getId());
		if (nearestFile != null)
		{
			if (nearestFile.getRevisionId() > file.getRevisionId())
			{
				return true;
			}
			if (nearestFile.getRevisionId() == file.getRevisionId())
			{
				if (file.getType().getBaseType().equals(Types.FEATURE_PARAMETERS))
				{
					final byte[] content = repositoryManager.getContent(projectId, nearestFile.getRevisionId(), nearestFile.getType(), nearestFile.getId());
					return content == null || content.length == 0;
				}
			}
		}
		return false;
	}

}
