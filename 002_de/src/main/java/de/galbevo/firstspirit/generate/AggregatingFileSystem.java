/*
 * Presents several file systems as one. obtain(String) asks every registered file system, in the
 * order they were added, for the same path and wraps the answers in an AggregatingFileHandle.
 * Directories found in more than one file system are merged, so listing them yields the union of
 * their children, grouped by name. A file may come from only one file system. Content reads and
 * writes go through a single underlying handle and fail when several back the path, whereas
 * rename, delete, swapWith and setLastModified reach every handle, and getParent and getChild go
 * back through obtain so each step is aggregated again.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.FileType;
import de.galbevo.firstspirit.server.io.InvalidOperationOnTypeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A file system that provides direct acces to an ordered list of file systems.
 */
public class AggregatingFileSystem implements FileSystem<FileHandle> {
	/**
	 * Iteration follows insertion order, which decides which handle of a merged directory comes
	 * first and so supplies its name and path.
	 */
	private final List<FileSystem<?>> _fs = new LinkedList<FileSystem<?>>();

	/**
	 * Creates an empty AggregatingFileSystem.
	 * @see #addFileSystem(FileSystem)
	 */
	public AggregatingFileSystem() {}

	/**
	 * Creates an AggregatingFileSystem working on the given left and right FileSystems.
	 *
	 * @param left  the first file system to search
	 * @param right the second file system to search
	 * @see #obtain(String)
	 */
	public AggregatingFileSystem(FileSystem<?> left, FileSystem<?> right) {
		this();
		addFileSystem(left);
		addFileSystem(right);
	}

	/**
	 * Adds a file system to be search.
	 *
	 * @param fs the file system to add
	 */
	public void addFileSystem(FileSystem<?> fs) {
		_fs.add(fs);
	}

	/**
	 * Obtains a file handle that aggregates all providers for the given path. If none of the
	 * file systems exposes a file or directory for the given path, the handle whose nearest
	 * existing parent directory is closest is used.
	 *
	 * @param  path the path of the file
	 * @return the resulting file handle
	 * @throws IOException ambigous path
	 */
	@Override
	public FileHandle obtain(String path) throws IOException {
		// Every file system that has a directory at the path contributes to the result, while at
		// most one may have a file there.
		final List<FileHandle> dirs = new ArrayList<FileHandle>(_fs.size());
		FileHandle file = null;
		FileHandle unknown = null;
		// Among handles that do not exist, the one whose nearest existing ancestor directory is
		// the fewest steps up is kept; an equal distance marks a tie that becomes an error if
		// nothing exists.
		int distanceToFirstKnownParent = Integer.MAX_VALUE;
		boolean duplicatePathForUnknown = false;
		for (FileSystem<?> fs : _fs) {
			final FileHandle fileHandle = fs.obtain(path);
			if (fileHandle.isFile()) {
				if (file != null) {
					throw new IOException("ambiguous path: " + path);
				}
				file = fileHandle;
			} else if (fileHandle.isDirectory()) {
				dirs.add(fileHandle);
			} else if (dirs.isEmpty()) {
				final int d = distanceToFirstKnownParent(fileHandle);
				if (d < distanceToFirstKnownParent) {
					unknown = fileHandle;
					distanceToFirstKnownParent = d;
					duplicatePathForUnknown = false;
				} else if (d == distanceToFirstKnownParent) {
					duplicatePathForUnknown = true;
				}
			}
		}

		// Directories and a file both beat a non-existing path, but a file and a directory at the
		// same path are rejected as ambiguous.
		if (!dirs.isEmpty()) {
			if (file != null) {
				throw new IOException("ambigous path: " + path);
			}
			return new AggregatingFileHandle(dirs);
		} else if (file != null) {
			return new AggregatingFileHandle(Collections.singletonList(file));
		} else if (duplicatePathForUnknown) {
			throw new IOException("ambigous path: " + path);
		} else {
			return new AggregatingFileHandle(Collections.singletonList(unknown));
		}
	}

	/**
	 * Counts steps upward until a directory is reached, e.g. for a/b/c with only a existing, c and
	 * b are not directories, giving 2; reaching the root without one returns the count so far.
	 */
	private static int distanceToFirstKnownParent(FileHandle fileHandle) throws IOException
	{
		int distance = 0;
		while (!fileHandle.isDirectory()) {
			++distance;
			fileHandle = fileHandle.getParent();
			if (fileHandle == null) {
				break;
			}
		}
		return distance;
	}

	/**
	 * Closes all registered file systems.
	 *
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void close() throws IOException {
		for (FileSystem<?> fs : _fs) {
			fs.close();
		}
	}

	private final class AggregatingFileHandle implements FileHandle {
		private final List<FileHandle> _handles;

		AggregatingFileHandle(List<FileHandle> handles) {
			_handles = handles;
		}

		@Override
		public boolean exists() {
			return getType() != FileType.UNKNOWN;
		}

		@Override
		public FileType getType() {
			if (_handles.isEmpty()) {
				return FileType.UNKNOWN;
			}

			for (FileHandle handle : _handles) {
				if (handle.getType() != FileType.UNKNOWN) {
					return handle.getType();
				}
			}
			return FileType.UNKNOWN;
		}

		@Override
		public boolean isFile() {
			return getType() == FileType.FILE;
		}

		@Override
		public boolean isDirectory() {
			return getType() == FileType.DIR;
		}

		@Override
		public List<FileHandle> listFiles() throws IOException {
			if (!isDirectory()) {
				throw new InvalidOperationOnTypeException("list", this);
			}

			// Children of every merged directory are gathered and sorted with their own compareTo,
			// then consecutive entries of equal name are folded into one AggregatingFileHandle,
			// which relies on the sort putting equal names side by side.
			final List<FileHandle> list = new ArrayList<FileHandle>();
			for (FileHandle handle : _handles) {
				if (handle.isDirectory()) {
					list.addAll(handle.listFiles());
				}
			}

			Collections.sort(list);

			final List<FileHandle> result = new ArrayList<FileHandle>();
			String currentName = null;
			List<FileHandle> currentHandles = null;
			for (FileHandle fileHandle : list) {
				if (fileHandle.getName().equals(currentName)) {
					currentHandles.add(fileHandle);
				} else {
					currentName = fileHandle.getName();
					currentHandles = new ArrayList<FileHandle>(1);
					currentHandles.add(fileHandle);
					result.add(new AggregatingFileHandle(currentHandles));
				}
			}
			return result;
		}

		@Override
		public void mkDirs() throws IOException {
			getSingleHandle().mkDirs();
		}

		@Override
		public InputStream load() throws IOException {
			return getSingleHandle().load();
		}

		@Override
		public void save(InputStream content) throws IOException {
			getSingleHandle().save(content);
		}

		@Override
		public void append(InputStream content) throws IOException {
			getSingleHandle().append(content);
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return getSingleHandle().getOutputStream();
		}

		@Override
		public OutputStream getOutputStream(boolean append) throws IOException {
			return getSingleHandle().getOutputStream(append);
		}

		@Override
		public String getName() {
			return _handles.get(0).getName();
		}

		@Override
		public String getPath() {
			return _handles.get(0).getPath();
		}

		@Override
		public long getSize() {
			if (isFile()) {
				return _handles.get(0).getSize();
			} else {
				return 0;
			}
		}

		@Override
		public boolean hasCrc() {
			return isFile() && _handles.get(0).hasCrc();
		}

		@Override
		public long getCrc() throws IOException {
			return getSingleHandle().getCrc();
		}

		@Override
		public long getLastModified() {
			// An ambiguous handle throws IllegalStateException here rather than IOException
			// because this method declares no checked exception.
			if (_handles.size() != 1) {
				throw new IllegalStateException("ambigous file: " + getPath());
			}
			return _handles.get(0).getLastModified();
		}

		@Override
		public void setLastModified(long time) throws IOException {
			// Changes are applied handle by handle, so a failure midway leaves earlier file
			// systems already changed.
			for (FileHandle handle : _handles) {
				handle.setLastModified(time);
			}
		}

		@Override
		public void rename(String newName) throws IOException {
			for (FileHandle handle : _handles) {
				handle.rename(newName);
			}
		}

		@Override
		public void delete() throws IOException {
			for (FileHandle handle : _handles) {
				handle.delete();
			}
		}

		@Override
		public void swapWith(String path) throws IOException {
			for (FileHandle handle : _handles) {
				handle.swapWith(path);
			}
		}

		@Override
		public FileHandle getParent() throws IOException {
			// Only the first handle's parent path is used, and it is resolved again through obtain
			// so the parent aggregates all file systems; null marks the root.
			final FileHandle firstParent = _handles.get(0).getParent();
			if (firstParent == null) {
				return null;
			}
			final String path = firstParent.getPath();
			return obtain(path);
		}

		@Override
		public FileHandle getChild(String name) throws IOException {
			final String path = _handles.get(0).getPath();
			// Avoids a doubled slash at the root: an empty path with name /x obtains /x, otherwise
			// dir and x become dir/x.
			if (path.isEmpty() && name.startsWith("/")) {
				return obtain(name);
			}
			return obtain(path + '/' + name);
		}

		@Override
		public int compareTo(FileHandle handle) {
			return getPath().compareTo(handle.getPath());
		}

		/**
		 * Content operations need exactly one backing handle, so a directory merged from several
		 * file systems throws here.
		 */
		private FileHandle getSingleHandle() throws IOException {
			if (_handles.size() == 1) {
				return _handles.get(0);
			} else {
				throw new IOException("ambigous path: " + getPath());
			}
		}
	}
}
