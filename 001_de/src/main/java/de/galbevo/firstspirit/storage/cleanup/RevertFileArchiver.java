/*
 * Reverts a project to a revision by deleting each repository file whose revision id is above it,
 * after writing that file's content into a tgz archive. revert() passes this object as the filter
 * to deleteFiles. accept archives a file and returns true only when archiving succeeded, so a file
 * that fails to archive is not accepted. The archive stream opens lazily on the first accepted
 * file. closeArchive stores the file and byte counters and the revert revision in the archive
 * record and closes the archive db. The counters and the stream are instance state shared by
 * revert, accept and reset.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.manager.ArchiveDTO;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.ServerArchiveManager;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.storage.FileFilter;
import de.galbevo.storage.Type;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This archiver archives and deletes all repository files newer than a given revision.
 */
public class RevertFileArchiver implements FileFilter {

    private static final Class<?> LOGGER = UnusedFileArchiver.class;

    private final long _projectId;

    private final long _revisionId;

    private final File _archiveFile;

    private final ArchiveDTO _archive;

    /**
     * Reused for every file: it is reset before each copy, so the full length is known before the
     * tar entry header is written.
     */
    private final FileBufferedOutputStream _buffer;

    private final ServerRepositoryManager _repositoryManager;

    private final ServerArchiveManager _archiveManager;

    private final ServerStoreManager _storeManager;

    /**
     * Stays null until accept archives the first file, so a revert that matches nothing never
     * creates the archive file.
     */
    private TgzOutputStream _archiveOut;

    /**
     * Counts only files that were archived successfully; revert returns it and closeArchive writes
     * it to the archive record.
     */
    private long _fileCount;

    private long _byteCount;

    /**
     * Creates a file archiver.
     *
     * @param managerProvider the manager provider
     * @param projectId       the project id
     * @param revisionId      the revision id
     * @param archiveFile     the target file for the archive
     * @param archive         the resulting archive data
     */
    public RevertFileArchiver(ManagerProvider managerProvider, long projectId, long revisionId, File archiveFile, ArchiveDTO archive) {
        this._projectId = projectId;
        this._revisionId = revisionId;
        this._archiveFile = archiveFile;
        this._archive = archive;
        final ProjectManager projectManager = managerProvider.getManager(ProjectManager.class);
        final ProjectDTO project = projectManager.getProject(_projectId);

        if (project == null) {
            // An unknown project fails before any manager is fetched or the archive record is
            // touched.
            throw new IllegalArgumentException("Project with id " + _projectId + " not found!");
        }

        _buffer = new FileBufferedOutputStream();
        _repositoryManager = managerProvider.getManager(ServerRepositoryManager.class);
        _archiveManager = managerProvider.getManager(ServerArchiveManager.class);
        _storeManager = managerProvider.getManager(ServerStoreManager.class);

        //
        // init archiver
        //
        reset();
    }

    /**
     * Iterates through all files to revert
     * everything after the current revision.
     *
     * @return archived file count and byte count
     * @throws IOException if the repository access fails
     */
    public Pair<Long, Long> revert() throws IOException {
        // Clears counters and closes any stream left from an earlier call before the new run.
        reset();
        boolean completed = false;
        Logging.logInfo("starting revert to revision " + _revisionId + " (p=" + _projectId + ')', LOGGER);
        try {
            // Each file is offered to accept while it is being deleted; a false result keeps the
            // file.
            _repositoryManager.deleteFiles(_projectId, true, this);
            Logging.logInfo("finished revert to revision " + _revisionId + " (p=" + _projectId + ')', LOGGER);
            // Stores are reset and the repository is closed only after deleteFiles returns
            // normally.
            _storeManager.resetProjectStores(_projectId);
            _repositoryManager.closeRepository(_projectId);
            completed = true;
            return Pair.create(_fileCount, _byteCount);
        } finally {
            // A close error is rethrown only after a successful run; after a failure the original
            // exception propagates and the close error is dropped.
            try {
                // ensure that archive is correctly closed
                closeArchive();
            } catch (Exception e) {
                // ignored only if the run already failed
                if (completed) {
                    throw e;
                }
            }
        }
    }

    /**
     * Errors while closing are swallowed here, so reset cannot fail.
     */
    private void reset() {
        try {
            closeArchive();
        } catch (Exception e) {
            // ignore
        }
        _archiveOut = null;
        _fileCount = 0;
        _byteCount = 0;
    }

    private void archive(de.galbevo.storage.File file, long size) throws IOException {
        if (_archiveOut == null) {
            openArchive();
        }

        final Type type = file.getType();

        _buffer.reset();
        // A null content stream leaves the buffer empty, giving a zero-length entry and a size
        // mismatch warning when size is nonzero.
        final InputStream in = _repositoryManager.getContentStream(_projectId, file.getRevisionId(), type, file.getId());
        if (in != null) {
            FileUtilities.copyStream(in, _buffer, true);
        }

        // Slashes in the type string become '$' so a type adds only one directory level; type
        // "a/b", id 7 and revision 12 give "repository/a$b/7_12".
        final String entryName = "repository/" + type.toString().replace('/', '$') + '/' + file.getId() + '_' + file.getRevisionId();
        // The entry header needs the length up front, which is why the whole content is buffered
        // first.
        _archiveOut.putNextEntry(entryName, _buffer.getLength());
        // A mismatch is only logged; the buffered length is what is written and counted in the
        // archive.
        if (size != _buffer.getLength())
            Logging.logWarning("Size mismatch for file " + entryName + ", " + size + " != " + _buffer.getLength(), LOGGER);
        _buffer.writeBack(_archiveOut);
        _archiveOut.closeEntry();

        //TODO check for different version of the file
        if (Type.REVISION_TYPE.equals(file.getType())) {
            // Revision files also get their revision metadata recorded in the archive db under
            // this archive's id.
            final Revision revision = _repositoryManager.getRevision(_projectId, file.getRevisionId());
            _archiveManager.createRevisionEntry(_projectId, _archive.getId(), revision);
        }
    }

    private void openArchive() throws IOException {
        _archiveOut = new TgzOutputStream(_archiveFile, 1024L * 1024L * 1024L /* 1GB */);
    }

    private void closeArchive() throws IOException {
        if (_archiveOut != null) {
            _archiveOut.close();
        }
        //write result to archive db.
        if (_archive != null) {
            _archive.setEntryCount(_fileCount);
            _archive.setByteCount(_byteCount);
            _archive.setRevertRevisionId(_revisionId);
            _archiveManager.setArchive(_projectId, _archive);
            _archiveManager.closeArchiveDb(_projectId);
        }
    }

    @Override
    public boolean accept(de.galbevo.storage.File file) {
        // Only revisions above the target are archived and accepted; all others are kept.
        if (file.getRevisionId() > _revisionId) {
            // Also fires at count 0, on the first candidate; because the count grows only on
            // success, a failed file can repeat the same progress line.
            if (_fileCount % 1000 == 0) {
                Logging.logInfo("revert (p=" + _projectId + ") processed " + _fileCount + " files, " + _byteCount + " bytes", LOGGER);
            }
            try {
                // revert entries in revision > current revision
                final long length = _repositoryManager.getLength(_projectId, file);
                archive(file, length);
                // Counters change only after the file has been written to the archive.
                ++_fileCount;
                _byteCount += length;
                return true;
            } catch (IOException e) {
                // A failed read or write is logged and the method returns false, so that file is
                // not deleted.
                Logging.logError("Error deleting file id=" + file.getId() + ", type="
                        + file.getType().toDebugString() + ", revisionId="
                        + file.getRevisionId() + " - " + e, e, LOGGER);
            }
        }
        return false;
    }
}
