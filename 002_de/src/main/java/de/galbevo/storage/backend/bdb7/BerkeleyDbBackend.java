package de.galbevo.storage.backend.bdb7;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import de.galbevo.common.util.Filter;
import de.galbevo.storage.File;
import de.galbevo.storage.FileContent;
import de.galbevo.storage.Repository;
import de.galbevo.storage.Revision;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.StorageUtil;
import de.galbevo.storage.Type;
import de.galbevo.storage.backend.FileImpl;
import de.galbevo.storage.backend.IterationParameters;
import de.galbevo.storage.backend.ListenerAdapter;
import de.galbevo.storage.backend.StorageBackend;
import de.galbevo.storage.bdb.BerkeleyDbUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Storage backend keeping every file version as one record of a Berkeley DB Java Edition database.
 * The key is type code (4 bytes), id (8), type extension (n) and revision (8); it is ordered by
 * {@link de.galbevo.storage.backend.BerkeleyDbBackend.BerkeleyDbComparator2}, so the versions of a
 * file lie next to each other, the oldest revision first. The value is the content.
 */
public class BerkeleyDbBackend implements StorageBackend {

	private static final String DATABASE_NAME = "files";

	private Repository _repository;
	private Environment _environment;
	private Database _database;


	@Override
	public String getBackendName() {
		return "Berkeley DB Java Edition V7";
	}

	@Override
	public String getBackendDescription() {
		return "Repository on the basis of Berkeley DB Java Edition";
	}

	@Override
	public synchronized void init(final Repository repository) throws IOException {
		_repository = repository;
		try {
			final EnvironmentConfig envConfig = BerkeleyDbUtil.newDefaultEnvironmentConfig();
			envConfig.setAllowCreate(!repository.isReadonly());
			envConfig.setReadOnly(repository.isReadonly());
			_environment = BerkeleyDbUtil.openEnvironment(repository.getRepositoryDir(), envConfig);
			final DatabaseConfig dbConfig = new DatabaseConfig();
			dbConfig.setAllowCreate(!repository.isReadonly());
			dbConfig.setReadOnly(repository.isReadonly());
			// Sets the key order that places a file's versions together with the oldest revision
			// first. Cursor navigation here relies on that order.
			dbConfig.setBtreeComparator(de.galbevo.storage.backend.BerkeleyDbBackend.BerkeleyDbComparator2.class);
			_database = _environment.openDatabase(null, DATABASE_NAME, dbConfig);
		} catch (DatabaseException e) {
			throw new IOException("Unable to open repository database in " + repository.getRepositoryDir() + " - " + e, e);
		}
	}

	@Override
	public synchronized void close() throws IOException {
		try {
			// The database is closed before its environment.
			if (_database != null) {
				_database.close();
			}
			if (_environment != null) {
				BerkeleyDbUtil.safeSync(_environment);
				_environment.close();
			}
		} catch (DatabaseException e) {
			throw new IOException("Unable to close repository database - " + e, e);
		} finally {
			// Runs even when closing fails, so isOpen reports false afterwards.
			_database = null;
			_environment = null;
		}
	}

	@Override
	public boolean isOpen() {
		return _database != null;
	}

	@Override
	public void flush() {
		// A read-only repository has nothing to sync.
		if (_environment != null && !_repository.isReadonly()) {
			_environment.sync();
		}
	}

	@Override
	public synchronized void clear() throws IOException {
		final Database database = db();
		final DatabaseConfig config = database.getConfig();
		// The database handle is closed before truncating. While it is closed, db() throws.
		database.close();
		_database = null;
		try {
			_environment.truncateDatabase(null, DATABASE_NAME, false);
		} finally {
			// Reopens with the old config even if truncation fails, so the backend stays usable.
			_database = _environment.openDatabase(null, DATABASE_NAME, config);
		}
	}


	// ---- keys

	static byte[] key(final Type type, final long id, final long revisionId) {
		final int extensionLength = type.getExtensionLength();
		// Layout: type code at 0 (4 bytes), id at 4 (8), extension at 12 (n), revision at 12 + n
		// (8). With a 3-byte extension the key is 23 bytes and the revision sits at 15 to 22.
		// typeBytes must hold at least 4 + n bytes.
		final byte[] key = new byte[20 + extensionLength];
		final byte[] typeBytes = new byte[type.getLength()];
		type.toByteArray(typeBytes, 0);
		System.arraycopy(typeBytes, 0, key, 0, 4);
		StorageUtil.longToBytes(key, 4, id);
		System.arraycopy(typeBytes, 4, key, 12, extensionLength);
		StorageUtil.longToBytes(key, 12 + extensionLength, revisionId);
		return key;
	}

	private File toFile(final byte[] key) {
		// The key holds 20 fixed bytes, so anything beyond them is the type extension. With no
		// extra bytes the type is built from its code alone.
		final int extensionLength = key.length - 20;
		final int code = StorageUtil.bytesToInt(key, 0);
		final Type type = extensionLength > 0 ? Type.createType(code, Arrays.copyOfRange(key, 12, 12 + extensionLength)) : Type.createType(code);
		return new FileImpl(_repository, StorageUtil.bytesToLong(key, 12 + extensionLength), type, StorageUtil.bytesToLong(key, 4));
	}

	/** Whether both keys belong to the same file (type, id and extension), whatever the revision. */
	private static boolean sameFile(final byte[] a, final byte[] b) {
		// Drops the trailing 8 revision bytes. Keys of different length always differ in type
		// extension.
		return a.length == b.length && Arrays.equals(Arrays.copyOf(a, a.length - 8), Arrays.copyOf(b, b.length - 8));
	}

	private Database db() throws IOException {
		// Reads the field once so the null check and the returned handle agree.
		final Database database = _database;
		if (database == null) {
			throw new IOException("Repository database closed: " + (_repository != null ? _repository.getBasePath() : ""));
		}
		return database;
	}


	// ---- single files

	@Override
	public File getFile(final long id, final Type type, final long revisionId) throws IOException {
		final byte[] key = key(type, id, revisionId);
		final DatabaseEntry data = new DatabaseEntry();
		// A zero-length partial entry makes the lookup an existence check without reading the
		// content.
		data.setPartial(0, 0, true);
		return db().get(null, new DatabaseEntry(key), data, LockMode.DEFAULT) == OperationStatus.SUCCESS ? toFile(key) : null;
	}

	@Override
	public FileContent getFileContent(final long id, final Type type, final long revisionId) throws IOException {
		final byte[] key = key(type, id, revisionId);
		final DatabaseEntry data = new DatabaseEntry();
		if (db().get(null, new DatabaseEntry(key), data, LockMode.DEFAULT) != OperationStatus.SUCCESS) {
			return null;
		}
		return content(toFile(key), data);
	}

	/** The key of the file's version in the revision or the nearest older one, or null. */
	private byte[] nearestKey(final long id, final Type type, final long revisionId, final DatabaseEntry data) throws IOException {
		final byte[] search = key(type, id, revisionId);
		final DatabaseEntry key = new DatabaseEntry(search);
		try (Cursor cursor = db().openCursor(null, null)) {
			OperationStatus status = cursor.getSearchKeyRange(key, data, LockMode.DEFAULT);
			// getSearchKeyRange lands on the first key at or after the search key. An exact hit is
			// the wanted version.
			if (status == OperationStatus.SUCCESS && Arrays.equals(key.getData(), search)) {
				return key.getData();
			}
			// Otherwise the nearest older key is the one before it, or the last record when no key
			// is at or after the search key. That key may belong to another file, which sameFile
			// rules out. The data entry then holds that record's content.
			status = status == OperationStatus.SUCCESS ? cursor.getPrev(key, data, LockMode.DEFAULT) : cursor.getLast(key, data, LockMode.DEFAULT);
			return status == OperationStatus.SUCCESS && sameFile(key.getData(), search) ? key.getData() : null;
		}
	}

	@Override
	public File getNearestFile(final long id, final Type type, final long revisionId) throws IOException {
		final DatabaseEntry data = new DatabaseEntry();
		data.setPartial(0, 0, true);
		final byte[] key = nearestKey(id, type, revisionId, data);
		return key != null ? toFile(key) : null;
	}

	@Override
	public FileContent getNearestFileContent(final long id, final Type type, final long revisionId) throws IOException {
		final DatabaseEntry data = new DatabaseEntry();
		final byte[] key = nearestKey(id, type, revisionId, data);
		return key != null ? content(toFile(key), data) : null;
	}

	@Override
	public List<RevisionImpl> getRevisions(final File file, final long revision, final int count, final Filter<Revision> filter) throws IOException {
		final List<RevisionImpl> result = new ArrayList<RevisionImpl>();
		// Walks this file's versions from the given revision downwards. It stops once the id or
		// the type changes.
		iterateFiles(new IterationParameters(file.getId(), file.getType(), revision, false, IterationParameters.StopCondition.ID_CHANGE,
		                                     IterationParameters.StopCondition.TYPE_CHANGE),
		             new ListenerAdapter(null, (de.galbevo.storage.FileListener) f -> {
			             final RevisionImpl r = f.getRevision();
			             if (r != null && (filter == null || filter.accept(r))) {
				             result.add(r);
			             }
			             // Stops after count accepted revisions. count <= 0 means no limit, and a
			             // null filter accepts every revision.
			             return count <= 0 || result.size() < count;
		             }));
		return result;
	}

	@Override
	public File createFile(final long id, final Type type, final long revisionId) throws IOException {
		final byte[] key = key(type, id, revisionId);
		// putNoOverwrite leaves an existing version's content untouched. Its status is ignored, so
		// a File is returned either way.
		db().putNoOverwrite(null, new DatabaseEntry(key), new DatabaseEntry(new byte[0]));
		return toFile(key);
	}

	@Override
	public File createFile(final long id, final Type type, final long revisionId, final long contentLength, final InputStream content) throws IOException {
		final byte[] key = key(type, id, revisionId);
		// put replaces any existing content of this version.
		db().put(null, new DatabaseEntry(key), new DatabaseEntry(encrypt(toFile(key), read(content, contentLength))));
		return toFile(key);
	}

	@Override
	public boolean deleteFile(final File file) throws IOException {
		return db().delete(null, new DatabaseEntry(key(file.getType(), file.getId(), file.getRevisionId()))) == OperationStatus.SUCCESS;
	}

	@Override
	public long getLength(final File file) throws IOException {
		// The stored size is the encrypted size, so the length is taken from the decrypted
		// content. A missing file gives -1.
		if (_repository.getEncrypter() != null) {
			final FileContent content = getFileContent(file.getId(), file.getType(), file.getRevisionId());
			return content != null ? content.getLength() : -1L;
		}
		final DatabaseEntry data = new DatabaseEntry();
		if (db().get(null, new DatabaseEntry(key(file.getType(), file.getId(), file.getRevisionId())), data, LockMode.DEFAULT) != OperationStatus.SUCCESS) {
			return -1L;
		}
		return data.getSize();
	}

	/** Replaces the content of the file by the given number of bytes (negative: all) of the stream. */
	@Override
	public void setFileContent(final File file, final long length, final InputStream content) throws IOException {
		db().put(null, new DatabaseEntry(key(file.getType(), file.getId(), file.getRevisionId())), new DatabaseEntry(encrypt(file, read(content, length))));
	}

	/** The stored bytes as content, decrypted if the repository is encrypted. */
	private FileContent content(final File file, final DatabaseEntry data) throws IOException {
		// A missing data array counts as empty content.
		return StorageUtil.toFileContent(_repository, file, data.getData() != null ? data.getData() : new byte[0], null);
	}

	private byte[] encrypt(final File file, final byte[] content) throws IOException {
		return _repository.getEncrypter() != null ? read(StorageUtil.encrypt(_repository, file, new ByteArrayInputStream(content)), -1L) : content;
	}

	private static byte[] read(final InputStream in, final long length) throws IOException {
		// The initial capacity is only a hint. Lengths that do not fit an int fall back to 8192.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 && length < Integer.MAX_VALUE ? (int) length : 8192);
		final byte[] buffer = new byte[8192];
		long remaining = length >= 0 ? length : Long.MAX_VALUE;
		int read;
		// A negative length reads to the end of the stream. Each read takes at most 8192 bytes, so
		// the int cast cannot overflow. A length of 20000 reads 8192, 8192 and 3616 bytes, or
		// fewer if the stream ends first.
		while (remaining > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
			out.write(buffer, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}


	// ---- iteration

	@Override
	public void iterateFiles(final IterationParameters parameters, final ListenerAdapter listener) throws IOException {
		final byte[] start = key(parameters.getType(), parameters.getId(), parameters.getRevisionId());
		final List<IterationParameters.StopCondition> stops = parameters.getStopConditions() != null
			? Arrays.asList(parameters.getStopConditions()) : new ArrayList<IterationParameters.StopCondition>();
		final DatabaseEntry key = new DatabaseEntry(start);
		final DatabaseEntry data = new DatabaseEntry();
		if (listener.returnFilesOnly()) {
			data.setPartial(0, 0, true);
		}
		try (Cursor cursor = db().openCursor(null, null)) {
			OperationStatus status = cursor.getSearchKeyRange(key, data, LockMode.DEFAULT);
			// Descending order starts at the start key itself or, failing that, at the nearest
			// smaller key.
			if (!parameters.isAscending()) {
				// start at the start key or the last key before it
				if (status != OperationStatus.SUCCESS) {
					status = cursor.getLast(key, data, LockMode.DEFAULT);
				} else if (!Arrays.equals(key.getData(), start)) {
					status = cursor.getPrev(key, data, LockMode.DEFAULT);
				}
			}
			while (status == OperationStatus.SUCCESS) {
				final byte[] current = key.getData();
				// The stop check runs before the listener, so the first record past a boundary is
				// never delivered. Without stop conditions the walk runs to the end of the
				// database.
				if (stopsAt(stops, start, current)) {
					return;
				}
				final File file = toFile(current);
				final boolean goOn = listener.returnFilesOnly()
					? listener.nextFile(file)
					: listener.nextFileContent(content(file, data));
				if (!goOn) {
					return;
				}
				status = parameters.isAscending() ? cursor.getNext(key, data, LockMode.DEFAULT) : cursor.getPrev(key, data, LockMode.DEFAULT);
			}
		}
	}

	private static boolean stopsAt(final List<IterationParameters.StopCondition> stops, final byte[] start, final byte[] current) {
		for (final IterationParameters.StopCondition stop : stops) {
			switch (stop) {
				case ID_CHANGE:
					if (StorageUtil.bytesToLong(current, 4) != StorageUtil.bytesToLong(start, 4)) {
						return true;
					}
					break;
				// Type code, key length and extension must all match. The id and revision bytes
				// are left out.
				case TYPE_CHANGE:
					if (StorageUtil.bytesToInt(current, 0) != StorageUtil.bytesToInt(start, 0) || current.length != start.length
						|| !Arrays.equals(Arrays.copyOfRange(current, 12, current.length - 8), Arrays.copyOfRange(start, 12, start.length - 8))) {
						return true;
					}
					break;
				// Compares only the 4-byte type code and ignores the extension.
				case BASE_TYPE_CHANGE:
					if (StorageUtil.bytesToInt(current, 0) != StorageUtil.bytesToInt(start, 0)) {
						return true;
					}
					break;
				// Conditions not handled here never stop the iteration.
				default:
			}
		}
		return false;
	}
}
