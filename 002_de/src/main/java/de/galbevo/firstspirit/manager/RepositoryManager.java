package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.server.storemanagement.NearestFileProvider;
import de.galbevo.firstspirit.storage.ContentMetaData;
import de.galbevo.firstspirit.storage.RepositoryConversionException;
import de.galbevo.firstspirit.storage.RepositoryConversionProgress;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.RevisionMetaDataImpl;
import de.galbevo.storage.File;
import de.galbevo.storage.FileFilter;
import de.galbevo.storage.FileIterationParameters;
import de.galbevo.storage.RepositoryProperties;
import de.galbevo.storage.Tag;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>The <code>RepositoryManager</code> provides access to the methods needed for revision and file handling.
 * A revision holds a collection of file version (i.e. content). Since revisions of different files may overlap
 * in time (e.g. multiple versions of the same file), the concept of a <i>consistent revision</i> is used to group
 * all those revisions belonging to the same point in time. Therefore, only consistent revisions should be used
 * with this manager as arguments.</p>
 *
 */
@PublicManager
public interface RepositoryManager extends NearestFileProvider {

    /**
     * The name of this manager.
     */
    String NAME = "RepositoryManager";

    /**
     * The subdirectory for repository files that the manager accesses.
     */
    String REPOSITORY_DIR = "repository";

    /**
     * Project Id denoting the server repository (see {@link #getTags(long, long, int)} or
     * {@link #getTagsForRevision(long, long)}).
     */
    long SERVER_REPOSITORY = 0;

    /**
     * Name of the repository viewer change event.
     */
    String REPOSITORY_VIEWER_CHANGE = "RepositoryViewerChange";

    /**
     * Common prefix to be used for the names of all properties which are dedicated to the repository.
     *
     * @see #PROPERTY_FILE_NAME
     */
    String PROPERTY_PREFIX = "repository.";

    /**
     * Name of the property to set  timeout of repository transactions.
     */
    String PROPERTY_TIMEOUT = "txTimeout";

    /**
     * Name of the repository properties file.
     *
     * @see #PROPERTY_PREFIX
     */
    String PROPERTY_FILE_NAME = PROPERTY_PREFIX + "ini";

    /**
     * Closes the repository of the given project.
     *
     * @param projectId Project Id.
     * @throws IOException Is thrown in case of an I/O error.
     */
    void closeRepository(long projectId) throws IOException;

    /**
     * Returns list of all (globally) defined tags whose id is greater or equal to the given <code>lastId</code>.
     *
     * @param projectId Project Id.
     * @param lastId    As mentioned above only tags with getId() >= lastId are considered (use <code>0</code> in order to get a list of all tags).
     * @param limit     The maximum number of tags being read starting with the given <code>lastId</code>.
     * @return List of tags.
     * @throws IOException Is thrown in case of an I/O error (revision data cannot be read from underlying repository).
     * @see #getTagsForRevision(long, long)
     */
    @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE_SPEED)
    List<Tag> getTags(long projectId, long lastId, int limit) throws IOException;

    /**
     * <p>Returns list of tags assigned to the revision of given id.</p>
     *
     * @param projectId  Project Id.
     * @param revisionId Id of the revision.
     * @return List of tags.
     * @throws IOException Is thrown in case of an I/O error (revision data cannot be read from underlying repository).
     * @see #getTags(long, long, int)
     */
    @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE_SPEED)
    List<Tag> getTagsForRevision(long projectId, long revisionId) throws IOException;

    /**
     * Returns the tags assigned to revisions starting from the given <code>lastId</code>.
     *
     * @param projectId Project Id.
     * @param lastId    Id to start from.
     * @param limit     The maximum number of tags being read starting with the given <code>lastId</code>.
     * @return List of tags.
     * @throws IOException Is thrown in case of an I/O error (revision data cannot be read from underlying repository).
     */
    @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE_SPEED)
    List<Tag> getTagsForRevisions(long projectId, long lastId, int limit) throws IOException;

    /**
     * <p>Creates a new Tag for the given revision.</p>
     *
     * @param projectId  Project Id.
     * @param revisionId Revision id.
     * @param user       Tag's user.
     * @param name       Tag's name.
     * @param comment    Tag's comment.
     * @param custom     Custom properties of the tag.
     * @return Newly created tag.
     * @throws IOException Is thrown in case of an I/O error (revision data cannot be read from underlying repository).
     */
    Tag createTag(long projectId, long revisionId, String user, String name, String comment, Map<String, String> custom) throws IOException;

    /**
     * <p>Removes a tag from the repository.</p>
     *
     * @param projectId Project Id.
     * @param tag       The tag to be deleted.
     * @throws java.io.IOException Is thrown in case of an I/O error (revision data cannot be read from underlying repository).
     * @see #createTag(long, long, String, String, String, java.util.Map)
     */
    void deleteTag(long projectId, Tag tag) throws IOException;

    /**
     * <p>For every stored branch currently active the latest revision is assembled to a list of revisions.</p>
     *
     * @param projectId Project Id.
     * @return List of active revisions.
     * @throws IOException Is thrown in case of an I/O error (e.g. if no active revision can be found)
     * @see #getLatestRevision(long)
     */
    List<RevisionImpl> getLatestRevisions(long projectId) throws IOException;

    /**
     * <p>Returns the latest valid revision.</p>
     *
     * @param projectId Project Id.
     * @return Latest valid revision.
     * @throws IOException Is thrown in case of an I/O error (e.g. if no active revision can be found)
     * @see #getLatestRevisions(long)
     */
    RevisionImpl getLatestRevision(long projectId) throws IOException;

    /**
     * <p>Returns the latest revision if the repository is open.</p>
     *
     * @param projectId Project Id.
     * @return Latest revision.
     * @throws java.io.IOException Is thrown in case of an I/O error (e.g. if no active revision can be found)
     * @see #getLatestRevisions(long)
     */
    RevisionImpl getLatestRevisionIfRepositoryIsOpen(long projectId) throws IOException;

    /**
     * <p>Returns the latest closed revision.</p>
     *
     * @param projectId Project Id.
     * @return Latest closed revision.
     * @throws IOException Is thrown in case of an I/O error (e.g. if no active revision can be found)
     * @see #getLatestRevisions(long)
     */
    RevisionImpl getLatestClosedRevision(long projectId) throws IOException;

    /**
     * <p>Creates a <i>consistent</i> revision in the repository (state <i>open</i>).</p>
     *
     * @param projectId Project Id.
     * @param user      User responsible for creating the revision.
     * @param comment   Optional comment.
     * @return The new revision.
     * @throws IOException Is thrown in case of an I/O error (e.g. if a lock on the underlying repository
     *                     cannot be obtained).
     * @see #commitRevision(long, long)
     * @see #abortRevision(long, long, String)
     */
    RevisionImpl createRevision(long projectId, String user, String comment) throws IOException;

    /**
     * <p>Commits a <i>consistent</i> revision in the repository (state <i>open</i>).</p>
     *
     * @param projectId  Project Id.
     * @param idRevision ID of the revision to be committed.
     * @return The commited revision.
     * @throws IOException Is thrown in case of an I/O error (e.g. if a lock on the underlying repository
     *                     cannot be obtained).
     * @see #createRevision(long, String, String)
     * @see #abortRevision(long, long, String)
     */
    RevisionImpl commitRevision(long projectId, long idRevision) throws IOException;

    /**
     * <p>Aborts a revision.
     * Note: The revision has to be in state <i>open</i>.</p>
     *
     * @param projectId  Project Id.
     * @param idRevision ID of the revision that failed or that has to be aborted.
     * @param reason     Explanation for the aborted revision.
     * @throws IOException Is thrown in case of an I/O error (e.g. if an uncommitted revision cannot be found).
     * @see #createRevision(long, String, String)
     * @see #commitRevision(long, long)
     */
    void abortRevision(long projectId, long idRevision, String reason) throws IOException;

    /**
     * <p>Gets a versioned <code>File</code> from the underlying repository.</p>
     *
     * @param projectId  Project Id.
     * @param idRevision ID of the consistent revision to be used.
     * @param type       File {@linkplain TypedProperty#type type}.
     * @param idFile     ID of the file to be retrieved.
     * @return A versioned file.
     * @throws IOException Is thrown in case of an I/O error (e.g. when using an invalid revision and/or file id).
     */
    File getFile(long projectId, long idRevision, Type type, long idFile) throws IOException;

    /**
     * <p>Gets the contents of a versioned file in the form of a <code>byte</code> array.</p>
     *
     * @param projectId  Project Id.
     * @param idRevision ID of the consistent revision to be used.
     * @param type       File {@linkplain TypedProperty#type type}.
     * @param idFile     ID of the file to be retrieved.
     * @return A <code>byte</code> array storing the contents of the file.
     * @throws IOException Is thrown in case of an I/O error (e.g. when using an invalid revision and/or file id).
     */
    byte[] getContent(long projectId, long idRevision, Type type, long idFile) throws IOException;

    /**
     * <p>Gets the contents of a versioned file in the form of a <code>String</code>.</p>
     *
     * @param projectId  Project Id.
     * @param idRevision ID of the consistent revision to be used.
     * @param type       File {@linkplain TypedProperty#type type}.
     * @param idFile     ID of the file to be retrieved.
     * @return A <code>String</code> storing the contents of the file.
     * @throws IOException Is thrown in case of an I/O error (e.g. when using an invalid revision and/or file id).
     */
    String getContentString(long projectId, long idRevision, Type type, long idFile) throws IOException;

    /**
     * <p>Gets the contents of a versioned file in the form of an <code>InputStream</code>.</p>
     *
     * @param projectId  Project Id.
     * @param idRevision ID of the consistent revision to be used.
     * @param type       File {@linkplain TypedProperty#type type}.
     * @param idFile     ID of the file to be retrieved.
     * @return A <code>InputStream</code> storing the contents of the file.
     * @throws IOException Is thrown in case of an I/O error (e.g. when using an invalid revision and/or file id).
     */
    InputStream getContentStream(long projectId, long idRevision, Type type, long idFile) throws IOException;

    /**
     * <p>Gets a versioned file from the underlying repository with a given revision close to and less or equal
     * to the given revision.</p>
     *
     * @param projectId Project Id.
     * @param idRevision     ID of the consistent revision.
     * @param fileId         ID of the file to be retrieved.
     * @param type          File {@linkplain TypedProperty#type type}.
     * @return Returns the file.
     * @throws IOException Is thrown in case of an I/O error.
     */
    @Override
    File getNearestFile(long projectId, long idRevision, Type type, long fileId) throws IOException;

    /**
     * <p>Gets the contents of a versioned file in the form of a <code>byte</code> array with a given
     * revision close to and less or equal to the given revision.</p>
     *
     * @param projectId Project Id.
     * @param type      File {@linkplain TypedProperty#type type}.
     * @param fileId    ID of the file to be retrieved.
     * @param idRevision     ID of the consistent revision.
     * @return Returns the file content.
     * @throws IOException Is thrown in case of an I/O error.
     */
    byte[] getNearestContent(long projectId, long idRevision, Type type, long fileId) throws IOException;

    /**
     * <p>Gets the contents of a versioned file in the form of a <code>String</code> with a given
     * revision close to and less or equal to the given revision.</p>
     *
     * @param projectId Project Id.
     * @param type      File {@linkplain TypedProperty#type type}.
     * @param fileId    ID of the file to be retrieved.
     * @param idRevision     ID of the consistent revision.
     * @return Returns the file content.
     * @throws IOException Is thrown in case of an I/O error.
     */
    String getNearestContentString(long projectId, long idRevision, Type type, long fileId) throws IOException;

    /**
     * <p>Gets the most recent file from the underlying repository.</p>
     *
     * @param projectId Project Id.
     * @param type      File {@linkplain TypedProperty#type type}.
     * @param fileId    ID of the file to be retrieved.
     * @return Returns the file's most recent version.
     * @throws IOException Is thrown in case of an I/O error.
     */
    File getLatestFile(long projectId, Type type, long fileId) throws IOException;

    /**
     * <p>Gets the contents of the most recent file in the form of a <code>byte</code> array.</p>
     *
     * @param projectId Project Id.
     * @param type      File {@linkplain TypedProperty#type type}.
     * @param fileId    ID of the file to be retrieved.
     * @return Returns the file's most recent version.
     * @throws IOException Is thrown in case of an I/O error.
     * @see #getLatestFile(long, Type, long)
     * @see #getLatestRevisions(long)
     */
    byte[] getLatestContent(long projectId, Type type, long fileId) throws IOException;

    /**
     * <p>Gets the contents of the most recent file in the form of a <code>String</code>.</p>
     *
     * @param projectId Project Id.
     * @param type      File {@linkplain TypedProperty#type type}.
     * @param fileId    ID of the file to be retrieved.
     * @return Returns the file's most recent version.
     * @throws IOException Is thrown in case of an I/O error.
     * @see #getLatestFile(long, Type, long)
     * @see #getLatestRevisions(long)
     */
    String getLatestContentString(long projectId, Type type, long fileId) throws IOException;

    /**
     * <p>Returns the list of revisions of a file starting from a given revision.</p>
     *
     * @param projectId  Project Id.
     * @param file       The {@link de.galbevo.storage.File} to get revisions for.
     * @param idRevision The revision to begin with.
     * @param limit      The limit to retrieve revisions.
     * @param filter     The filter to filter revisions.
     * @return List of revisions.
     * @throws IOException Is thrown in case of an I/O error.
     */
    List<RevisionImpl> getRevisions(long projectId, File file, long idRevision, int limit, Filter<Revision> filter) throws IOException;

    /**
     * Retrieves all nearest files depending on a given type and a file id.
     *
     * @param projectId     Project Id.
     * @param idRevision    ID of the consistent revision.
     * @param idFile        ID of the file to be examined.
     * @param type          File {@linkplain TypedProperty#type type}.
     * @return A list of nearest files.
     * @throws IOException Is thrown in case of an I/O error.
     */
    List<File> listNearestFiles(long projectId, long idRevision, long idFile, Type type) throws IOException;

    /**
     * <p>Creates a versioned <code>File</code> in the underlying repository.</p>
     *
     * @param projectId  Project Id.
     * @param idRevision ID of the consistent revision.
     * @param type       File {@linkplain TypedProperty#type type}.
     * @param idFile     ID of the file to be retrieved.
     * @return Returns the file.
     * @throws IOException Is thrown in case of an I/O error (e.g. when using an invalid idRevision and/or file id).
     * @see #commitRevision(long, long)
     * @see #setContent(long, de.galbevo.storage.File, String)
     * @see #setContent(long, de.galbevo.storage.File, byte[])
     * @see #setContent(long, de.galbevo.storage.File, long, java.io.InputStream)
     */
    File createFile(long projectId, long idRevision, Type type, long idFile) throws IOException;

    /**
     * <p>Gets a writable <code>File</code> from the underlying repository. If a proper version already exists,
     * it is returned, otherwise a new version will be created.</p>
     *
     * @param projectId  Project Id.
     * @param type       File {@linkplain TypedProperty#type type}.
     * @param fileId     ID of the file to be used.
     * @param idRevision ID of the consistent revision to get the file for.
     * @return A versioned file.
     * @throws IOException Is thrown in case of an I/O error (e.g. when using an invalid revision and/or file id).
     * @see #commitRevision(long, long)
     * @see #setContent(long, de.galbevo.storage.File, String)
     * @see #setContent(long, de.galbevo.storage.File, byte[])
     * @see #setContent(long, de.galbevo.storage.File, long, java.io.InputStream)
     */
    File getCreateFile(long projectId, long idRevision, Type type, long fileId) throws IOException;

    /**
     * <p>Tries to deletes a file from the repository.</p>
     *
     * @param projectId Project Id.
     * @param file      The {@link de.galbevo.storage.File} to be deleted.
     * @return <code>true</code> if the file could be deleted or <code>false</code> otherwise.
     * @throws IOException Is thrown in case of an I/O error (e.g. when using an invalid file).
     */
    boolean deleteFile(long projectId, File file) throws IOException;

    /**
     * <p>Creates a new <code>Revision</code> from the given revision.</p>
     *
     * @param projectId Project Id.
     * @param user      User responsible for creating the revision.
     * @param idRevision     ID of the consistent revision to be copied.
     * @return The new Revision.
     * @throws IOException Is thrown in case of an I/O error (e.g. when using an invalid revision id).
     */
    RevisionImpl revert(long projectId, String user, long idRevision) throws IOException;

    /**
     * Remove files from the respository.
     *
     * @param hardRemove To do a complete removal of files from the disk.
     * @param filter     The filter to use to identify the files to delete.
     * @param projectId  Project Id.
     * @return The number of removed files.
     * @throws IOException Is thrown in case of an I/O error.
     */
    int deleteFiles(long projectId, boolean hardRemove, FileFilter filter) throws IOException;

    /**
     * Returns the length of a file.
     *
     * @param file      The file to check.
     * @param projectId Project Id.
     * @return The full length of the file.
     * @throws IOException Is thrown in case of an I/O error.
     */
    long getLength(long projectId, File file) throws IOException;

    /**
     * <p>Sets the contents of a versioned file from a <code>String</code>.</p>
     *
     * @param projectId Project Id.
     * @param file      The file to change.
     * @param content   The current content.
     * @throws IOException Is thrown in case of an I/O error.
     */
    void setContent(long projectId, File file, String content) throws IOException;

    /**
     * <p>Sets the contents of a versioned file from a <code>byte</code> array.</p>
     *
     * @param projectId Project Id.
     * @param file      The file to change.
     * @param content   The current content.
     * @throws IOException Is thrown in case of an I/O error.
     */
    void setContent(long projectId, File file, byte[] content) throws IOException;

    /**
     * <p>Sets the binary contents of a versioned file.</p>
     *
     * @param projectId Project Id.
     * @param file      The file to change.
     * @param length    The length of the stream.
     * @param content   The current content.
     * @throws IOException Is thrown in case of an I/O error.
     */
    void setContent(long projectId, File file, long length, InputStream content) throws IOException;

    /**
     * <p>Cleanup old revision files.</p>
     *
     * @param projectId  ID of the project.
     * @param idRevision The base revision.
     * @throws IOException Is thrown in case of an I/O error.
     */
    void removeOldRevisionFiles(long projectId, long idRevision) throws IOException;

    /**
     * <p>Cleanup unused files. All files that are not belonging to the mentioned list of file ids
     * are removed.</p>
     *
     * @param projectId ID of the project.
     * @param fileIds   IDs of the files to keep.
     * @throws IOException Is thrown in case of an I/O error.
     */
    void removeUnusedFiles(long projectId, Set<Long> fileIds) throws IOException;

    /**
     * <p>Returns a consistent revision which was valid for the given date.</p>
     *
     * @param projectId Project Id.
     * @param date      Date the revision needs to be valid for.
     * @return The revision which was valid for the given date.
     * @throws IOException Is thrown in case of an I/O error (revision data cannot be read from underlying repository).
     * @see #getRevision(long, long)
     */
    RevisionImpl getRevision(long projectId, Date date) throws IOException;

    /**
     * <p>Returns a consistent revision by the given ID.</p>
     *
     * @param projectId  Project Id.
     * @param idRevision Id of the revision to be retrieved.
     * @return The revision with the given ID.
     * @throws IOException Is thrown in case of an I/O error (revision data cannot be read from underlying repository).
     * @see #getRevision(long, Date)
     */
    RevisionImpl getRevision(long projectId, long idRevision) throws IOException;

    /**
     * <p>Returns a consistent revision by the given ID.</p>
     *
     * @param idProject  Project of the project.
     * @param idRevision Id to be search for.
     * @return The matching revision.
     * @throws IOException Is thrown in case of an I/O error (revision data cannot be read from underlying repository).
     */
    RevisionImpl getMatchingRevision(long idProject, long idRevision) throws IOException;

    /**
     * <p>Returns the Meta data for a revision as saved in the repository.</p>
     *
     * @param idProject  Project of the project.
     * @param idRevision Id to be search for.
     * @throws IOException Is thrown in case of an I/O error (revision data cannot be read from underlying repository).
     */
    RevisionMetaDataImpl getRevisionMetaData(long idProject, long idRevision) throws IOException;

    /**
     * <p>Touches the given revision.</p>
     *
     * @param idProject  Project of the project.
     * @param idRevision Id to be handle.
     * @throws IOException Is thrown in case of an I/O error (revision data cannot be read from underlying repository).
     */
    void touchRevision(long idProject, long idRevision) throws IOException;

    /**
     * <p>Touches the given revisions.</p>
     *
     * @param idProject   Project of the project.
     * @param idRevisions Ids of the revisions to be handled.
     * @throws IOException Is thrown in case of an I/O error (revision data cannot be read from underlying repository).
     */
    void touchRevisions(long idProject, Collection<Long> idRevisions) throws IOException;

    /**
     * <p>Sets the content of a versioned file from a <code>String</code> object.</p>
     *
     * @param idProject Project Id.
     * @param source Meta-data describing the file to set the content for.
     * @param content   The content to be used as new contents of the file.
     * @param file      The file to be updated.
     * @throws IOException Is thrown in case of an I/O error.
     */
    void setContent(long idProject, ContentMetaData<?> source, File file, String content) throws IOException;

    /**
     * <p>Sets the content of a versioned file from a <code>byte</code> array.</p>
     *
     * @param idProject Project Id.
     * @param source Meta-data describing the file to set the content for.
     * @param content   The content to be used as new contents of the file.
     * @param file      The file to be updated.
     * @throws IOException Is thrown in case of an I/O error.
     */
    void setContent(long idProject, ContentMetaData<?> source, File file, byte[] content) throws IOException;

    /**
     * <p>Iterate files from the repository.</p>
     *
     * @param idProject  Project Id.
     * @param parameters The requested iterating parameter.
     * @return A stream of the iterated files.
     */
    InputStream iterateAllFiles(long idProject, FileIterationParameters parameters) throws IOException;

    /**
     * <p>Get the actual repository lock state.
     * Respect this state and do not execute any repository commands.</p>
     *
     * @return Is the repository readonly.
     */
    boolean isReadonly();

    /**
     * <p>Clears the repository of the given project.</p>
     *
     * @param idProject Project Id.
     * @throws IOException Is thrown in case of an I/O error.
     */
    void clear(long idProject) throws IOException;

    /**
     * <p>Gets a writable <code>File</code> from the underlying repository. If a proper version already exists,
     * it is returned, otherwise a new version will be created.</p>
     *
     * @param idProject  Project Id.
     * @param type       File {@linkplain TypedProperty#type type}.
     * @param fileId     ID of the file to be used.
     * @param revision   The consistent revision to get the file for.
     * @return A versioned file.
     * @throws IOException Is thrown in case of an I/O error (e.g. when using an invalid revision and/or file id).
     * @see #commitRevision(long, long)
     * @see #setContent(long, de.galbevo.storage.File, String)
     * @see #setContent(long, de.galbevo.storage.File, byte[])
     * @see #setContent(long, de.galbevo.storage.File, long, java.io.InputStream)
     */
    File getCreateFile(long idProject, de.galbevo.storage.RevisionImpl revision, Type type, long fileId) throws IOException;

    /**
     * Returns the properties of the repository as described in {@linkplain de.galbevo.storage.RepositoryProperties}.
     *
     * @param idProject The project ID.
     * @return A {@link java.util.Map} of property names and values.
     */
    Map<String, String> getRepositoryProperties(long idProject) throws IOException;

    /**
     * Updates the specified repository properties.
     *
     * @param idProject The project ID.
     * @param properties {@link java.util.Map} of property names and their (new) values.
     */
    void setRepositoryProperties(long idProject, Map<String, String> properties) throws IOException, RepositoryConversionException;

    /**
     * Starts a repository conversion.
     *
     * @param properties The properties of the repository configuration file.
     * @param rollback <code>true</code> if changes are to be rolled back if an error occurs, <code>false</code> otherwise.
     * @return The progress of the conversion.
     */
    ServerActionHandle<RepositoryConversionProgress, Boolean> startRepositoryConversion(long idProject, Map<String, String> properties, boolean rollback) throws IOException;

    /**
     * Returns the available back ends.
     *
     * @return A list of back ends.
     */
    List<RepositoryProperties.Backend> getRepositoryBackends();

    /**
     * Returns the available compressors.
     *
     * @return A list of compressors.
     */
    List<RepositoryProperties.Compressor> getRepositoryCompressors();

    /**
     * Checks whether the master key was set.
     *
     * @return <code>true</code> if the master key was set, <code>false</code> otherwise.
     */
    boolean isEncryptionMasterKeySet();

    /**
     * Checks whether the parameters for the encrypter are correct.
     *
     * @param parameters The parameters of the encrypter to test.
     */
    void testEncrypterParameters(Map<String, String> parameters) throws GeneralSecurityException, IOException;

}
