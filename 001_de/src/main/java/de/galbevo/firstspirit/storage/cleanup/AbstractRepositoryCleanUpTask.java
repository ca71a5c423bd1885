/*
 * Base for repository clean-up tasks. The project id, revision range, manager provider and class
 * loader all come from the RepositoryCleaner given to the constructor. Entries are reported as
 * OLD_VERSION. addDeleteFiles picks old file versions for deletion while keeping one version at or
 * below the minimum revision for each type.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.manager.ElementEntry;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.storage.Type;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

public abstract class AbstractRepositoryCleanUpTask implements RepositoryCleanUpTask {

	private final RepositoryCleaner _cleaner;

	public AbstractRepositoryCleanUpTask(final RepositoryCleaner cleaner) {
		_cleaner = cleaner;
	}

	public long getProjectId() {
		return _cleaner.getProjectId();
	}

	public long getMinRevision() {
		return _cleaner.getMinRevision();
	}

	public long getMaxRevision() {
		return _cleaner.getMaxRevision();
	}

	public ManagerProvider getManagerProvider() {
		return _cleaner.getManagerProvider();
	}

	public ClassLoader getClassLoader() {
		return _cleaner.getClassLoader();
	}

	@Override
	public ElementEntry.Type getEntryType() {
		return ElementEntry.Type.OLD_VERSION;
	}

	/**
	 * For each type it keeps the last file in input order whose revision is at or below
	 * minRevision and adds every earlier one of those to toDelete. This is the newest version only
	 * if files come in ascending revision order. Example: minRevision 10 with revisions 5, 8, 12:
	 * 12 is skipped as above the limit, 8 is kept and 5 is deleted.
	 */
	static void addDeleteFiles(final long minRevision, final Collection<FileHandle> toDelete, final Collection<FileHandle> files) {
		final Map<Type, LinkedList<FileHandle>> type2Files = new HashMap<>();

		for (FileHandle file : files) {
			final Type type = file.getType();
			// Files are grouped by Type, so the keep-one rule applies to each type separately.
			LinkedList<FileHandle> sameTypeFiles = type2Files.get(type);

			if (sameTypeFiles == null) {
				sameTypeFiles = new LinkedList<>();
				type2Files.put(type, sameTypeFiles);
			}

			sameTypeFiles.add(file);
		}

		for (LinkedList<FileHandle> sameTypeFiles : type2Files.values()) {
			boolean delete = false;

			ListIterator<FileHandle> iterator = sameTypeFiles.listIterator(sameTypeFiles.size());

			// walk from the newest file backwards; the newest file not above minRevision is kept
			while (iterator.hasPrevious()) {
				FileHandle file = iterator.previous();

				if (file.getRevisionId() <= minRevision) {
					if (!delete) {
						delete = true;
					} else {
						toDelete.add(file);
					}
				}
			}
		}
	}
}
