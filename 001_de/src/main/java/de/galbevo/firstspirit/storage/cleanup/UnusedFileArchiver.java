/*
 * Archives and then deletes the repository files of a project's deleted elements, one store at a
 * time. cleanUp collects each store's deleted ids and drops ids still used in the release state
 * (release projects only) and the fixed ids. It then iterates every file of each id and
 * non-internal type, copies its content into a tgz entry and deletes it from the repository. For
 * XML node types it also writes a DELETED element entry to the archive database. The archive is
 * opened lazily on the first file, and its file and byte counts are written when it is closed in
 * cleanUp's finally block.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ArchiveDTO;
import de.galbevo.firstspirit.manager.ElementEntry;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.ServerArchiveManager;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.ElementInfoImpl;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Type;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Class to archive and remove files of an entire project.
 *
 */
public class UnusedFileArchiver {
	/**
	 * Class object passed to every Logging call as the log category.
	 */
	private static final Class<?> LOGGER = UnusedFileArchiver.class;

	private final long _projectId;
	private final boolean _useRelease;
	/**
	 * Reused for every file: it holds the whole content so the entry length is known before the
	 * entry header is written.
	 */
	private final FileBufferedOutputStream _buffer;
	private final File _archiveFile;

	private final ServerRepositoryManager _repositoryManager;
	private final ServerArchiveManager _archiveManager;
	private final ServerStoreManager _storeManager;

	/**
	 * Per-run state: opened by openArchive, finalized by closeArchive and cleared by reset.
	 */
	private TgzOutputStream _archiveOut;
	private ArchiveDTO _archive;
	private long _fileCount;
	private long _byteCount;

	/**
	 * Throws IllegalArgumentException when the project id is unknown; the release flag is read
	 * once here and used for every later run.
	 */
	public UnusedFileArchiver(final ServerConnection managerProvider, final long projectId, final File archiveFile) {
		_projectId = projectId;
		_archiveFile = archiveFile;

		// test project existence
		final ProjectManager projectManager = managerProvider.getManager(ProjectManager.class);
		final ProjectDTO project = projectManager.getProject(_projectId);
		if (project == null) {
			throw new IllegalArgumentException("Project with id " + _projectId + " not found!");
		}
		_useRelease = project.useRelease();

		_buffer = new FileBufferedOutputStream();

		_repositoryManager = managerProvider.getManager(ServerRepositoryManager.class);
		_archiveManager = managerProvider.getManager(ServerArchiveManager.class);
		_storeManager = managerProvider.getManager(ServerStoreManager.class);
		// Leaves no archive open, so no archive file or database record exists until the first
		// file is archived.
		reset();
	}

	/**
	 * Removes all unused files from the project.
	 * Attention: This method does NOT cleanup cache dirs or stores!
	 * @returns a pair containing the file count and total file byte count which have been removed
	 */
	public Pair<Long, Long> cleanUp() throws ElementNotFoundException, IOException {
		// Clears counts from any earlier call so each run reports only its own totals.
		reset();
		Logging.logInfo("starting cleanUp (p=" + _projectId + ')', LOGGER);
		boolean completed = false;
		try {
			l1:
			for (final Store.Type storeType : StoreManager.ALL_STORES) {
				Logging.logInfo("cleanUp (p=" + _projectId + ") processing store '" + storeType.getName() + '\'', LOGGER);
				final Set<Long> deletedIds = _storeManager.getDeletedIds(_projectId, storeType.getName());
				if (_useRelease) {
					// In release projects, ids still used by the release state are kept even
					// though they are marked deleted.
					deletedIds.removeAll(_storeManager.getUsedIds(_projectId, storeType.getName(), true));
				}
				// Fixed ids are never archived or removed.
				deletedIds.removeAll(de.galbevo.storage.File.ALL_FIXED_IDS);
				Logging.logInfo("cleanUp (p=" + _projectId + ") found " + deletedIds.size() + " deleted ids for store '" + storeType.getName() + '\'', LOGGER);
				int counter = 0;
				for (final Long id : deletedIds) {
					counter++;
					// Logs progress once per 1000 ids, for example at 1000 and 2000 of 2500.
					if (counter % 1000 == 0) {
						Logging.logInfo("cleanUp (p=" + _projectId + ") processed " + counter + '/' + deletedIds.size() + " files in store '" + storeType.getName() + '\'', LOGGER);
					}
					for (final Type type : Types.getAllTypes()) {
						if (Types.isInternal(type)) {
							continue;
						}

						if (Thread.currentThread().isInterrupted()) {
							Logging.logInfo("Clean up interrupted", LOGGER);
							// Leaves every loop, but control still reaches the finish log and
							// returns the partial counts with completed set to true.
							break l1;
						}

						final Pair<de.galbevo.storage.File, List<Long>> entryParameters;
						// For XML node types the pair gathers every revision id (value) and the
						// file with the highest revision (key); other types get null so the
						// listener skips that bookkeeping.
						if (StoreUtil.XML_NODE_TYPES.contains(type)) {
							entryParameters = Pair.create(null, new ArrayList<Long>());
						} else {
							entryParameters = null;
						}

						_repositoryManager.iterateFiles(_projectId, id, type, new FileListener() {
							@Override
							public boolean nextFile(final de.galbevo.storage.File file) throws IOException {
								if (file.getId() != id) {
									throw new IllegalStateException("Unexpected file id, " + file.getId() + " is not deleted!");
								}

								if (entryParameters != null) {
									entryParameters.getValue().add(file.getRevisionId());
									if ((entryParameters.getKey() == null) || (entryParameters.getKey().getRevisionId() < file.getRevisionId())) {
										entryParameters.setKey(file);
									}
								}

								// The length is read before deletion and added to the totals even
								// if the copied content differs in size.
								final long length = _repositoryManager.getLength(_projectId, file);
								archive(file, length);
								_fileCount++;
								_byteCount += length;
								// Deletion comes after archiving, so an IOException from archive
								// leaves this revision in the repository.
								_repositoryManager.deleteFile(_projectId, file);
								return true;
							}
						});

						// Only written when the listener saw at least one file for this id and
						// type.
						if ((entryParameters != null) && (entryParameters.getKey() != null)) {
							final de.galbevo.storage.File file = entryParameters.getKey();
							// Element info is read at the newest revision that was seen.
							final Revision revision = _repositoryManager.getRevision(_projectId, file.getRevisionId());
							if (storeType != null) {
								try {
									final ElementInfoImpl elementInfo = _storeManager.getElementInfo(revision, _projectId, storeType.getName(), file.getId());
									final long[] revisionIds = new long[entryParameters.getValue().size()];
									for (int i = 0; i < revisionIds.length; i++) {
										revisionIds[i] = entryParameters.getValue().get(i);
									}
									_archiveManager.createElementEntry(_projectId, _archive.getId(), elementInfo, ElementEntry.Type.DELETED, revisionIds);
								} catch (final ElementNotFoundException e) {
									Logging.logError("Element with id " + file.getId() + " not found in " + storeType.getName() + " for revision " + file.getRevisionId() + '!', LOGGER);
								} catch (Throwable t) {
									Logging.logError("Error creating archive db entry for id " + file.getId() + ", store=" + storeType.getName() + ", revision=" + file.getRevisionId() + " - " + t, t, LOGGER);
								}
							} else {
								Logging.logError("No store type for storage type: " + type.toDebugString(), LOGGER);
							}
						}
					}
				}
				Logging.logInfo("cleanUp (p=" + _projectId + ") finished cleanup for store '" + storeType.getName() + "' -> " + counter + " files cleaned", LOGGER);
			}
			Logging.logInfo("finished cleanUp (p=" + _projectId + ')', LOGGER);
			completed = true;
			return Pair.create(_fileCount, _byteCount);
		} finally {
			try {
				// Runs on success, interruption and failure alike, so the counts reached so far
				// are always stored.
				closeArchive();
			} catch (final Exception e) {
				// ignored only if the run already failed
				if (completed) {
					throw e;
				}
			}
		}
	}

	/**
	 * Closes an archive left by an earlier run and ignores any close error before clearing the
	 * state.
	 */
	private void reset() {
		try {
			closeArchive();
		} catch (final Exception ignore) {
		}
		_archiveOut = null;
		_archive = null;
		_fileCount = 0;
		_byteCount = 0;
	}

	private void archive(final de.galbevo.storage.File file, final long size) throws IOException {
		if ((_archiveOut == null) || (_archive == null)) {
			// Opens the archive lazily on the first file of a run.
			openArchive();
		}
		final Type type = file.getType();
		_buffer.reset();
		final InputStream in = _repositoryManager.getContentStream(_projectId, file.getRevisionId(), type, file.getId());
		// A null stream yields an empty entry of length 0.
		if (in != null) {
			FileUtilities.copyStream(in, _buffer, true);
		}
		// Slashes in the type name become '$' so the type stays one path level, e.g. type "a/b",
		// id 42, revision 7 gives "repository/a$b/42_7".
		final String entryName = "repository/" + type.toString().replace('/', '$') + '/' + file.getId() + '_' + file.getRevisionId();
		// The entry length comes from the copied bytes, not the repository size; a difference is
		// only logged as a warning.
		_archiveOut.putNextEntry(entryName, _buffer.getLength());
		if (size != _buffer.getLength()) {
			Logging.logWarning("Size mismatch for file " + entryName + ", " + size + " != " + _buffer.getLength(), LOGGER);
		}
		_buffer.writeBack(_archiveOut);
		_archiveOut.closeEntry();
	}

	private void openArchive() throws IOException {
		final File archiveDir = _archiveFile.getParentFile();
		if (!archiveDir.exists()) {
			archiveDir.mkdirs();
		}
		// Archive output goes to the configured file, with the parent directories created first if
		// needed.
		_archiveOut = new TgzOutputStream(_archiveFile, 1073741824L);
		// The database record is named after the archive file and timestamped with the current
		// time.
		_archive = _archiveManager.createArchive(_projectId, _archiveFile.getName(), System.currentTimeMillis());
	}

	/**
	 * Stores the counts before closing the archive database; the fields themselves are cleared
	 * only by reset.
	 */
	private void closeArchive() throws IOException {
		if (_archiveOut != null) {
			_archiveOut.close();
		}
		if (_archive != null) {
			_archive.setEntryCount(_fileCount);
			_archive.setByteCount(_byteCount);
			_archiveManager.setArchive(_projectId, _archive);
			_archiveManager.closeArchiveDb(_projectId);
		}
	}
}
