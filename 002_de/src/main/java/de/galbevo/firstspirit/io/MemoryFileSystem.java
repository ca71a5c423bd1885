package de.galbevo.firstspirit.io;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.FileUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A file system implementation that keeps all files in memory.
 *
 */
public class MemoryFileSystem extends FileSystemImpl<MemoryFileHandle> {

	/**
	 * Constructs a new in-memory file system.
	 */
	public MemoryFileSystem() {
		super(new MemoryFileHandleOperations());
		// The root directory is registered under the empty path so that lookups and child listings
		// have an entry to start from.
		getOperations()._files.put("", new MemoryFileHandle(getOperations(), "", FileType.DIR));
	}

	@Override
	protected final MemoryFileHandleOperations getOperations() {
		return (MemoryFileHandleOperations) super.getOperations();
	}

	/**
	 * Returns all files of this memory file system.
	 *
	 * @return the registered files
	 */
	public Map<String, ? extends FileHandle> getFiles() {
		return getOperations()._files;
	}

	/**
	 * Adds a file with the given content to this MemoryFileSystem.
	 *
	 * @param path the path
	 * @param stringContent the content of the new file / override existing file
	 * @throws IOException if the path cannot be created
	 */
	public void addStringAsFile(final String path, final String stringContent) throws IOException {
		final MemoryFileHandle configHandle = obtain(path);
		final OutputStream out = configHandle.getOutputStream();
		try {
			final Writer writer = new OutputStreamWriter(out, "UTF-8");
			writer.write(stringContent);
			writer.close();
		} finally {
			IoUtil.safeClose(out);
		}
	}

	/**
	 * Returns the content of the file behind the path as string.
	 *
	 * @param path the path
	 * @return the content of the file behind path
	 * @throws IOException if something goes wrong
	 */
	public String getFileAsString(final String path) throws IOException {
		final FileHandle fileHandle = obtain(path);
		final InputStream in = fileHandle.load();
		return FileUtilities.inputStreamToString(in, "UTF-8");
	}

	/**
	 * Defines a "ChangeListener", "save" operation for a file in the MemoryFileSystem, "delete" operation for a file or a directory and "renamed" operation for a file or a directory will notify this listener.
	 *
	 * @param listener the listener to set
	 */
	public void setListener(final ChangeListener listener) {
		getOperations()._listener = listener;
	}

	/**
	 * A listener interface for observers to directory changes
	 */
	public interface ChangeListener {
		/**
		 * Will be called on change
		 *
		 * @param handle      the file that has changed
		 */
		void changed(MemoryFileHandle handle);

		/**
		 * Will be called on delete
		 *
		 * @param handle      the file that has been deleted
		 */
		void deleted(MemoryFileHandle handle);

		/**
		 * Will be called on rename
		 *
		 * @param handle      the file that has been renamed
		 */
		void renamed(MemoryFileHandle handle);
	}

	/**
	 * Abstract adaptable {@link ChangeListener}. Default implementation does nothing.
	 */
	public static abstract class ChangeListenerAdapter implements ChangeListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void changed(final MemoryFileHandle handle) {
			/* noop */
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void deleted(final MemoryFileHandle handle) {
			/* noop */
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void renamed(final MemoryFileHandle handle) {
			/* noop */
		}
	}

	private static final class MemoryFileHandleOperations implements FileSystemOperations<MemoryFileHandle> {
		/**
		 * Every handle ever obtained is kept here, keyed by its current path, including handles of
		 * type UNKNOWN that were only looked up and never written.
		 */
		public final Map<String, MemoryFileHandle> _files = new HashMap<String, MemoryFileHandle>();
		ChangeListener _listener;
		private RestrictedFileSystemAccess _restrictedAccess;
		private boolean _closed;

		/**
		 * Constructs a new MemoryFileHandleOperations. It is shared by all {@link MemoryFileHandle}s.
		 */
		MemoryFileHandleOperations() {
			/* noop */
		}

		@Override
		public MemoryFileHandle getFileHandle(final String path) {
			// Repeated lookups of one path return the same handle instance, so content and
			// timestamps set through one reference are visible through all others.
			MemoryFileHandle handle = _files.get(path);
			if (handle != null) {
				return handle;
			}
			handle = new MemoryFileHandle(this, path, FileType.UNKNOWN);
			_files.put(path, handle);
			return handle;
		}

		@Override
		public void mkdirs(final MemoryFileHandle handle) throws IOException {
			final MemoryFileHandle parent = handle.getParent();
			if (parent != null) {
				parent.mkDirs();
			}
			handle._setLastModified(System.currentTimeMillis());
			if (_listener != null) {
				_listener.changed(handle);
			}
		}

		@Override
		public FileType resolveType(final MemoryFileHandle handle) {
			// Only content length decides the type here: a file saved with zero bytes resolves as
			// UNKNOWN, not FILE.
			if (handle._getContent().length > 0) {
				return FileType.FILE;
			} else {
				return FileType.UNKNOWN;
			}
		}

		@Override
		public List<FileHandle> listChildren(final MemoryFileHandle handle) {
			final String basePath = handle.getPath();
			final List<FileHandle> result = new ArrayList<FileHandle>();
			for (final MemoryFileHandle fh : _files.values()) {
				final String path = fh.getPath();
				// The length check must come first, because charAt below would fail on a path no
				// longer than the base path.
				if (path.length() <= basePath.length()) {
					continue;
				}
				// This rejects siblings that merely share a prefix, for example "/ab" when listing
				// "/a".
				if (path.charAt(basePath.length()) != '/') {
					continue;
				}
				if (path.startsWith(basePath)
						&& path.indexOf('/', basePath.length() + 1) == -1) {
					result.add(fh);
				}
			}
			return result;
		}

		@Override
		public InputStream load(final MemoryFileHandle handle) {
			return new ByteArrayInputStream(handle._getContent());
		}

		@Override
		public void save(final MemoryFileHandle handle, final InputStream content, final boolean append) throws IOException {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// For append, the old bytes are written first so the new content follows them in the
			// same buffer.
			if (append) {
				out.write(handle._getContent());
			}
			IoUtil.copyStream(content, out);
			handle._setContent(out.toByteArray());
			handle._setLastModified(System.currentTimeMillis());
			// Re-registering under the current path brings back a handle that was removed from the
			// map earlier, for example by delete.
			_files.put(handle.getPath(), handle);
			if (_listener != null) {
				_listener.changed(handle);
			}
		}

		@Override
		public OutputStream getOutputStream(final MemoryFileHandle handle, final boolean append) {
			// Content is replaced only when the stream is closed; nothing written becomes visible
			// before that. With append, the written bytes follow the old content.
			return new ByteArrayOutputStream() {
				@Override
				public void close() throws IOException {
					super.close();
					final byte[] written = toByteArray();
					if (append) {
						final byte[] old = handle._getContent();
						final byte[] joined = new byte[old.length + written.length];
						System.arraycopy(old, 0, joined, 0, old.length);
						System.arraycopy(written, 0, joined, old.length, written.length);
						handle._setContent(joined);
					} else {
						handle._setContent(written);
					}
					handle._setLastModified(System.currentTimeMillis());
					if (_listener != null) {
						_listener.changed(handle);
					}
				}
			};
		}

		@Override
		public boolean supportsCrc() {
			return false;
		}

		@Override
		public void delete(final MemoryFileHandle handle) throws IOException {
			if (handle.isDirectory()) {
				// Children are deleted before the directory itself so that listFiles still finds
				// them while the directory is registered.
				for (final FileHandle child : handle.listFiles()) {
					child.delete();
				}
			}
			_files.remove(handle.getPath());
			// Content is set to null, so reading the size or content of a deleted handle
			// afterwards depends on how the handle treats null.
			handle._setContent(null);
			if (_listener != null) {
				_listener.deleted(handle);
			}
		}

		@Override
		public long getSize(final MemoryFileHandle handle) {
			return handle._getContent().length;
		}

		@Override
		public long getLastModified(final MemoryFileHandle handle) {
			return handle._getLastModified();
		}

		@Override
		public void setLastModified(final MemoryFileHandle handle, final long time) {
			handle._setLastModified(time);
		}

		@Override
		public void rename(final MemoryFileHandle handle, final String newName) throws IOException {
			if (!handle.exists()) {
				throw new IOException("rename of not existing file");
			}
			// The handle is removed from the map before its descendants are collected, so it is
			// not moved a second time by the prefix scan.
			_files.remove(handle.getPath());
			if (handle.isDirectory()) {
				// The trailing slash keeps a sibling such as "/ab" from matching when "/a" is
				// renamed.
				final String oldPath = handle.getPath() + '/';
				final String newPath = handle.getParentPath() + '/' + newName + '/';
				final Iterator<Map.Entry<String, MemoryFileHandle>> it = _files.entrySet().iterator();
				final List<MemoryFileHandle> toChange = new ArrayList<MemoryFileHandle>();
				while (it.hasNext()) {
					final Map.Entry<String, MemoryFileHandle> entry = it.next();
					if (entry.getKey().startsWith(oldPath)) {
						// Entries are removed through the iterator while the map is scanned and
						// are put back only afterwards, which avoids changing the map during
						// iteration.
						it.remove();
						toChange.add(entry.getValue());
					}
				}
				for (final MemoryFileHandle fh : toChange) {
					// Example: when "/a" becomes "/b", "/a/x/y" loses the prefix "/a/" and becomes
					// "/b/x/y".
					fh.setPath(newPath + fh.getPath().substring(oldPath.length()));
					_files.put(fh.getPath(), fh);
				}
			}
			_files.remove(handle.getPath());
			handle.setPath(handle.getParentPath() + '/' + newName);
			_files.put(handle.getPath(), handle);
			if (_listener != null) {
				_listener.renamed(handle);
			}
		}

		@Override
		public void toggleNames(final MemoryFileHandle handle, final String dir, final String oldName, final String newName) throws IOException {
			handle.defaultSwap(newName);
		}

		@Override
		public void refresh(final MemoryFileHandle handle) {
			/* noop */
		}

		@Override
		public void setRestrictedAccess(final RestrictedFileSystemAccess restrictedAccess) {
			_restrictedAccess = restrictedAccess;
		}

		@Override
		public RestrictedFileSystemAccess getRestrictedAccess() {
			return _restrictedAccess;
		}

		@Override
		public void close() throws IOException {
			// Calling close a second time throws instead of being ignored.
			if (_closed) {
				throw new IOException("already closed");
			}
			_closed = true;
		}
	}
}
