package de.galbevo.firstspirit.storage;

import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The pojo listener used by the backup manager involved in exporting the revisions in a given range. It manages
 * internally a list of {@link FileHandle} instances which are used in the further export process.
 *
 */
public class RevisionRangeListener implements FileListener
{
	/** The repository manager in this server vm process. */
	private final ServerRepositoryManager _repositoryManager;
	/** The repository handle to work on. */
	private final long _handle;
	/** The first revision id in the revision range. */
	private final long	_firstRevision;
	/** The last revision id. */
	private final long	_lastRevision;
	/** The created {@link FileHandle} instance. */
	private final List<FileHandle> _files;
	/** The last file received in the listener. */
	private File _lastFile;

	/**
	 * Create a new instance of this listener using a given repository manager and the revision range.
	 *
	 * @param repositoryManager the internal manager
	 * @param handle the handle to access the revisions
	 * @param firstRevision the first revision id
	 * @param lastRevision the last revision id
	 */
	public RevisionRangeListener(final ServerRepositoryManager repositoryManager, final long handle, final long firstRevision, final long lastRevision)
	{
		_repositoryManager = repositoryManager;
		_handle = handle;
		_firstRevision = firstRevision;
		_lastRevision = lastRevision;
		_files = new ArrayList<>();
	}

	/**
	 * Return the list of {@link FileHandle} instances for further processing. Must be called AFTER the {@link ServerRepositoryManager#iterateAllFiles(long, Long, FileListener)}
	 * operation with this class as listener. This method looks for the first file in range and returns the list from this position.
	 * Will add the previous file if the current list is empty. This because the first file in range might be in an older revision and will
	 * not hit the revision match in the {@link #nextFile(File)} implementation.
	 *
	 * @return the list of files to export
	 * @throws IOException thrown if determining the length of the elements failed
	 */
	public List<FileHandle> getFiles() throws IOException
	{
		// When no file fell inside the range, the newest file before the first revision is still
		// exported. For example, with range 7..9 and files only in revisions 3 and 5, the revision
		// 5 file is used.
		if (_files.isEmpty() && _lastFile != null) {
			_files.add(new FileHandle(_lastFile, _repositoryManager.getLength(_handle, _lastFile)));
		}
		return _files;
	}

	@Override
	public boolean nextFile(final File file) throws IOException
	{
		// Returning false stops the iteration. This relies on files arriving in ascending revision
		// order.
		if (file.getRevisionId() > _lastRevision) {
			// we can stop the iteration if we load the next revision because we allow
			// just files up to and equal the last revision
			return false;
		}

		// This is recorded before the lower-bound check so that getFiles can fall back to the
		// newest file older than the range.
		_lastFile = file;

		if (file.getRevisionId() < _firstRevision)
		{
			return true;
		}

		_files.add(new FileHandle(_lastFile, _repositoryManager.getLength(_handle, _lastFile)));

		return true;
	}
}
