package de.galbevo.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.storage.backend.Encrypter;
import de.galbevo.storage.backend.IterationParameters;
import de.galbevo.storage.backend.ListenerAdapter;
import de.galbevo.storage.backend.StorageBackend;
import de.galbevo.storage.backend.SunJceEncrypter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Versioned file store of a project (or of the server): files are kept per revision in a
 * {@link StorageBackend}; the revisions and tags themselves are stored there as files of the types
 * {@link Type#REVISION_TYPE} and {@link Type#TAG_TYPE} (id = revision or tag id).
 */
public class Repository implements RevisionProvider {

	/**
	 * Passed to Logging as the source of the messages.
	 */
	private static final Class<?> LOGGER = Repository.class;

	/** Uncommitted revisions older than this are reported to the timeout listeners. */
	private static final long REVISION_TIMEOUT = 24L * 60 * 60 * 1000;

	private final String _serverBasePath;
	private final String _basePath;
	private final long _handle;
	private final boolean _readonly;
	private final Map<String, String> _serverProperties;
	private final Map<String, String> _backendProperties;
	private final StorageBackend _backend;
	private final Encrypter _encrypter;
	/**
	 * Copy-on-write, so listeners can be added without the lock while reportTimedOutRevisions
	 * walks the list.
	 */
	private final List<RevisionTimeoutListener> _timeoutListeners = new CopyOnWriteArrayList<RevisionTimeoutListener>();

	/** All revisions by id. */
	private final NavigableMap<Long, RevisionImpl> _revisions = new TreeMap<Long, RevisionImpl>();
	/** All tags by id. */
	private final NavigableMap<Long, Tag> _tags = new TreeMap<Long, Tag>();

	/**
	 * Volatile because isOpen reads it without the lock.
	 */
	private volatile boolean _open;
	private volatile boolean _backupMode;
	/**
	 * Volatile because touch is also called from the unsynchronized file methods.
	 */
	private volatile long _lastUsed = System.currentTimeMillis();


	/**
	 * Opens the repository in {@code basePath} with the backend named in its properties.
	 *
	 * @param handle the project id (0 for the server, negative for temporary repositories)
	 * @param serverProperties the repository settings of the server, used where the repository has none
	 * @param backendProperties the settings of this repository (backend, compressor, encryption, ...)
	 */
	public Repository(final String serverBasePath, final String basePath, final long handle, final boolean readonly,
	                  final Map<String, String> serverProperties, final Map<String, String> backendProperties) throws IOException {
		_serverBasePath = serverBasePath;
		_basePath = basePath;
		_handle = handle;
		_readonly = readonly;
		// Missing maps become empty ones, so getProperty needs no null checks.
		_serverProperties = serverProperties != null ? serverProperties : new HashMap<String, String>();
		_backendProperties = backendProperties != null ? backendProperties : new HashMap<String, String>();

		// A missing or non-true setting means no encryption. The encrypter is set up before the
		// backend is created and given this repository.
		if (Boolean.TRUE.equals(RepositoryProperties.getPropertyValue(RepositoryProperties.REPOSITORY_ENCRYPTION, this))) {
			_encrypter = new SunJceEncrypter();
			_encrypter.init(this);
		} else {
			_encrypter = null;
		}
		final RepositoryProperties.Backend backend = RepositoryProperties.getPropertyValue(RepositoryProperties.REPOSITORY_BACKEND, this);
		if (backend == null) {
			throw new IOException("No storage backend configured for repository " + basePath);
		}
		try {
			// The backend class needs an accessible no-argument constructor; any reflective
			// failure becomes an IOException.
			_backend = backend.getBackendClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IOException("Unable to create storage backend " + backend.getBackendClass().getName() + " - " + e, e);
		}
		// A directory that cannot be created is only an error for a writable repository.
		if (!getRepositoryDir().isDirectory() && !getRepositoryDir().mkdirs() && !readonly) {
			throw new IOException("Unable to create repository directory " + basePath);
		}
		_backend.init(this);
		_open = true;
		loadRevisionsAndTags();
		// A read-only repository with no records stays empty, so getLatestRevision can return
		// null.
		if (_revisions.isEmpty() && !readonly) {
			// a new repository starts with the committed root revision 1
			final RevisionImpl root = new RevisionImpl(1L, System.currentTimeMillis(), "system", "initial revision", Revision.State.COMMITTED);
			// The root gets id 1, so the first createRevision gives 2.
			_revisions.put(root.getId(), root);
			saveRevision(root);
		}
	}


	// ---- properties and state

	/** The value of a repository setting: this repository's own, else the server's. */
	public String getProperty(final String key) {
		final String value = _backendProperties.get(key);
		// Only null falls through to the server, so an empty value set for this repository still
		// wins.
		return value != null ? value : _serverProperties.get(key);
	}

	/** The (live) settings of this repository. */
	public Map<String, String> getBackendProperties() {
		// Changes to this map take effect in getProperty at once.
		return _backendProperties;
	}

	public String getServerBasePath() {
		return _serverBasePath;
	}

	public String getBasePath() {
		return _basePath;
	}

	public java.io.File getRepositoryDir() {
		return new java.io.File(_basePath);
	}

	public long getHandle() {
		return _handle;
	}

	public boolean isReadonly() {
		return _readonly;
	}

	public boolean isOpen() {
		// Also false once the backend reports itself closed.
		return _open && _backend.isOpen();
	}

	/** The encrypter of the repository, or null if it is not encrypted. */
	public Encrypter getEncrypter() {
		return _encrypter;
	}

	/** The cache of the repository, or null if it keeps none of its own. */
	public Cache getCache() {
		return null;
	}

	/** Whether the repository uses the cache shared by all repositories. */
	public boolean isSharedCache() {
		// getCache always returns null here, so this is true unless a subclass overrides getCache.
		return getCache() == null;
	}

	/** Marks the repository as used now (for unloading unused repositories). */
	public void touch() {
		_lastUsed = System.currentTimeMillis();
	}

	public long getLastUsed() {
		return _lastUsed;
	}

	public void startBackupMode() {
		_backupMode = true;
	}

	public void endBackupMode() {
		_backupMode = false;
	}

	public boolean isInBackupMode() {
		return _backupMode;
	}

	public void addTimeoutListener(final RevisionTimeoutListener listener) {
		_timeoutListeners.add(listener);
	}

	public synchronized void close() throws IOException {
		// A second call does nothing. The backend is flushed before it is closed.
		if (_open) {
			_open = false;
			_backend.flush();
			_backend.close();
		}
	}

	/** Removes all files, revisions and tags. */
	public synchronized void clear() throws IOException {
		checkWritable();
		// The backend is cleared first, so if it throws, the maps are unchanged. No root revision
		// is created again, so the next createRevision gives id 1.
		_backend.clear();
		_revisions.clear();
		_tags.clear();
	}


	// ---- revisions

	@Override
	public synchronized RevisionImpl getRevision(final long id) {
		touch();
		return _revisions.get(id);
	}

	/** The revision with the given id or else the nearest older one. */
	public synchronized RevisionImpl getMatchingRevision(final long id) {
		// With revisions 1, 2 and 5, id 4 gives revision 2; an id below 1 gives null.
		final Map.Entry<Long, RevisionImpl> entry = _revisions.floorEntry(id);
		return entry != null ? entry.getValue() : null;
	}

	public synchronized RevisionImpl getLatestRevision() {
		return _revisions.isEmpty() ? null : _revisions.lastEntry().getValue();
	}

	/** The latest committed revision. */
	public synchronized RevisionImpl getLatestClosedRevision() {
		// Uncommitted and aborted revisions are skipped.
		for (final RevisionImpl revision : _revisions.descendingMap().values()) {
			if (revision.getState() == Revision.State.COMMITTED) {
				return revision;
			}
		}
		return null;
	}

	/** All revisions, the latest first. */
	public synchronized Iterator<RevisionImpl> getLatestRevisions() {
		// A copy, so the caller can iterate without the lock and later changes do not show.
		return new ArrayList<RevisionImpl>(_revisions.descendingMap().values()).iterator();
	}

	/** The latest revision created at or before the time. */
	public synchronized RevisionImpl getRevisionForTime(final long time) {
		for (final RevisionImpl revision : _revisions.descendingMap().values()) {
			// Searched from the highest id down; the first revision with creation time at or
			// before the time wins.
			if (revision.getCreationTime() <= time) {
				return revision;
			}
		}
		return null;
	}

	/** Starts a new (uncommitted) revision. */
	public synchronized RevisionImpl createRevision(final String editor, final String comment) throws IOException {
		checkWritable();
		// Listeners run synchronously, under the repository lock, on every new revision.
		reportTimedOutRevisions();
		// The next id follows the highest one, aborted revisions included: highest 7 gives 8.
		final long id = _revisions.isEmpty() ? 1L : _revisions.lastKey() + 1L;
		final RevisionImpl revision = new RevisionImpl(id, System.currentTimeMillis(), editor, clean(comment), Revision.State.UNCOMMITTED);
		_revisions.put(id, revision);
		// Stored at once while still UNCOMMITTED, so it is there after a reload.
		saveRevision(revision);
		return revision;
	}

	public synchronized RevisionImpl commitRevision(final RevisionImpl revision) throws IOException {
		checkWritable();
		revision.setState(Revision.State.COMMITTED);
		// The map entry is replaced too, in case the caller's object is not the one held.
		_revisions.put(revision.getId(), revision);
		saveRevision(revision);
		// Flushed so the committed state is handed to storage before returning.
		_backend.flush();
		return revision;
	}

	/** Drops the files written in the (uncommitted) revision and marks it aborted. */
	public synchronized void abortRevision(final RevisionImpl revision, final String cause) throws IOException {
		checkWritable();
		final List<File> written = new ArrayList<File>();
		// Files are collected first and deleted after the walk, so the backend is not changed
		// while it is being iterated. This scans every file of the repository.
		iterateAllFiles(null, new FileListener() {
			@Override
			public boolean nextFile(final File file) {
				// The revision's own record is kept and rewritten below as ABORTED.
				if (file.getRevisionId() == revision.getId() && file.getType() != Type.REVISION_TYPE) {
					written.add(file);
				}
				return true;
			}
		});
		for (final File file : written) {
			_backend.deleteFile(file);
		}
		revision.setState(Revision.State.ABORTED);
		_revisions.put(revision.getId(), revision);
		saveRevision(revision);
		Logging.logInfo("revision " + revision.getId() + " of repository " + _handle + " aborted: " + cause, LOGGER);
	}

	public synchronized void touchRevision(final long revisionId) {
		final RevisionImpl revision = _revisions.get(revisionId);
		if (revision != null) {
			revision.touch();
		}
	}

	public synchronized void touchRevisions(final Collection<Long> revisionIds) {
		for (final Long revisionId : revisionIds) {
			touchRevision(revisionId);
		}
	}

	/** Lets the listener replace each revision (e.g. after an import); the result is stored. */
	public synchronized void adjustRevisions(final RevisionImportListener listener) throws IOException {
		checkWritable();
		// The loop runs over a copy because the map is written during it. A null or identical
		// result leaves the revision as it is.
		for (final RevisionImpl revision : new ArrayList<RevisionImpl>(_revisions.values())) {
			final RevisionImpl adjusted = listener.nextRevision(revision);
			if (adjusted != null && adjusted != revision) {
				_revisions.put(adjusted.getId(), adjusted);
				saveRevision(adjusted);
			}
		}
	}

	private void reportTimedOutRevisions() {
		// With the 24 hour limit, an uncommitted revision created 25 hours ago is reported on
		// every createRevision until it is committed or aborted.
		final long limit = System.currentTimeMillis() - REVISION_TIMEOUT;
		for (final RevisionImpl revision : _revisions.values()) {
			if (revision.getState() == Revision.State.UNCOMMITTED && revision.getCreationTime() < limit) {
				for (final RevisionTimeoutListener listener : _timeoutListeners) {
					listener.timeout(revision);
				}
			}
		}
	}


	// ---- files

	public File getFile(final long revisionId, final Type type, final long id) throws IOException {
		touch();
		return _backend.getFile(id, type, revisionId);
	}

	/** The file as of the revision: written in it or in the nearest older revision. */
	public File getNearestFile(final long revisionId, final Type type, final long id) throws IOException {
		touch();
		return _backend.getNearestFile(id, type, revisionId);
	}

	public File getLatestFile(final Type type, final long id) throws IOException {
		// Long.MAX_VALUE as the revision gives the newest version there is.
		return getNearestFile(Long.MAX_VALUE, type, id);
	}

	public FileContent getFileContent(final long revisionId, final Type type, final long id) throws IOException {
		touch();
		return _backend.getFileContent(id, type, revisionId);
	}

	public FileContent getNearestFileContent(final long revisionId, final Type type, final long id) throws IOException {
		touch();
		return _backend.getNearestFileContent(id, type, revisionId);
	}

	public File createFile(final long revisionId, final Type type, final long id) throws IOException {
		checkWritable();
		touch();
		return _backend.createFile(id, type, revisionId);
	}

	/** The file of exactly this revision, created if there is none; the flag tells whether it was created. */
	public Pair<File, Boolean> getCreateFile(final long revisionId, final Type type, final long id) throws IOException {
		// Only a file of exactly this revision counts; one in an older revision leads to a new
		// file here.
		final File file = getFile(revisionId, type, id);
		if (file != null) {
			return Pair.create(file, Boolean.FALSE);
		}
		return Pair.create(createFile(revisionId, type, id), Boolean.TRUE);
	}

	public Pair<File, Boolean> getCreateFile(final RevisionImpl revision, final Type type, final long id) throws IOException {
		return getCreateFile(revision.getId(), type, id);
	}

	public boolean deleteFile(final File file) throws IOException {
		checkWritable();
		touch();
		return _backend.deleteFile(file);
	}

	public long getLength(final File file) throws IOException {
		touch();
		return _backend.getLength(file);
	}

	public void setFileContent(final File file, final byte[] content) throws IOException {
		// The length is taken from the array.
		setFileContent(file, content.length, new ByteArrayInputStream(content));
	}

	public void setFileContent(final File file, final long length, final InputStream content) throws IOException {
		checkWritable();
		touch();
		_backend.setFileContent(file, length, content);
	}

	/** The nearest file (as of the revision) of each type of the element. */
	public List<File> listNearestFiles(final RevisionImpl revision, final long id, final Type type) throws IOException {
		// Keyed by type, so the result is ordered by type with one file each.
		final Map<Type, File> nearest = new TreeMap<Type, File>();
		_backend.iterateFiles(new IterationParameters(id, type, revision.getId(), false,
		                                              IterationParameters.StopCondition.ID_CHANGE,
		                                              IterationParameters.StopCondition.BASE_TYPE_CHANGE),
		                      new ListenerAdapter(this, new FileListener() {
			                      @Override
			                      public boolean nextFile(final File file) {
				                      // Per type, the highest revision not after the given one is
				                      // kept.
				                      if (file.getRevisionId() <= revision.getId()) {
					                      final File known = nearest.get(file.getType());
					                      if (known == null || known.getRevisionId() < file.getRevisionId()) {
						                      nearest.put(file.getType(), file);
					                      }
				                      }
				                      return true;
			                      }
		                      }));
		return new ArrayList<File>(nearest.values());
	}


	// ---- iteration

	/** Visits all files from the given id on (null: from the start), until the listener returns false. */
	public void iterateAllFiles(final Long startId, final FileListener listener) throws IOException {
		// A null start id means from the start.
		_backend.iterateFiles(IterationParameters.create(startId), new ListenerAdapter(this, listener));
	}

	/** Visits the files of the type from the given id on. */
	public void iterateFiles(final long startId, final Type type, final FileListener listener) throws IOException {
		_backend.iterateFiles(new IterationParameters(startId, type, 0L, true, IterationParameters.StopCondition.TYPE_CHANGE),
		                      new ListenerAdapter(this, listener));
	}

	/** Visits the versions of one element's file from the revision on, newer first unless ascending. */
	public void iterateFiles(final long id, final Type type, final long revisionId, final boolean useBaseType, final boolean ascending,
	                         final FileListener listener) throws IOException {
		_backend.iterateFiles(new IterationParameters(id, type, revisionId, ascending, IterationParameters.StopCondition.ID_CHANGE,
		                                              useBaseType ? IterationParameters.StopCondition.BASE_TYPE_CHANGE
		                                                          : IterationParameters.StopCondition.TYPE_CHANGE),
		                      new ListenerAdapter(this, listener));
	}

	/** Visits the contents of the versions of the file's element, from the file's revision backwards. */
	public void iterateFileContents(final File startFile, final FileContentListener listener) throws IOException {
		_backend.iterateFiles(new IterationParameters(startFile.getId(), startFile.getType(), startFile.getRevisionId(), false,
		                                              IterationParameters.StopCondition.ID_CHANGE,
		                                              IterationParameters.StopCondition.TYPE_CHANGE),
		                      new ListenerAdapter(this, listener));
	}

	/** Visits the contents of all versions of an element's file, the latest first. */
	public void iterateFileContents(final long id, final Type type, final FileContentListener listener) throws IOException {
		_backend.iterateFiles(new IterationParameters(id, type, Long.MAX_VALUE, false,
		                                              IterationParameters.StopCondition.ID_CHANGE,
		                                              IterationParameters.StopCondition.TYPE_CHANGE),
		                      new ListenerAdapter(this, listener));
	}


	// ---- tags

	public synchronized Tag createTag(final RevisionImpl revision, final String name, final String editor, final String comment,
	                                  final Map<String, String> properties) throws IOException {
		checkWritable();
		// Tag ids follow the highest one, as revision ids do.
		final long id = _tags.isEmpty() ? 1L : _tags.lastKey() + 1L;
		final Tag tag = new Tag(id, revision, clean(name), System.currentTimeMillis(), clean(editor), clean(comment), properties);
		_tags.put(id, tag);
		saveTag(tag);
		return tag;
	}

	public synchronized void deleteTag(final Tag tag) throws IOException {
		checkWritable();
		_tags.remove(tag.getId());
		// Looked up under the tag's revision, where saveTag wrote it.
		final File file = _backend.getFile(tag.getId(), Type.TAG_TYPE, tag.getRevision().getId());
		if (file != null) {
			_backend.deleteFile(file);
		}
	}

	/** Up to maxTagCount tags, the latest first, starting at maxTagId (not positive: the latest). */
	public synchronized List<Tag> getTags(final long maxTagId, final int maxTagCount) {
		final List<Tag> result = new ArrayList<Tag>();
		// maxTagId is inclusive. A maxTagCount that is not positive means no limit: tags 1..10
		// with maxTagId 6 and count 2 give 6 and 5.
		final Map<Long, Tag> tags = maxTagId > 0 ? _tags.headMap(maxTagId, true) : _tags;
		for (final Tag tag : ((NavigableMap<Long, Tag>) tags).descendingMap().values()) {
			if (maxTagCount > 0 && result.size() >= maxTagCount) {
				break;
			}
			result.add(tag);
		}
		return result;
	}

	public synchronized List<Tag> getTagsForRevision(final long revisionId) {
		final List<Tag> result = new ArrayList<Tag>();
		for (final Tag tag : _tags.values()) {
			if (tag.getRevision().getId() == revisionId) {
				result.add(tag);
			}
		}
		return result;
	}

	/** The tags of the (up to maxRevisionCount) latest revisions up to maxRevisionId. */
	public synchronized List<Tag> getTagsForRevisions(final long maxRevisionId, final int maxRevisionCount) {
		final List<Tag> result = new ArrayList<Tag>();
		int count = 0;
		for (final RevisionImpl revision : _revisions.headMap(maxRevisionId, true).descendingMap().values()) {
			// Counts revisions, not tags: 3 gives the tags of the latest 3 revisions up to
			// maxRevisionId, and a count that is not positive gives all.
			if (maxRevisionCount > 0 && count++ >= maxRevisionCount) {
				break;
			}
			result.addAll(getTagsForRevision(revision.getId()));
		}
		return result;
	}

	/** The storage files holding the tag. */
	public List<File> getTagFiles(final Tag tag) throws IOException {
		final File file = _backend.getFile(tag.getId(), Type.TAG_TYPE, tag.getRevision().getId());
		return file != null ? Collections.singletonList(file) : Collections.<File>emptyList();
	}


	// ---- export and import of revision and tag records

	public synchronized void exportRevisions(final long minRevisionId, final long maxRevisionId, final OutputStream out,
	                                         final MaxCountFileListener listener) throws IOException {
		// Both bounds are inclusive.
		exportRevisions(new ArrayList<RevisionImpl>(_revisions.subMap(minRevisionId, true, maxRevisionId, true).values()), out, listener);
	}

	public synchronized void exportRevisions(final Set<Long> revisionIds, final OutputStream out, final MaxCountFileListener listener) throws IOException {
		final List<RevisionImpl> revisions = new ArrayList<RevisionImpl>();
		for (final RevisionImpl revision : _revisions.values()) {
			if (revisionIds.contains(revision.getId())) {
				revisions.add(revision);
			}
		}
		exportRevisions(revisions, out, listener);
	}

	public synchronized void exportRevisionsByTimeStamp(final Set<Long> revisionTimeStamps, final OutputStream out,
	                                                    final MaxCountFileListener listener) throws IOException {
		final List<RevisionImpl> revisions = new ArrayList<RevisionImpl>();
		for (final RevisionImpl revision : _revisions.values()) {
			// Creation times must match to the millisecond.
			if (revisionTimeStamps.contains(revision.getCreationTime())) {
				revisions.add(revision);
			}
		}
		exportRevisions(revisions, out, listener);
	}

	private void exportRevisions(final List<RevisionImpl> revisions, final OutputStream out, final MaxCountFileListener listener) throws IOException {
		final List<String> records = new ArrayList<String>(revisions.size());
		for (final RevisionImpl revision : revisions) {
			records.add(revision.toString());
		}
		writeRecords(records, out, listener, Type.REVISION_TYPE, revisions);
	}

	public synchronized void exportTags(final long minRevisionId, final long maxRevisionId, final OutputStream out,
	                                    final MaxCountFileListener listener) throws IOException {
		final List<Tag> tags = new ArrayList<Tag>();
		for (final Tag tag : _tags.values()) {
			final long revisionId = tag.getRevision().getId();
			if (revisionId >= minRevisionId && revisionId <= maxRevisionId) {
				tags.add(tag);
			}
		}
		exportTags(tags, out, listener);
	}

	public synchronized void exportTags(final Set<Long> revisionIds, final OutputStream out, final MaxCountFileListener listener) throws IOException {
		final List<Tag> tags = new ArrayList<Tag>();
		for (final Tag tag : _tags.values()) {
			if (revisionIds.contains(tag.getRevision().getId())) {
				tags.add(tag);
			}
		}
		exportTags(tags, out, listener);
	}

	private void exportTags(final List<Tag> tags, final OutputStream out, final MaxCountFileListener listener) throws IOException {
		final List<String> records = new ArrayList<String>(tags.size());
		// Parallel lists: revisions.get(i) belongs to records.get(i).
		final List<RevisionImpl> revisions = new ArrayList<RevisionImpl>(tags.size());
		for (final Tag tag : tags) {
			records.add(tag.toString());
			revisions.add(tag.getRevision());
		}
		writeRecords(records, out, listener, Type.TAG_TYPE, revisions);
	}

	/** Replaces all revisions by the exported ones read from the stream. */
	public synchronized void importRevisons(final InputStream in) throws IOException {
		checkWritable();
		for (final RevisionImpl revision : new ArrayList<RevisionImpl>(_revisions.values())) {
			// Revision records use the revision id as both file id and revision.
			final File file = _backend.getFile(revision.getId(), Type.REVISION_TYPE, revision.getId());
			if (file != null) {
				_backend.deleteFile(file);
			}
		}
		// If the stream cannot be read, the repository is left without revisions.
		_revisions.clear();
		addRevisionsByImport(in);
	}

	/** Adds (or replaces) the exported revisions read from the stream. */
	public synchronized void addRevisionsByImport(final InputStream in) throws IOException {
		checkWritable();
		for (final String record : readRecords(in)) {
			final RevisionImpl revision = RevisionImpl.fromString(record);
			// Existing revisions with the same id are replaced.
			_revisions.put(revision.getId(), revision);
			saveRevision(revision);
		}
	}

	/** Replaces all tags by the exported ones read from the stream, leaving out tags of the given names. */
	public synchronized void importTags(final InputStream in, final Set<String> skipTagNames) throws IOException {
		checkWritable();
		for (final Tag tag : new ArrayList<Tag>(_tags.values())) {
			// deleteTag removes the stored files too.
			deleteTag(tag);
		}
		for (final String record : readRecords(in)) {
			final Tag tag = new Tag(this, record);
			// A skipped tag is gone afterwards, since all old tags were deleted above.
			if (skipTagNames == null || !skipTagNames.contains(tag.getName())) {
				_tags.put(tag.getId(), tag);
				saveTag(tag);
			}
		}
	}

	/** Adds the exported tags read from the stream under new ids. */
	public synchronized void addTagsByImport(final InputStream in) throws IOException {
		checkWritable();
		for (final String record : readRecords(in)) {
			final Tag imported = new Tag(this, record);
			final Map<String, String> properties = new HashMap<String, String>();
			for (final String name : imported.getPropertyNames()) {
				properties.put(name, imported.getProperty(name));
			}
			// The tag gets a new id and keeps revision, name, time, editor, comment and a copy of
			// its properties.
			final long id = _tags.isEmpty() ? 1L : _tags.lastKey() + 1L;
			final Tag tag = new Tag(id, imported.getRevision(), imported.getName(), imported.getTime(), imported.getEditor(),
			                        imported.getComment(), properties);
			_tags.put(id, tag);
			saveTag(tag);
		}
	}

	/** Record stream: a flag before each record (true: a record follows), the record as UTF-8 with its length. */
	private void writeRecords(final List<String> records, final OutputStream out, final MaxCountFileListener listener,
	                          final Type type, final List<RevisionImpl> revisions) throws IOException {
		if (listener != null) {
			// The maximum is the number of records, even if the listener stops early.
			listener.setMaxCount(records.size());
		}
		final DataOutputStream dout = new DataOutputStream(out);
		for (int i = 0; i < records.size(); i++) {
			final byte[] bytes = records.get(i).getBytes(StandardCharsets.UTF_8);
			// Each record is written as a true flag, an int length (big-endian), then the UTF-8
			// bytes; a false flag ends the stream. "ab" gives 01 00 00 00 02 61 62, and the end is
			// 00.
			dout.writeBoolean(true);
			dout.writeInt(bytes.length);
			dout.write(bytes);
			if (listener != null) {
				final RevisionImpl revision = revisions.get(i);
				final File file = _backend.getFile(type == Type.REVISION_TYPE ? revision.getId() : i, type, revision.getId());
				if (file != null && !listener.nextFile(file)) {
					// A false answer from the listener stops writing; the end mark below is still
					// written.
					break;
				}
			}
		}
		dout.writeBoolean(false);
		// The stream is flushed but not closed; it belongs to the caller.
		dout.flush();
	}

	private static List<String> readRecords(final InputStream in) throws IOException {
		final List<String> records = new ArrayList<String>();
		final DataInputStream din = new DataInputStream(in);
		boolean inRecord = false;
		try {
			while (din.readBoolean()) {
				inRecord = true;
				final byte[] bytes = new byte[din.readInt()];
				din.readFully(bytes);
				records.add(new String(bytes, StandardCharsets.UTF_8));
				inRecord = false;
			}
		} catch (EOFException e) {
			// An end of stream inside a record is an error; one where a flag is expected ends the
			// list.
			if (inRecord) {
				throw e;
			}
			// a stream without end mark ends here
		}
		return records;
	}


	// ---- storage of revision and tag records

	private void loadRevisionsAndTags() throws IOException {
		// Revision records are read in ascending id order, stopping at the first file of another
		// type.
		_backend.iterateFiles(new IterationParameters(0L, Type.REVISION_TYPE, 0L, true, IterationParameters.StopCondition.TYPE_CHANGE),
		                      new ListenerAdapter(this, new FileContentListener() {
			                      @Override
			                      public boolean nextFileContent(final FileContent content) throws IOException {
				                      final RevisionImpl revision = RevisionImpl.fromString(content.getFile().getId(), readString(content));
				                      _revisions.put(revision.getId(), revision);
				                      return true;
			                      }
		                      }));
		// Tags are parsed after their walk, once all revisions are loaded. A tag that throws
		// IllegalStateException is logged and skipped, and the others still load.
		final List<String> tagRecords = new ArrayList<String>();
		final List<Long> tagIds = new ArrayList<Long>();
		_backend.iterateFiles(new IterationParameters(0L, Type.TAG_TYPE, 0L, true, IterationParameters.StopCondition.TYPE_CHANGE),
		                      new ListenerAdapter(this, new FileContentListener() {
			                      @Override
			                      public boolean nextFileContent(final FileContent content) throws IOException {
				                      tagRecords.add(readString(content));
				                      tagIds.add(content.getFile().getId());
				                      return true;
			                      }
		                      }));
		for (int i = 0; i < tagRecords.size(); i++) {
			try {
				final Tag tag = new Tag(this, tagRecords.get(i), tagIds.get(i));
				_tags.put(tag.getId(), tag);
			} catch (IllegalStateException e) {
				Logging.logWarning("unreadable tag " + tagIds.get(i) + " in repository " + _basePath, e, LOGGER);
			}
		}
	}

	private void saveRevision(final RevisionImpl revision) throws IOException {
		writeRecord(revision.getId(), Type.REVISION_TYPE, revision.getId(), revision.toString());
	}

	private void saveTag(final Tag tag) throws IOException {
		writeRecord(tag.getId(), Type.TAG_TYPE, tag.getRevision().getId(), tag.toString());
	}

	private void writeRecord(final long id, final Type type, final long revisionId, final String record) throws IOException {
		// In a read-only repository the record is not written; only the map changes.
		if (_readonly) {
			return;
		}
		final byte[] bytes = record.getBytes(StandardCharsets.UTF_8);
		// An existing file is overwritten; otherwise the file is created with its content in one
		// call.
		final File file = _backend.getFile(id, type, revisionId);
		if (file != null) {
			_backend.setFileContent(file, bytes.length, new ByteArrayInputStream(bytes));
		} else {
			_backend.createFile(id, type, revisionId, bytes.length, new ByteArrayInputStream(bytes));
		}
	}

	private static String readString(final FileContent content) throws IOException {
		try (InputStream in = content.getInputStream()) {
			// Records must fit in an int-sized array.
			final byte[] bytes = new byte[(int) content.getLength()];
			int offset = 0;
			while (offset < bytes.length) {
				final int read = in.read(bytes, offset, bytes.length - offset);
				// An early end gives the bytes read so far.
				if (read == -1) {
					break;
				}
				offset += read;
			}
			return new String(bytes, 0, offset, StandardCharsets.UTF_8);
		}
	}

	/** Record fields are separated by tabs and new lines, so these are taken out of free texts. */
	private static String clean(final String text) {
		// "a\tb\nc" becomes "a b c"; null stays null.
		return text == null ? null : text.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
	}

	private void checkWritable() throws IOException {
		// Read-only is checked before closed, so a closed read-only repository reports read-only.
		if (_readonly) {
			throw new IOException("Repository is read only: " + _basePath);
		}
		if (!_open) {
			throw new IOException("Repository is closed: " + _basePath);
		}
	}

	@Override
	public String toString() {
		return "Repository[" + _handle + ": " + _basePath + ']';
	}
}
