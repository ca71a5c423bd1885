package de.galbevo.firstspirit.storage;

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
 * Extension of the base repository manager with additional methods to access from server side.
 */
public interface ServerRepositoryManager extends RepositoryManager
{
	/**
	 * Charset name in the form expected by the java.nio and java.io APIs.
	 */
	String ENCRYPTION_KEYFILE_ENCODING = "UTF-8";

	void iterateFileContents( long handleId, File file, FileContentListener listener ) throws IOException;

	/**
	 * Iterate all known files in the revision fix the given revision id. If {@code null} is given as revision id the last
	 * revision is used.
	 *
	 * @param handleId the revisioned storage to use
	 * @param revisionId the revision used, optional
	 * @param listener the listener handling the results
	 * @throws IOException if no storage is available
	 */
	void iterateAllFiles( long handleId, Long revisionId, FileListener listener ) throws IOException;

	/**
	 * The first and last revision ids give the range of revisions to export. The listener limits
	 * the number of files handled.
	 */
	void exportRevisions( long handleId, long firstRevisionId, long lastRevisionId, OutputStream out, MaxCountFileListener listener ) throws IOException;

	void exportRevisions( long handleId, Set<Long> revisionIds, OutputStream out, MaxCountFileListener listener ) throws IOException;

	void exportRevisionsByTimeStamp( long handleId, Set<Long> timeStamps, OutputStream out, MaxCountFileListener listener ) throws IOException;

	/**
	 * When overwrite is false, existing revisions are expected to be kept.
	 */
	void importRevisons( long handleId, InputStream in, boolean overwrite ) throws IOException;

	void adjustRevisions( long handleId, RevisionImportListener listener ) throws IOException;

	void exportTags( long handleId, long firstRevisionId, long lastRevisionId, OutputStream out, MaxCountFileListener listener )
		throws IOException;

	void exportTags( long handleId, Set<Long> revisionIds, OutputStream out, MaxCountFileListener listener ) throws IOException;

	void importTags( long handleId, InputStream in, boolean overwrite ) throws IOException;

	/**
	 * Export the old way version files (*.tgz, *.old) for the given revision into the given output stream (usually the InputStream of a connection).
	 * The stream will be filled as a zip file. The revision is used to archive all creation files in the fsarchive directory.
	 * The currently person must have access to the store elements in this revision to get the storage files.
	 *
	 * @param handleId   the ID handle to access the revision storage
	 * @param revisionId an (optional) id to identify the revision for filtering the files.
	 * @param out        the output stream to write the zipped stream
	 * @throws IOException if the creation files cannot be exported
	 */
	void exportOldRevisionFiles( long handleId, long revisionId, ZipOutputStream out ) throws IOException;

	/**
	 * Read the old way version files into temporary files (and rename to filepath from meta data container later).
	 * The files will be backed up as revision files in the destination storage.
	 *
	 * @param handleId  the ID handle to access the revisionupload storage
	 * @param zipIn the zipped inputstream sent to the server
	 * @throws IOException if the creation files cannot be imported
	 */
	void importRevisionFiles( long handleId, ZipInputStream zipIn ) throws IOException;

	void iterateFiles( final long handleId, final long marker, final de.galbevo.storage.Type type, final FileListener listener )
		throws IOException;

	void iterateFileContents( final long handleId, final long marker, final de.galbevo.storage.Type type,
		final FileContentListener listener ) throws IOException;

	/**
	 * Set whether the revisioned storages are read only or not.
	 *
	 * @param readonly {@code true} if set to read only
	 */
	void setReadonly( boolean readonly );

	/**
	 * Switches whether metadata may be modified for the given handle.
	 */
	void toggleMetaDataModification( final long handleId, final boolean enabled );

	/**
	 * Get the meta data container used in the revision. The revision used here should be a commit revision, or the
	 * storage might not find a file for the id in the archive. Be careful the revision might be a closed revision
	 * in the middle of the archives. This can happen if we merge different revision histories.
	 *
	 * @param handleId the handle to access the storages
	 * @param revision the revision where the search is restricted
	 * @return the meta data container if available or {@code null}
	 * @throws IOException thrown in case of a low level or database problem
	 */
	RevisionMetaDataImpl getRevisionMetaData( long handleId, de.galbevo.storage.RevisionImpl revision ) throws IOException;

	/**
	 * Stores the given operation type object for this revision. Can be called several times inside of the revision which happens for example
	 * during release operations. Where we have one call for each synchronized procedure time inside the entire release call.
	 *
	 * If the revision was created outside the current JVM instance only one coll should be done. If there is already an operation object
	 * ignore it or throw a exception during you need overwrite protection.
	 *
	 * @param handleId the handle to access the storages
	 * @param revisionId the revision where the operation should be stored
	 * @param operation the operation to store
	 * @param overwrite overwrite the existing value. If {@code false} existing data will not be overwritten
	 * @throws IOException thrown in case of a low level or database problem
	 */
	void setRevisionOperation(final long handleId, final long revisionId, final RevisionOperationImpl operation, final boolean overwrite )
		throws IOException;

	/**
	 * Returns the previous stored action for this revision. Might be {@code null} if no revision action is set for this revision id.
	 *
	 * @param handleId the handle to access the storages
	 * @param revisionId the revision where the operation is stored
	 * @return the operation or {@code null}
	 * @throws IOException thrown in case of a low level or database problem
	 */
	RevisionOperationImpl getRevisionOperation( final long handleId, final long revisionId )
		throws IOException;

	/**
	 * Iterate all files given in the range of older to newer revisions. Only files older than the given minimum revision are not listed.
	 * The other ones will only be listed if they used the latest revision id. Otherwise the older revision of the file is listed.
	 * This can be used in cases where we don't have to know the previous revision but the latest state is requested.
	 *
	 * @param handleId        the handle to access the storages
	 * @param marker          the marker of the files to iterate
	 * @param type            the type of the files to iterate
	 * @param minRevisionId   the revision where the iteration should start from
	 * @param onlyExisting    should we skip files existing in older revisions & only read files in specified the revision range
	 * @param newestOnly      should we only include the newest file
	 * @param listener        the listener used for further handling of files
	 * @throws IOException thrown in case of a low level or database problem
	 */
	public void iterateFiles( long handleId, long marker, Type type, long minRevisionId, boolean onlyExisting, boolean newestOnly, FileListener listener )
		throws IOException;

	/**
	 * Get a temporary repository handle used to build a repository branch. Usually used in OperationManager (dispatcher) to build a
	 * temporary branch for special operations. This branch can be committed if all branch operations were successful or removed again.
	 * <p>
	 * There are many of those stores in most cases this is just a handle forwarded to the main store. Therefore the given source handle
	 * withhold in most cases be used.
	 *
	 * @param sourceHandle the source handle
	 * @return the temporary handle
	 */
	public long getTemporaryRepository( long sourceHandle );

	/**
	 * Close a temporary opened repository. This will roll back all changes done in this repository handle.
	 *
	 * @param handle the handle to roll back
	 * @throws IOException thrown on rollback if the file system made a problem
	 */
	public void removeTemporaryRepository( long handle ) throws IOException;

	/**
	 * Getter for the file store instance storing all backup files. Is used to determine the free space left on the device to solve the best
	 * way to validate the chosen revision during load revision.
	 *
	 * @param handle the handle identifying one single backup within this manager
	 * @return the file store object
	 * @throws IOException if an IO related error occurs
	 */
	public FileStore getFileStore( long handle ) throws IOException;
}
