package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.storage.File;
import de.galbevo.storage.FileContentListener;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.MaxCountFileListener;
import de.galbevo.storage.RevisionImportListener;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileStore;
import java.util.Set;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Extends the abstract RepositoryManager by methods needed only for
 * server-side repository-handling.
 */
public interface ServerRepositoryManager extends RepositoryManager {
    /** The character encoding of the encryption key file. */
    String ENCRYPTION_KEYFILE_ENCODING = "UTF-8";


    /** The name of the internal low-IO queue. */
    String LOW_IO_QUEUE_NAME = "RepositoryLowIoQueue";


    /**
     * Visits the contents of the files of the given revision, beginning at startFile, and hands
     * each one to the listener.
     */
    public void iterateFileContents(long revisionId, File startFile,
                                    FileContentListener listener) throws IOException;

    /**
     * Visits the files of the given revision. fileId is a boxed Long, so callers may pass null;
     * how null is read is up to the implementation.
     */
    public void iterateAllFiles(long revisionId, Long fileId,
                                FileListener fileListener) throws IOException;

    /**
     * Scans a repository revision range, and exports its revisions into the given OutputStream.
     * @param repositoryId The id of the entry in the repository database.
     * @param firstRevision the first revision to backup (inclusive)
     * @param lastRevision the last revision to backup (inclusive)
     * @param out the stream to write the output to
     * @param listener a observer which is stopping iteration when maxCount is reached
     * @throws java.io.IOException Failed, for example, not enough space, etc...
     */
    void exportRevisions(long repositoryId, long firstRevision, long lastRevision, OutputStream out, MaxCountFileListener listener) throws IOException;

    /**
     * Scans a repository revision range, and exports its revisions into the given OutputStream.
     * @param repositoryId The id of the entry in the repository database.
     * @param revisionIds the revisions to backup
     * @param out the stream to write the output to
     * @param listener a observer which is stopping iteration when maxCount is reached
     * @throws java.io.IOException Failed, for example, not enough space, etc...
     */
    void exportRevisions(long repositoryId, Set<Long> revisionIds, OutputStream out, MaxCountFileListener listener) throws IOException;

    /**
     * Scans a repository revision range, and exports its revisions into the given OutputStream.
     * @param repositoryId The id of the entry in the repository database.
     * @param timeStamps the revisions timestamps to backup
     * @param out the stream to write the output to
     * @param listener a observer which is stopping iteration when maxCount is reached
     * @throws java.io.IOException Failed, for example, not enough space, etc...
     */
    void exportRevisionsByTimeStamp(long repositoryId, Set<Long> timeStamps, OutputStream out, MaxCountFileListener listener) throws IOException;

    /**
     * Imports revisions into a repository.
     * @param repositoryId The id of the entry in the repository database.
     * @param inputStream the stream to read the revision infos to import
     * @param maintainIds if <code>true</code> ids are tried to maintain
     * @throws java.io.IOException Failed, for example, not enough space, etc...
     */
    void importRevisons(long repositoryId, InputStream inputStream, boolean maintainIds) throws IOException;

    /**
     * Adjusts the revisions of a repository.
     * @param repositoryId The id of the entry in the repository database.
     * @param listener a observer which updates the current state of revision iterated and provides functionality to cancel the operation
     * @throws java.io.IOException Failed, for example, not enough space, etc...
     */
    void adjustRevisions(long repositoryId, RevisionImportListener listener) throws IOException;

    /**
     * Scans a repository revision range, and exports its tags into the given OutputStream.
     * @param repositoryId The id of the entry in the repository database.
     * @param firstTag the first revision tag to backup (inclusive)
     * @param lastTag the last revision tag to backup (inclusive)
     * @param out the stream to write the output to
     * @param listener a observer which is stopping iteration when maxCount is reached
     * @throws java.io.IOException Failed, for example, not enough space, etc...
     */
    void exportTags(long repositoryId, long firstTag, long lastTag, OutputStream out, MaxCountFileListener listener) throws IOException;

    /**
     * Scans a repository tag range, and exports its tags into the given OutputStream.
     * @param repositoryId The id of the entry in the repository database.
     * @param tagIds the tag ids to backup
     * @param out the stream to write the output to
     * @param listener a observer which is stopping iteration when maxCount is reached
     * @throws java.io.IOException Failed, for example, not enough space, etc...
     */
    void exportTags(long repositoryId, Set<Long> tagIds, OutputStream out, MaxCountFileListener listener) throws IOException;

    /**
     * Imports tags into a repository.
     * @param repositoryId The id of the entry in the repository database.
     * @param inputStream the stream to read the tag infos to import
     * @param maintainIds if <code>true</code> ids are tried to maintain
     * @throws java.io.IOException Failed, for example, not enough space, etc...
     */
    void importTags(long repositoryId, InputStream inputStream, boolean maintainIds) throws IOException;

    /**
     * Exports all actual content of a revision into a ZipStream.
     * @param repositoryId The id of the entry in the repository database.
     * @param revisionId the id of the revisions to backup
     * @param zipOut the stream to write the output to
     * @throws java.io.IOException Failed, for example, not enough space, etc...
     */
    void exportOldRevisionFiles(long repositoryId, long revisionId,
                                ZipOutputStream zipOut) throws IOException;

    /**
     * Imports bytes from the given ZIP archive, that were exported by a previous repository export.
     * @param repositoryId The id of the entry in the repository database.
     * @param zipIn the stream to read the revision data to import
     * @throws java.io.IOException Failed, for example, not enough space, etc...
     */
    void importRevisionFiles(long repositoryId, ZipInputStream zipIn) throws IOException;

    /**
     * Visits the files of the given type under baseId and reports each one to the listener.
     */
    void iterateFiles(long repositoryId, long baseId, Type type, FileListener listener) throws IOException;

    /**
     * Works like iterateFiles, but the listener receives file contents rather than file entries.
     */
    void iterateFileContents(long repositoryId, long baseId, Type type, FileContentListener listener) throws IOException;

    /**
     * True, if a project in completely readonly state.
     *
     * @param readonly {@code true} for setting RO
     */
    void setReadonly(boolean readonly);

    /**
     * Toggles meta data modification.
     * @param repositoryId The id of the entry in the repository database.
     * @param flag {@code true} = activate, {@code false} = de-activate
     */
    void toggleMetaDataModification(long repositoryId, boolean flag);

    /**
     * Get revision meta data.
     * @param repositoryId The id of the entry in the repository database.
     * @param id rev if to regard
     * @throws java.io.IOException Failed, for example, not enough space, etc...
     */
    RevisionMetaDataImpl getRevisionMetaData(long repositoryId, de.galbevo.storage.RevisionImpl id)
            throws IOException;

    /**
     * Set a revision operation.
     * @param repositoryId The id of the entry in the repository database.
     * @param revisionId The id of the version to modify
     * @param revOp The operation type
     * @param affectsMetainfo If {@code true} establish revision of already with meta files,
     *                        where the meta info is modified in the revision and unchanged
     *                        in the active version
     * @throws java.io.IOException Failed, for example, not enough space, etc...
     */
    void setRevisionOperation(final long repositoryId, final long revisionId,
                              final RevisionOperationImpl revOp,
                              final boolean affectsMetainfo)
            throws IOException;

    /**
     * Get a revision operation.
     * @param repositoryId The id of the entry in the repository database.
     * @param revisionId The id of the version to obtain the revision operation data for.
     * @throws java.io.IOException Failed, for example, not enough space, etc...
     */
    RevisionOperationImpl getRevisionOperation(final long repositoryId, final long revisionId) throws IOException;

    /**
     * Iterates files in a project maintaining active/inactive resources.
     *
     * @param repositoryId The id of the entry in the repository database.
     * @param fileBaseId Floating requested file id (baseId!)
     * @param type FileListener output filter
     * @param revisionId Request revision from RepositoryRevisions
     * @param includeInactive true for including inactive objects, else false (default behavior)
     * @param followRefs whether references are followed
     * @param listener Called during read lock for existing files
     * @throws java.io.IOException for general access, security and access problems
     */
    void iterateFiles(long repositoryId, long fileBaseId, Type type, long revisionId,
                      boolean includeInactive, boolean followRefs, FileListener listener)
            throws IOException;

    /**
     * returns a unique repository id that can be used for temporary purpose.
     *
     * @param repositoryId an existing repository
     * @return a temporary repository id
     */
    long getTemporaryRepository(long repositoryId);

    /**
     * removes a temporary repository
     *
     * @param repositoryId a repository id
     */
    void removeTemporaryRepository(long repositoryId) throws IOException;

    /**
     *
     * @param repositoryId  The id of the entry in the repository database.
     * @return the repositories file store
     */
    FileStore getFileStore(final long repositoryId) throws IOException;

    /**
     * The queue registered under LOW_IO_QUEUE_NAME. It is meant for work that should run on the
     * low-IO queue rather than the normal one.
     */
    public ExecutionManager.Queue getLowIoQueue();
}
