/*
 * For one id, picks the self-contained files that can be deleted. Files of the types
 * SelfContainedFileHandler accepts are limited to revisions at or below the minimum revision and
 * grouped by exact type. Each group is cut at its last archivable entry. The result is a set,
 * empty rather than null when nothing qualifies.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Collects the older self-contained files of an id which are superseded by a later revision.
 */
public class SelfContainedFilesTask extends AbstractRepositoryCleanUpTask
{
	private static final Class<?> LOGGER = SelfContainedFilesTask.class;


	SelfContainedFilesTask(final RepositoryCleaner cleaner)
	{
		super(cleaner);
	}


	@Override
	public Collection<FileHandle> clean(final long id, final TypeRevisionInfo typeRevisions, final IdFiles files)
	{
		final Set<FileHandle> toDelete = new HashSet<FileHandle>();
		
		final RepositoryManager repositoryManager = getManagerProvider().getManager(RepositoryManager.class);

		for (final Type baseType : files.getBaseTypes())
		{
			if (SelfContainedFileHandler.acceptType(baseType))
			{
				final Map<Type, LinkedList<FileHandle>> type2Files = new HashMap<Type, LinkedList<FileHandle>>();

				for (final FileHandle file : files.getBaseTypeFiles(baseType))
				{
					if (file.getRevisionId() <= getMinRevision())
					{
						final Type type = file.getType();
						LinkedList<FileHandle> sameTypeFiles = type2Files.get(type);
						if (sameTypeFiles == null)
						{
							sameTypeFiles = new LinkedList<FileHandle>();
							type2Files.put(type, sameTypeFiles);
						}
						sameTypeFiles.add(file);
					}
				}

				try
				{
					for (final LinkedList<FileHandle> typeFiles : type2Files.values())
					{
						int deleteIndex = 0;
						int i = typeFiles.size();
						// Scans backwards from the end; the first archivable file found marks the
						// cut, and that file plus every file before it in list order are deleted.
						// Example: for [A, B, C, D] where D is not archivable but C is, i stops at
						// 3 and subList(0, 3) yields A, B, C.
						ListIterator<FileHandle> iterator = typeFiles.listIterator(typeFiles.size());
						while (iterator.hasPrevious())
						{
							final FileHandle file = iterator.previous();

							if (SelfContainedFileHandler.canFileBeArchived(repositoryManager, getProjectId(), getMaxRevision(), file))
							{
								deleteIndex = i;
								break;
							}
							i--;
						}

						if (deleteIndex > 0)
						{
							toDelete.addAll(typeFiles.subList(0, deleteIndex));
						}
					}
				}
				catch (final IOException e)
				{
					// An I/O error skips the remaining groups of this base type, but files already
					// added to toDelete stay.
					Logging.logError("Error accessing " + baseType.toDebugString() + " files - " + e, e, LOGGER);
				}
			}
		}
		
		return toDelete;
	}

}
