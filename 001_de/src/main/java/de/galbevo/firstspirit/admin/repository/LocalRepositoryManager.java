/*
 * Adapts a single repository directory to the RepositoryManager interface by passing each call on
 * to one lazily opened Repository object. Nearly every public method first calls getRepository,
 * which builds the Repository on first use, replaces it once it is no longer open, and touches it
 * before returning it. Revisions from the storage layer are wrapped in RevisionImpl objects that
 * carry the caller's handle and a reference back to this manager. Project ids and handles never
 * select a repository: the directory given to the constructor serves every call. Some operations
 * throw UnsupportedOperationException instead of acting.
 */
package de.galbevo.firstspirit.admin.repository;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.BufferedStream;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.ContentMetaData;
import de.galbevo.firstspirit.storage.RepositoryConversionException;
import de.galbevo.firstspirit.storage.RepositoryConversionProgress;
import de.galbevo.firstspirit.storage.RepositoryManagerImpl;
import de.galbevo.firstspirit.storage.RepositoryUtil;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.RevisionMetaDataImpl;
import de.galbevo.firstspirit.storage.RevisionMetaDataPersistence;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.FileContent;
import de.galbevo.storage.FileFilter;
import de.galbevo.storage.FileIterationParameters;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Repository;
import de.galbevo.storage.RepositoryProperties;
import de.galbevo.storage.StorageUtil;
import de.galbevo.storage.Tag;
import de.galbevo.storage.Type;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only getRepository and closeRepository synchronize on this instance; the other methods use the
 * Repository reference they got from getRepository outside that lock.
 */
public class LocalRepositoryManager implements RepositoryManager
{
	/**
	 * 64 * 1024 = 65536 bytes, the capacity of the buffer between the iteration thread in
	 * iterateAllFiles and the reader of the returned stream.
	 */
	private static final int IO_BUFFER_SIZE = 64 * 1024;
	/**
	 * Passed to Logging.logError as the logging category for every error this class logs.
	 */
	private static final Class<?> LOGGER = LocalRepositoryManager.class;
	/**
	 * Read only when this file exists and repository.ini does not; see loadBackendProperties.
	 */
	private static final String BERKELEY_PROPERTY_FILE_NAME = "bdb.ini";
	/**
	 * Flat key/value pairs: each even index holds a key and the next index its value, so the
	 * length must stay even or initDefaultProperties reads past the end of the array.
	 */
	private static final String[] DEFAULT_PROPERTIES = {
			"je.maxMemoryPercent", "50",
			"je.maxMemory", "0",
			"sharedCache", "true",
												  };

	/**
	 * Absolute form of the constructor's directory, used for the first two Repository constructor
	 * arguments and to locate the ini files.
	 */
	private final String _basePath;
	private final boolean _readonly;
	/**
	 * The caller's map, not a copy, so the defaults added in the constructor are visible to the
	 * caller; the map must accept put for any default key it lacks.
	 */
	private final Map<String, String> _properties;

	/**
	 * Null until the first getRepository call and again after a successful closeRepository; read
	 * and written only while holding this instance's lock.
	 */
	private Repository _repository;

	/**
	 * Registers backends and compressors through this class's loader before any Repository exists;
	 * the Repository itself is not opened here but on the first getRepository call.
	 */
	public LocalRepositoryManager(File repositoryDir, boolean readonly, Map<String, String> properties)
	{
		// Resolved once, so a relative directory is fixed against the working directory at
		// construction time.
		_basePath = repositoryDir.getAbsolutePath();
		_readonly = readonly;
		_properties = properties;

		final ClassLoader classLoader = getClass().getClassLoader();
		RepositoryUtil.registerBackends(classLoader);
		RepositoryUtil.registerCompressors(classLoader);

		// Fall back to these default properties if the corresponding
		// keys are not mapped to a value yet.
		initDefaultProperties(_properties);
	}

	/**
	 * Builds the Repository when none exists, and rebuilds it when the current one reports it is
	 * not open, so a closed repository is reopened by the next call that needs it.
	 */
	private synchronized Repository getRepository() throws IOException
	{
		if (_repository == null) {
			// Backend properties are loaded each time a Repository is built, so the ini file is
			// read again on every reopen, and the directory is created if it is missing.
			_repository = new Repository(_basePath, _basePath, -1, _readonly, _properties, loadBackendProperties(_basePath));
		}
		// After the first branch has just built a new instance this check normally finds it open
		// and is skipped.
		if (!_repository.isOpen()) {
			// Try to re-open the repository when it has been closed.
			try {
				// Close the existing Repository object to free resources.
				closeRepository();
			} catch (Throwable ignored) {
			}
			_repository = new Repository(_basePath, _basePath, -1, _readonly, _properties, loadBackendProperties(_basePath));
		}
		// Called on every access, including the first, before the instance is handed out.
		_repository.touch();

		return _repository;
	}

	/**
	 * Backup mode is ended before closing. If close throws an IOException it is logged and the
	 * field keeps the instance, so the next getRepository decides by isOpen whether to rebuild it.
	 */
	public synchronized void closeRepository()
	{
		if (_repository != null) {
			if (_repository.isInBackupMode()) {
				_repository.endBackupMode();
			}
			try {
				_repository.close();
				_repository = null;
			} catch (final IOException e) {
				Logging.logError("Error closing repository '" + _basePath + "' - " + e.getCause(), e, LOGGER);
			}
		}
	}

	/**
	 * The handle is ignored; the tag list comes from the single repository.
	 */
	public List<Tag> getTags(final long handle, final long maxTagId, final int maxTagCount) throws IOException
	{
		final Repository repository = getRepository();
		return repository.getTags(maxTagId, maxTagCount);
	}

	public List<Tag> getTagsForRevision(final long handle, final long revisionId) throws IOException
	{
		final Repository repository = getRepository();
		return repository.getTagsForRevision(revisionId);
	}

	public List<Tag> getTagsForRevisions(final long handle,
										 final long maxRevisionId,
										 final int maxRevisionCount) throws IOException
	{
		final Repository repository = getRepository();
		return repository.getTagsForRevisions(maxRevisionId, maxRevisionCount);
	}

	public Tag createTag(final long handle,
						 final long revisionId,
						 final String name,
						 final String editor,
						 final String comment,
						 final Map<String, String> properties) throws IOException
	{
		final Repository repository = getRepository();
		// The storage revision is looked up by id first, because createTag takes the revision
		// object rather than its id.
		return repository.createTag(repository.getRevision(revisionId), name, editor, comment, properties);
	}

	public void deleteTag(long projectId, Tag tag) throws IOException
	{
		final Repository repository = getRepository();
		repository.deleteTag(tag);
	}

	/**
	 * Reads the iterator to its end into a new list, wrapping each storage revision with the given
	 * project id.
	 */
	public List<RevisionImpl> getLatestRevisions(final long projectId) throws IOException
	{
		final Repository repository = getRepository();
		final Iterator<de.galbevo.storage.RevisionImpl> iter = repository.getLatestRevisions();
		final List<RevisionImpl> revisions = new ArrayList<RevisionImpl>();

		while (iter.hasNext()) {
			revisions.add(getFSRevision(projectId, iter.next()));
		}

		return revisions;
	}

	/**
	 * even if repository is closed returns the latest revision
	 * @return the latest revision in project
	 */
	public RevisionImpl getLatestRevisionIfRepositoryIsOpen(final long projectId) throws IOException
	{
		// Same body as getLatestRevision; because getRepository reopens a closed repository, both
		// reach an open Repository.
		return getFSRevision(projectId, getRepository().getLatestRevision());
	}

	public RevisionImpl getLatestRevision(final long projectId) throws IOException
	{
		return getFSRevision(projectId, getRepository().getLatestRevision());
	}

	public RevisionImpl getLatestClosedRevision(final long projectId) throws IOException
	{
		return getFSRevision(projectId, getRepository().getLatestClosedRevision());
	}

	public RevisionImpl createRevision(final long projectId, final String editor, final String comment) throws IOException
	{
		final de.galbevo.storage.RevisionImpl revision = getRepository().createRevision(editor, comment);
		return getFSRevision(projectId, revision);
	}

	/**
	 * The storage revision is fetched before the commit and the same object is wrapped afterwards.
	 */
	public RevisionImpl commitRevision(final long projectId, final long revisionId) throws IOException
	{
		final Repository repository = getRepository();
		final de.galbevo.storage.RevisionImpl revision = repository.getRevision(revisionId);
		repository.commitRevision(revision);
		return getFSRevision(projectId, revision);
	}

	public void abortRevision(final long projectId, final long revisionId, final String causedBy) throws IOException
	{
		final Repository repository = getRepository();
		final de.galbevo.storage.RevisionImpl revision = repository.getRevision(revisionId);
		// The abort cause is built from the revision and the causedBy text by RepositoryUtil
		// before the abort.
		repository.abortRevision(revision, RepositoryUtil.getAbortRevisionCause(revision, causedBy));
	}

	public de.galbevo.storage.File getFile(final long projectId, final long revisionId, final Type type, final long id) throws IOException
	{
		return getRepository().getFile(revisionId, type, id);
	}

	public de.galbevo.storage.File getNearestFile(final long projectId, final long revisionId, final Type type, final long id) throws IOException
	{
		return getRepository().getNearestFile(revisionId, type, id);
	}

	public de.galbevo.storage.File getLatestFile(final long projectId, final Type type, final long id) throws IOException
	{
		return getRepository().getLatestFile(type, id);
	}

	/**
	 * Walks revision files starting at startFile's revision id and collects wrapped revisions
	 * until one is older than minTime or resultCount accepted revisions are gathered; a
	 * resultCount of zero or less sets no count limit.
	 */
	public List<RevisionImpl> getRevisions(final long handle, final de.galbevo.storage.File startFile, final long minTime, final int resultCount, final Filter<Revision> filter) throws IOException
	{
		// resultCount is only a capacity hint here; a negative value is raised to zero so the
		// ArrayList constructor accepts it.
		final List<RevisionImpl> result = new ArrayList<RevisionImpl>(Math.max(resultCount, 0));

		getRepository().iterateFiles(1, Type.REVISION_TYPE, startFile.getRevisionId(), false, false, new FileListener() {
			// Counts accepted revisions only, not visited ones. Example: with resultCount 2 and a
			// filter that rejects the first revision, the walk goes on until two revisions have
			// passed the filter.
			int count = 0;

			@Override
			public boolean nextFile(de.galbevo.storage.File file)
			{
				final de.galbevo.storage.RevisionImpl revision = file.getRevision();
				// The first revision whose commit or creation time is below minTime makes the
				// listener return false, whatever revisions would follow it.
				if (revision.getCommitOrCreationTime() < minTime) {
					return false;
				}
				final RevisionImpl fsRevision = getFSRevision(handle, revision);
				// A null filter accepts every revision that passed the time check.
				if (filter == null || filter.accept(fsRevision)) {
					result.add(fsRevision);
					// The counter is only advanced when a limit was given, so without one only the
					// time check or the end of the iteration stops the walk.
					if (resultCount > 0) {
						count++;
						if (count >= resultCount) {
							return false;
						}
					}
				}
				return true;
			}
		});
		return result;
	}

	public List<de.galbevo.storage.File> listNearestFiles(final long handle, final long revisionId, final long id, final Type type) throws IOException
	{
		final Repository repository = getRepository();
		return repository.listNearestFiles(repository.getRevision(revisionId), id, type);
	}

	public de.galbevo.storage.File createFile(final long projectId, final long revisionId, final Type type, final long id) throws IOException
	{
		return getRepository().createFile(revisionId, type, id);
	}

	public de.galbevo.storage.File getCreateFile(final long projectId, final long revisionId, final Type type, final long id) throws IOException
	{
		// getCreateFile returns a pair; only its key, the file, is passed on and the value is
		// dropped.
		return getRepository().getCreateFile(revisionId, type, id).getKey();
	}

	public boolean deleteFile(final long projectId, final de.galbevo.storage.File file) throws IOException
	{
		return getRepository().deleteFile(file);
	}

	/**
	 * Starts at the first file (null start id) and leaves the decision and the deletion to the
	 * listener, whose running count is returned.
	 */
	public int deleteFiles(final long handle, final boolean deleteInternal, final FileFilter filter) throws IOException
	{
		final Repository repository = getRepository();
		final RepositoryManagerImpl.DeleteFileListener listener = new RepositoryManagerImpl.DeleteFileListener(repository, deleteInternal, filter);
		repository.iterateAllFiles(null, listener);
		return listener.getCount();
	}

	public long getLength(final long projectId, final de.galbevo.storage.File file) throws IOException
	{
		return getRepository().getLength(file);
	}

	public byte[] getContent(final long projectId, final long revisionId, final Type type, final long id) throws IOException
	{
		return StorageUtil.toByteArray(getRepository().getFileContent(revisionId, type, id));
	}

	public String getContentString(final long projectId, final long revisionId, final Type type, final long id) throws IOException
	{
		return StorageUtil.toString(getRepository().getFileContent(revisionId, type, id));
	}

	/**
	 * Returns null, not an empty stream, when the repository has no content for that file.
	 */
	public InputStream getContentStream(final long projectId, final long revisionId, final Type type, final long id) throws IOException
	{
		final FileContent content = getRepository().getFileContent(revisionId, type, id);
		if (content != null) {
			return content.getInputStream();
		}
		return null;
	}

	public byte[] getNearestContent(final long projectId, final long revisionId, final Type type, final long id) throws IOException
	{
		return StorageUtil.toByteArray(getRepository().getNearestFileContent(revisionId, type, id));
	}

	public String getNearestContentString(final long projectId, final long revisionId, final Type type, final long id) throws IOException
	{
		return StorageUtil.toString(getRepository().getNearestFileContent(revisionId, type, id));
	}

	public byte[] getLatestContent(final long projectId, final Type type, final long id) throws IOException
	{
		final Repository repository = getRepository();
		// The latest revision id is resolved first and then used to read the content.
		return StorageUtil.toByteArray(repository.getFileContent(repository.getLatestRevision().getId(), type, id));
	}

	public String getLatestContentString(final long projectId, final Type type, final long id) throws IOException
	{
		final Repository repository = getRepository();
		return StorageUtil.toString(repository.getFileContent(repository.getLatestRevision().getId(), type, id));
	}

	public void setContent(final long projectId, final de.galbevo.storage.File file, final String content) throws IOException
	{
		// The text is stored as its UTF-8 bytes.
		setContent(projectId, file, content.getBytes("UTF-8"));
	}

	public void setContent(final long projectId, final de.galbevo.storage.File file, final byte[] content) throws IOException
	{
		getRepository().setFileContent(file, content);
	}

	/**
	 * The metadata argument is not used; this and the next overload go straight to the plain
	 * setContent variants.
	 */
	public void setContent(final long handle, final ContentMetaData<?> meta, final de.galbevo.storage.File file, final String content) throws IOException
	{
		setContent(handle, file, content);
	}

	public void setContent(final long handle, final ContentMetaData<?> meta, final de.galbevo.storage.File file, final byte[] content) throws IOException
	{
		setContent(handle, file, content);
	}

	public void setContent(final long projectId, final de.galbevo.storage.File file, final long length, final InputStream inputStream) throws IOException
	{
		getRepository().setFileContent(file, length, inputStream);
	}

	/**
	 * The project id is ignored; this closes the single repository, and the next call through
	 * getRepository opens it again.
	 */
	public void closeRepository(final long projectId)
	{
		closeRepository();
	}

	public RevisionMetaDataImpl getRevisionMetaData(final long handle, final long revisionId) throws IOException
	{
		final de.galbevo.storage.RevisionImpl revision = getRepository().getRevision(revisionId);
		return getRevisionMetaData(handle, revision);
	}

	/**
	 * Does nothing; the same holds for touchRevisions.
	 */
	public void touchRevision(final long handle, final long revision)
	{
	}

	public void touchRevisions(final long handle, final Collection<Long> set)
	{
	}

	public RevisionImpl getRevision(final long handle, final long id) throws IOException
	{
		return getFSRevision(handle, getRepository().getRevision(id));
	}

	/**
	 * When no matching revision exists, the latest revision is wrapped instead, so this method
	 * never returns null for a missing match.
	 */
	public RevisionImpl getMatchingRevision(final long handle, final long id) throws IOException
	{
		de.galbevo.storage.RevisionImpl revision = getRepository().getMatchingRevision(id);
		if (revision == null) {
			revision = getRepository().getLatestRevision();
		}
		return getFSRevision(handle, revision);
	}

	/**
	 * Each call creates a new wrapper, so two lookups of the same revision give distinct objects.
	 */
	private RevisionImpl getFSRevision(final long handle, final de.galbevo.storage.RevisionImpl revision)
	{
		return new RevisionImpl(handle, revision, this);
	}

	public void removeOldRevisionFiles(final long projectId, final long savePoint) throws IOException
	{
		throw new UnsupportedOperationException("removeOldRevisionFiles");
	}

	public void removeUnusedFiles(final long projectId, final Set<Long> usedFileIds) throws IOException
	{
		throw new UnsupportedOperationException("removeUnusedFiles");
	}

	/**
	 * The first argument is passed on as the handle. The revision for the date's millisecond time
	 * is looked up, then fetched again by its id.
	 */
	public RevisionImpl getRevision(final long id, final Date date) throws IOException
	{
		final de.galbevo.storage.RevisionImpl revision = getRepository().getRevisionForTime(date.getTime());
		if (revision != null) {
			return getRevision(id, revision.getId());
		}
		// Reached when getRevisionForTime returns null.
		throw new IllegalArgumentException("no revision " + date);
	}

	public RevisionImpl revert(final long projectId, final String editor, final long toRevisionId) throws IOException
	{
		throw new UnsupportedOperationException("revert");
	}

	public boolean isReadonly()
	{
		return false;
	}

	public void clear(final long projectId) throws IOException
	{
		getRepository().clear();
	}

	public de.galbevo.storage.File getCreateFile(final long projectId,
												 final de.galbevo.storage.RevisionImpl revision,
												 final Type type,
												 final long id) throws IOException
	{
		return getCreateFile(projectId, revision.getId(), type, id);
	}

	/**
	 * Metadata is read from the REVISION_META file with id 1 in the given revision. A missing
	 * file, or a loader result of null, yields a new RevisionMetaDataImpl holding only the
	 * revision id.
	 */
	public RevisionMetaDataImpl getRevisionMetaData(final long projectId, final de.galbevo.storage.RevisionImpl revision) throws IOException
	{
		RevisionMetaDataImpl revisionMetaData = null;
		final InputStream in = getContentStream(projectId, revision.getId(), Types.REVISION_META, 1);
		if (in != null) {
			revisionMetaData = RevisionMetaDataPersistence.loadMetaData(in, revision);
		}
		if (revisionMetaData == null) {
			revisionMetaData = new RevisionMetaDataImpl(revision.getId());
		}
		return revisionMetaData;
	}

	public InputStream iterateAllFiles(final long projectId, final FileIterationParameters parameters) throws IOException
	{
		// The iteration runs on its own thread and writes into this buffer while the caller reads
		// from the returned stream. The method therefore returns before any file has been visited,
		// and errors reach the reader through the listener, or as the buffer's failure without one.
		final BufferedStream buffer = new BufferedStream(IO_BUFFER_SIZE, -1);
		new Thread(new Runnable()
		{
			public void run()
			{
				// Declared outside the try so the catch and finally blocks can tell whether the
				// listener was built.
				RepositoryManagerImpl.IterateAllFilesListener listener = null;
				try {
					final Repository repository = getRepository();
					listener =
						new RepositoryManagerImpl.IterateAllFilesListener(repository, buffer, parameters);
					// Null parameters mean a null start id, the same start deleteFiles uses.
					repository.iterateAllFiles(parameters != null ? parameters.startId() : null, /*startId*/
											   listener);
				} catch (final Throwable t) {
					final String message = "IterateAllFiles error - " + t;
					// The listener is null when getRepository or the listener constructor failed,
					// so such errors are given to the buffer, whose reader then fails with them.
					if (listener != null) {
						try {
							// If reporting the error through the listener fails too, that second
							// error is only logged.
							listener.addException(message, t);
						} catch (final Throwable t2) {
							Logging.logError("IterateAllFiles error - " + t2, t2, LOGGER);
						}
					} else {
						buffer.fail(new IOException(message, t));
					}
					// Rethrown after reporting, which ends this background thread with the error;
					// the caller has already got the stream and learns of it only through the
					// buffer.
					throw new IOError(message, t);
				} finally {
					// Whenever a listener was built, finish is called after success and after
					// failure; an error from finish is only logged.
					if (listener != null) {
						try {
							listener.finish();
						} catch (final Throwable t) {
							Logging.logError("IterateAllFiles finish error - " + t, t, LOGGER);
						}
					}
				}
			}
		}).start();

		// Returns at once, while the background thread may still be opening the repository.
		return buffer.getInputStream();
	}

	public Map<String, String> getRepositoryProperties(final long projectId) throws IOException
	{
		// Returns the backend properties of the open repository, which come from the ini file read
		// by loadBackendProperties.
		return getRepository().getBackendProperties();
	}

	public void setRepositoryProperties(final long projectId, final Map<String, String> properties) throws IOException, RepositoryConversionException
	{
		throw new UnsupportedOperationException("setRepositoryProperties");
	}

	public ServerActionHandle<RepositoryConversionProgress, Boolean> startRepositoryConversion(final long projectId, final Map<String, String> properties, final boolean skipDefault) throws IOException
	{
		throw new UnsupportedOperationException("startRepositoryConversion");
	}

	public List<RepositoryProperties.Backend> getRepositoryBackends()
	{
		throw new UnsupportedOperationException("getRepositoryBackends");
	}

	public List<RepositoryProperties.Compressor> getRepositoryCompressors()
	{
		throw new UnsupportedOperationException("getRepositoryCompressors");
	}

	public boolean isEncryptionMasterKeySet()
	{
		return false;
	}

	public void testEncrypterParameters(final Map<String, String> properties) throws GeneralSecurityException, IOException
	{
		throw new UnsupportedOperationException("testEncrypterParameters");
	}

	/**
	 * Makes sure the directory exists, creating it with its parents if needed, then reads backend
	 * properties from one ini file and passes them through RepositoryUtil.initBackendProperties.
	 */
	private Map<String, String> loadBackendProperties(final String basePath) throws IOException
	{
		final File baseDir = new File(basePath);

		if (!baseDir.exists() && !baseDir.mkdirs()) {
			throw new IOException("Unable to create directory: " + baseDir);
		}

		final File repositoryIni = new File(baseDir, "repository.ini");
		final File berkeleyIni = new File(baseDir, BERKELEY_PROPERTY_FILE_NAME);

		final File ini;
		// Examples: only bdb.ini exists, so it is read; both exist, so repository.ini wins;
		// neither exists, so the repository.ini path is still passed to the loader.
		if (berkeleyIni.exists() && !repositoryIni.exists()) {
			ini = berkeleyIni; // backward compatibility name
		} else {
			ini = repositoryIni;
		}

		final Map<String, String> properties = RepositoryUtil.loadBackendProperties(ini, null);
		RepositoryUtil.initBackendProperties(properties, null);

		return properties;
	}

	/**
	 * Adds a default only for a key the map does not contain. Example: a map holding
	 * je.maxMemory=1000 keeps 1000 and gains je.maxMemoryPercent=50 and sharedCache=true. A key
	 * mapped to null counts as present and keeps its null.
	 */
	private static void initDefaultProperties(final Map<String, String> properties)
	{
		for (int i = 0; i < DEFAULT_PROPERTIES.length; i += 2) {
			final String key = DEFAULT_PROPERTIES[i];
			final String value = DEFAULT_PROPERTIES[i + 1];
			if (!properties.containsKey(key)) {
				properties.put(key, value);
			}
		}
	}
}
