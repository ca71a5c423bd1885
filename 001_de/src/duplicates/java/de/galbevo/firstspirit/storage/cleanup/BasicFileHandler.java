/*
 * Decides which repository files this handler covers and which files are deleted together with
 * each one. A revision or revision meta file expands into a set: the file itself, the revision
 * file, the revision meta file, the revision tags file and every tag file listed in it. The
 * handler returns null instead, so the revision is kept, when the revision has project custom
 * properties or non-task tags. Every other accepted type is deleted on its own. The set of
 * revisions with custom properties is built once and cached in the clean-up context, so later
 * calls with the same context reuse it.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.storage.TagNames;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Tag;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

class BasicFileHandler implements RevisionFileHandler {

	/**
	 * A class object, not a logger instance; it is passed to every Logging call as the source.
	 */
	private static final Class<BasicFileHandler> LOGGER = BasicFileHandler.class;
	/**
	 * Key under which the cached set of revision ids with project custom properties is stored in
	 * the CleanUpContext.
	 */
	private static final String PROJECT_CUSTOM_PROPERTY_REVISIONS = "PROJECT_CUSTOM_PROPERTY_REVISIONS";

	@Override
	public boolean accept(final FileHandle file) {
		// The selection and outgoing-reference checks test the base type; all other checks compare
		// the exact type.
		Type baseType = file.getType().getBaseType();
		return (file.getType().equals(Types.REVISION) ||
				file.getType().equals(Types.REVISION_META)
				|| file.getType().equals(Type.REVISION_TAGS)
				|| file.getType().equals(Types.TAG)
				|| file.getType().equals(Types.DELETED_NODE)
				|| baseType.equals(Types.PROJECT_STORE_ELEMENT_SELECTION)
				|| Types.isOutgoingReference(baseType));
	}

	@Override
	public Collection<FileHandle> getDeleteFiles(CleanUpContext context, final FileHandle file) {
		// Only revision and revision meta files expand into a group; a tag or deleted node file,
		// for example, comes back as a one-element list.
		if (Types.REVISION.equals(file.getType()) || Types.REVISION_META.equals(file.getType())) {
			return getRevisionDeleteFiles(context, file);
		}

		return Collections.singletonList(file);
	}

	/**
	 * Returns the collections of files that must be deleted together.
	 * <p/>
	 * The method returns null if a revision must not be deleted.
	 *
	 * @param context  the current clean up context
	 * @param   file   the file
	 *
	 * @return  the collections of files that must be deleted together
	 *          (may be <code>null</code>)
	 */
	private static Collection<FileHandle> getRevisionDeleteFiles(CleanUpContext context, FileHandle file) {
		final ServerRepositoryManager repositoryManager = (ServerRepositoryManager)context.getManagerProvider().getManager(ServerRepositoryManager.class);
		final long projectId = context.getCleanUpParameters().getProjectId();
		final long revisionId = file.getRevisionId();

		// This check runs first; if the custom properties cannot be loaded it reports true, so the
		// revision is kept.
		if (hasProjectCustomProperties(context, repositoryManager, projectId, revisionId)) {
			return null;
		}

		// Revisions carrying any tag other than a task tag are kept. If the tags cannot be loaded,
		// the revision is kept as well.
		if (hasNonTaskTags(repositoryManager, projectId, revisionId)) {
			return null;
		}

		Set<FileHandle> deleteFiles = new HashSet<>();
		// The passed file goes in first, so it is part of the result even if every load below
		// fails.
		deleteFiles.add(file);

		// revision and revision meta data files
		try {
			// Both loads share one try block, so if the revision file fails the meta file is not
			// tried; the tag step still runs and a partial set is returned.
			addDeleteFile(repositoryManager, projectId, deleteFiles, revisionId, Type.REVISION_TYPE, 1);
			addDeleteFile(repositoryManager, projectId, deleteFiles, revisionId, Type.REVISION_META_TYPE, 1);
		} catch (RuntimeException | IOException e) {
			Logging.logWarning("Error loading revision file - " + e, LOGGER);
		}

		// revision tags file and the tag files listed in it
		try {
			// Tag ids are read only when a revision tags file exists; its content is split on
			// commas, so "3,7" adds the tag files with ids 3 and 7.
			if (addDeleteFile(repositoryManager, projectId, deleteFiles, revisionId, Type.REVISION_TAGS, 1)) {
				String content = repositoryManager.getContentString(projectId, revisionId, Type.REVISION_TAGS, 1);
				if (!StringUtil.isEmpty(content)) {
					StringTokenizer st = new StringTokenizer(content, ",");
					while (st.hasMoreTokens()) {
						// A token that is not a number throws NumberFormatException, which the
						// catch below logs; tags after it are skipped, but files already added
						// stay in the set.
						long tagId = Long.parseLong(st.nextToken());
						addDeleteFile(repositoryManager, projectId, deleteFiles, revisionId, Type.TAG_TYPE, tagId);
					}
				}
			}
		} catch (RuntimeException | IOException e) {
			Logging.logWarning("Error loading tag file - " + e, LOGGER);
		}
		return deleteFiles;
	}

	/**
	 * Returns true at the first tag whose name is not a task tag. An empty tag list gives false. A
	 * load error gives true, so the revision is kept.
	 */
	private static boolean hasNonTaskTags(ServerRepositoryManager repositoryManager, long projectId, long revisionId) {
		try {
			final List<Tag> tags = repositoryManager.getTagsForRevision(projectId, revisionId);
			for (Tag tag : tags) {
				if (!TagNames.isTaskTag(tag.getName())) {
					return true;
				}
			}

			return false;
		} catch (RuntimeException | IOException e) {
			Logging.logWarning("Error loading tags for revision " + revisionId + " - " + e, LOGGER);
			return true;
		}
	}

	/**
	 * On the first call for a context it scans the PROJECT_CUSTOM_PROPERTIES files and collects
	 * their revision ids. After that the cached set answers. On an error nothing is cached, so the
	 * next call scans again, and true is returned to keep the revision.
	 */
	private static boolean hasProjectCustomProperties(CleanUpContext context, ServerRepositoryManager repositoryManager, long projectId, long revisionId) {
		try {
			@SuppressWarnings("unchecked")
			Set<Long> revisions = (Set<Long>) context.getAttribute(PROJECT_CUSTOM_PROPERTY_REVISIONS);
			if (revisions == null) {
				revisions = new HashSet<>();

				repositoryManager.iterateFiles(projectId
						, 1
						, Types.PROJECT_CUSTOM_PROPERTIES
						, 0
						, true
						, true
						, new RevisionsListener(revisions));
				context.setAttribute(PROJECT_CUSTOM_PROPERTY_REVISIONS, revisions);
			}

			// revisionId is boxed to a Long to look it up in the set.
			return revisions.contains(revisionId);
		} catch (RuntimeException | IOException e) {
			Logging.logWarning("Error loading project custom properties - " + e, LOGGER);
			return true;
		}
	}

	/**
	 * Adds a handle, with its stored length, only when the repository returns the file, and
	 * reports whether it did. The caller uses this result to decide whether to read the tags
	 * content.
	 */
	private static boolean addDeleteFile(final ServerRepositoryManager repositoryManager
			, final long projectId, final Set<FileHandle> deleteFiles
			, final long revisionId, final Type type, final long id) throws IOException {
		File file = repositoryManager.getFile(projectId, revisionId, type, id);
		if (file != null) {
			deleteFiles.add(new FileHandle(file, repositoryManager.getLength(projectId, file)));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds the revision id of each visited file to the shared set and returns true for every file.
	 */
	private static class RevisionsListener implements FileListener {

		private final Set<Long> _revisions;

		RevisionsListener(final Set<Long> revisions) {
			_revisions = revisions;
		}

		@Override
		public boolean nextFile(final File file) {
			_revisions.add(file.getRevisionId());
			return true;
		}
	}
}
