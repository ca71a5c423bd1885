package de.galbevo.storage.backend;

import de.galbevo.common.util.Filter;
import de.galbevo.storage.File;
import de.galbevo.storage.FileContent;
import de.galbevo.storage.Repository;
import de.galbevo.storage.Revision;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Engine for file system.
 */
@SuppressWarnings({"InterfaceMethodCanBeFinal"})
public interface StorageBackend {

    /**
     * Name of the backend.
     *
     * @return backend identifier eg to identify the backend
     */
    String getBackendName();

    /**
     * Description of the backend.
     *
     * @return description
     */
    String getBackendDescription();

    /**
     * Open the content repository.
     *
     * @param repository base repository
     */
    void init(final Repository repository) throws IOException;

    /**
     * Close the content repository.
     *
     * @throws java.io.IOException if closing the repository cracked by error
     */
    void close() throws IOException;

    /**
     * Returns true, if the implementation is opened.
     * If it is not opened, init() must be called before use.
     */
    boolean isOpen();

    /**
     * Get file descriptor with this type and revision.
     *
     * @param id         file id
     * @param type       file type
     * @param revisionId revision id to start for lookup (content of this revision may be returned eg)
     * @return file or null, if not exists
     * @throws java.io.IOException if getting file cracked
     */
    File getFile(final long id, final Type type, final long revisionId) throws IOException;

    /**
     * Get file content with this type and revision.
     *
     * @param id         file id
     * @param type       file type
     * @param revisionId revision id to start for lookup (content of this revision may be returned eg)
     * @return file content or null, if not exists
     * @throws java.io.IOException if getting file cracked
     */
    FileContent getFileContent(final long id, final Type type, final long revisionId) throws IOException;

    /**
     * Get the nearest file descriptor for this key.
     *
     * @param id         file id
     * @param type       type hint of the next entry
     * @param revisionId revision id to start for searching the nearest file or file content
     * @return return the nearest file but there type is less than or equal this type
     * @throws java.io.IOException if getting file or file content cracked
     */
    File getNearestFile(final long id, final Type type, final long revisionId) throws IOException;

    /**
     * @param id         file id
     * @param type       file type
     * @param revisionId revision id to start for lookup (content of this revision may be returned eg)
     * @return return the nearest file content by given attributes or smaller
     * @throws java.io.IOException if getting file or file content cracked
     */
    FileContent getNearestFileContent(final long id, final Type type, final long revisionId) throws IOException;

    /**
     * Get all revisions for this file without versions under this revision id.
     *
     * @param file     file content to match revisions id
     * @param revision start {@link RevisionImpl} or descending version
     * @param count    max revisions to add to result list
     * @param filter   revision filter
     * @return list of version content (may by empty)
     * @throws java.io.IOException if getting revision cracked
     */
    List<RevisionImpl> getRevisions(
            File file, long revision, final int count, final Filter<Revision> filter) throws IOException;

    /**
     * Get file descriptor but create one if not exists.
     *
     * @param id         file id
     * @param type       file type
     * @param revisionId revision id to start for lookup
     * @return existing or new file descriptor
     * @throws java.io.IOException if creating the file cracked
     */
    File createFile(final long id, final Type type, final long revisionId) throws IOException;

    /**
     * Write the content to the file object. The content will be stored in compressed or/and encrypted format
     * eg, depending on this repository.
     *
     * @param id      file id
     * @param type    file type
     * @param revisionId revision id
     * @param contentLength optional content length to be apply for content storage (depending on backend compression)
     * @param content input stream to read the content from
     * @return the created file descriptor
     * @throws java.io.IOException if creating the file cracked
     */
    File createFile(long id, Type type, long revisionId, long contentLength, InputStream content) throws IOException;

    /**
     * Delete the file eg.
     *
     * @param file file descriptor
     * @return true, if this object existed, false, if this call do nothing
     * @throws java.io.IOException if deleting file cracked
     */
    boolean deleteFile(final File file) throws IOException;

    /**
     * Get the length of the file content (for reading).
     *
     * @param file file descriptor to get length from
     * @return length of the file (if exists, otherwise 0)
     * @throws java.io.IOException if getting the length cracked or file id doesn't exists
     */
    long getLength(File file) throws IOException;

    /**
     * Overwrite the file content by new stuff.
     *
     * @param file    file descriptor
     * @param offset  offset where to start (existing file)
     * @param content stream to copy
     * @throws java.io.IOException if setting the content cracked
     */
    void setFileContent(final File file, long offset, final InputStream content) throws IOException;

    /**
     * Scan files of an partition.
     *
     * @param parameters iteration parameters
     * @param listener  post processing filter
     * @throws java.io.IOException if getting the iterator cracked or invalid revision id
     */
    void iterateFiles(IterationParameters parameters, ListenerAdapter listener) throws IOException;

    /**
     * Delete all files and related caches from metadata, content and history.
     *
     * @throws java.io.IOException if clearing the storage cracked
     */
    void clear() throws IOException;

    /**
     * If supported, implementation should invoke commit on flush.
     */
    void flush();

}
