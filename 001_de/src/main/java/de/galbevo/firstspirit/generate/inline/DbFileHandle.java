/*
 * Represents one generated output file that is stored as a database row instead of on disk, keyed
 * by uid, template set, language and content id taken from a slash-separated path. The handle is
 * write-only: loading, deleting, renaming, appending and directory operations fail or return empty
 * results. Content written through save or through the stream from getOutputStream is buffered in
 * memory and timestamped. It is then handed to the owning DbFileHandleFactory, which reads the
 * parts and bytes back through the package-private getters and stores them.
 */
package de.galbevo.firstspirit.generate.inline;

import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileType;
import de.galbevo.firstspirit.server.io.InvalidOperationOnTypeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Database file handle.
 * 
 */
public final class DbFileHandle implements FileHandle {

	private static final Pattern PATTERN_SLASH = Pattern.compile("/");

	private final DbFileHandleFactory _dbFileSystem;
	private final String _path;
	private final String _uid;
	private final String _templateSet;
	private final String _language;
	private final Long _contentId;
	/**
	 * Both stay at zero and null until the first save, stream close or setLastModified.
	 */
	private long _lastModified;
	private byte[] _data;


	DbFileHandle(final DbFileHandleFactory dbFileSystem, final String path) {
		_dbFileSystem = dbFileSystem;
		_path = path;
		// Pattern.split drops trailing empty strings, so "home/html/EN/" yields three components;
		// "home/html/EN/42" gives uid home, template set html, language EN and content id 42.
		final String[] components = PATTERN_SLASH.split(_path);
		final int len = components.length;
		if ((3 > len) || (len > 4))
			throw new IllegalArgumentException("invalid path '" + _path + '\'');
		_uid = components[0];
		_templateSet = components[1];
		_language = components[2];
		try {
			// Without a fourth component the content id is 0, never null; a non-numeric fourth
			// part such as "abc" is rethrown as IllegalArgumentException carrying the path.
			_contentId = len == 4 ? Long.parseLong(components[3]) : 0L;
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException(_path);
		}
	}



	/*
	 * interface FileHandle
	 */



	@Override
	public String getPath() {
		return _path;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public FileType getType() {
		return FileType.FILE;
	}

	@Override
	public boolean isFile() {
		return true;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public List<FileHandle> listFiles() {
		return Collections.emptyList(); // not supported
	}

	@Override
	public void mkDirs() throws IOException {
		throw new IOException("unsupported"); // not supported
	}

	@Override
	public InputStream load() throws IOException {
		throw new IOException("unsupported");
	}

	@Override
	public void save(final InputStream content) throws IOException {
		// The whole input is read into memory first, so the database row is only touched once the
		// stream is fully consumed.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		IoUtil.copyStream(content, out);
		out.close();
		_data = out.toByteArray();
		_lastModified = System.currentTimeMillis();
		// Data and time must be set before this call because the factory's save reads them through
		// getData and getLastModified.
		_dbFileSystem.save(this);
	}

	@Override
	public void append(final InputStream content) throws IOException {
		throw new IOException("unsupported"); // not supported
	}

	@Override
	public OutputStream getOutputStream() {
		// Nothing is stored while bytes are written; the row is written only when the caller
		// closes the stream, and the full buffer is stored then.
		return new ByteArrayOutputStream() {
			@Override
			public void close() throws IOException {
				super.close();
				_lastModified = System.currentTimeMillis();
				_data = toByteArray();
				_dbFileSystem.save(DbFileHandle.this);
			}
		};
	}

	@Override
	public OutputStream getOutputStream(final boolean append) throws IOException {
		// Appending is rejected because each store replaces the row's value with the whole buffer.
		if (append)
			throw new InvalidOperationOnTypeException("cannot append", this);
		return getOutputStream();
	}

	@Override
	public String getName() {
		// Orders the parts differently from the path: "home/html/EN/42" gives home_EN_html_42.
		return _uid + '_' + _language + '_' + _templateSet + '_' + _contentId;
	}

	@Override
	public long getSize() {
		// Reports 0 until content has been written.
		return _data == null ? 0 : _data.length;
	}

	@Override
	public boolean hasCrc() {
		return false;
	}

	@Override
	public long getCrc() {
		return 0L;
	}

	@Override
	public void delete() throws IOException {
		throw new IOException("unsupported");
	}

	@Override
	public void rename(final String newName) throws IOException {
		throw new IOException("unsupported");
	}

	@Override
	public void swapWith(final String path) throws IOException {
		throw new IOException("unsupported");
	}

	@Override
	public long getLastModified() {
		return _lastModified;
	}

	@Override
	public void setLastModified(final long time) {
		_lastModified = time;
		// Persists immediately, storing whatever bytes are currently held together with the new
		// time.
		_dbFileSystem.save(this);
	}

	@Override
	public FileHandle getParent() {
		return null;
	}

	@Override
	public FileHandle getChild(final String name) throws IOException {
		throw new IOException("unsupported"); // not supported
	}

	@Override
	public int compareTo(final FileHandle o) {
		return getName().compareTo(o.getName());
	}

	@Override
	public int hashCode() {
		// Combines the same four parts that equals compares, keeping equal handles at equal hash
		// codes.
		return _uid.hashCode() + 31 * (_templateSet.hashCode()
			+ (31 * _language.hashCode()
			+ (_contentId != null ? 31 * _contentId.hashCode() : 1020389)));
	}

	@Override
	public boolean equals(final Object o) {
		return this == o || !(o == null || o.getClass() != getClass()) && equals((DbFileHandle) o);
	}



	/*
	 * helper methods
	 */



	private boolean equals(final DbFileHandle o) {
		return _uid.equals(o._uid)
			&& _templateSet.equals(o._templateSet)
			&& _language.equals(o._language)
			&& Objects.equal(_contentId, o._contentId);
	}

	String getUid() {
		return _uid;
	}

	String getTemplateSet() {
		return _templateSet;
	}

	String getLanguage() {
		return _language;
	}

	Long getContentId() {
		return _contentId;
	}

	byte[] getData() {
		return _data;
	}

}
