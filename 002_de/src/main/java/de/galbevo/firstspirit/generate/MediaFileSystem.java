/*
 * Provides a read-only in-memory directory tree whose file leaves point to media of a media store
 * through a MediaKey. Directories are concurrent sets of child handles. add builds the path on
 * demand, obtain and getChild resolve slash-separated paths, and join merges another tree into
 * this one. Only the root holds the media store, and it holds it in a transient field. Every
 * handle reaches the store by walking up its parent chain, so setMediaStore must be called again
 * after deserialization. File handles fetch content, size, CRC and time from the store on each
 * call.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.FileType;
import de.galbevo.firstspirit.server.io.InvalidOperationOnTypeException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This class implements a read only {@link FileSystem} based on a {@link de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot}.
 */
public class MediaFileSystem implements FileSystem, Serializable {
	private static final long serialVersionUID = 0L;

	/**
	 * Adds tree navigation to FileHandle: path lookup, reparenting used by join, and store access
	 * through the parent chain.
	 */
	private interface IFileHandle extends FileHandle, Serializable {
		IFileHandle obtain(String path);

		void setParent(MSDirFileHandle parent);

		MediaStoreRoot getMediaStore();

		@Override
		FileHandle getChild(final String name);

	}

	/**
	 * A directory is itself the set of its children. Membership relies on the children's equals
	 * and hashCode, which combine name and parent.
	 */
	private static class MSDirFileHandle extends ConcurrentHashSet<IFileHandle> implements IFileHandle {
		private static final long serialVersionUID = 0L;

		/* package private */ final String _name;
		/**
		 * Not final, because join moves handles under another directory.
		 */
		MSDirFileHandle _parent;


		MSDirFileHandle(final String name, final MSDirFileHandle parent) {
			_name = name;
			_parent = parent;
		}

		/**
		 * Resolves the segment before the first '/' here and passes the rest on. Example: "a/b/c"
		 * finds child a, then calls a.obtain("b/c"). Returns null as soon as a segment is not
		 * found.
		 */
		public IFileHandle obtain(final String path) {
			final int idx = path.indexOf('/');
			if(idx == -1) {
				return this.obtainSimpleName(path);
			}
			final IFileHandle f = this.obtainSimpleName(path.substring(0, idx));
			if(f == null) {
				return null;
			}
			return f.obtain(path.substring(idx + 1));
		}

		private IFileHandle obtainSimpleName(final String path) {
			// ".." yields the parent, which is null at the root.
			if("..".equals(path)) {
				return _parent;
			}
			for(final IFileHandle f : this) {
				if(f.getName().equals(path)) {
					return f;
				}
			}
			return null;
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		public boolean exists() {
			return true;
		}

		@Override
		public FileType getType() {
			return FileType.DIR;
		}

		@Override
		public boolean isFile() {
			return false;
		}

		@Override
		public boolean isDirectory() {
			return true;
		}

		@Override
		public List<FileHandle> listFiles() throws IOException {
			// Returns a snapshot, so later additions to the set do not show up in the returned
			// list.
			return new ArrayList<FileHandle>(this);
		}

		@Override
		public void mkDirs() {
			// we do not support mkdirs
		}

		@Override
		public long getSize() {
			return 0;
		}

		@Override
		public String getPath() {
			// The root overrides getPath to return "", so a child "img" of the root gets "/img"
			// and its child "x.png" gets "/img/x.png".
			if(_parent == null) {
				return _name;
			}
			return _parent.getPath() + '/' + _name;
		}

		@Override
		public void rename(final String newName) {
			throw new UnsupportedOperationException();
		}

		@Override
		public InputStream load() throws InvalidOperationOnTypeException {
			throw new InvalidOperationOnTypeException("load", this);
		}

		@Override
		public void save(final InputStream content) throws InvalidOperationOnTypeException {
			throw new InvalidOperationOnTypeException("save", this);
		}

		@Override
		public void append(final InputStream content) throws IOException {
			throw new InvalidOperationOnTypeException("append", this);
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			throw new InvalidOperationOnTypeException("getOutputStream", this);
		}

		@Override
		public OutputStream getOutputStream(final boolean append) throws IOException {
			throw new InvalidOperationOnTypeException("getOutputStream", this);
		}

		@Override
		public boolean hasCrc() {
			return false;
		}

		@Override
		public long getCrc() throws IOException {
			return 0;
		}

		@Override
		public void delete() throws IOException {
			throw new IOException("read only file system");
		}

		@Override
		public void swapWith(final String path) throws IOException {
			throw new IOException("read only file system");
		}

		@Override
		public long getLastModified() {
			return -1;
		}

		@Override
		public void setLastModified(final long time) {
		}

		@Override
		public IFileHandle getParent() {
			return _parent;
		}

		@Override
		public FileHandle getChild(final String name) {
			final int idx = name.indexOf('/');
			final String simpleName;
			if(idx == -1) {
				simpleName = name;
			} else {
				simpleName = name.substring(0, idx);
			}
			IFileHandle f = null;
			// Only a name that is exactly ".." goes to the parent; otherwise the head segment is
			// matched by name among the children.
			if("..".equals(name)) {
				f = _parent;
			} else {
				for(final IFileHandle fh : this) {
					if(fh.getName().equals(simpleName)) {
						f = fh;
						break;
					}
				}
			}
			// A miss or a single-segment name ends here; otherwise the rest after the first '/' is
			// resolved in the found child.
			if( f == null || idx == -1) {
				return f;
			}
			return f.getChild(name.substring(idx + 1));
		}

		@Override
		public int compareTo(final FileHandle o) {
			return this.getPath().compareTo(o.getPath());
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			throw new CloneNotSupportedException();
		}

		@Override
		public MediaStoreRoot getMediaStore() {
			// Delegates upward until MSRootHandle, which holds the store.
			return _parent.getMediaStore();
		}

		@Override
		public void setParent(final MSDirFileHandle value) {
			_parent = value;
		}

		@Override
		@SuppressWarnings({"InstanceofConcreteClass", "unchecked", "rawtypes"})
		public int hashCode() {
			// Hashes only the name, while equals also compares parents. Equal handles share a
			// name, so the two stay consistent. The constant 7 differs from the file handles' 13.
			return 7 - _name.hashCode();
		}

		@Override
		public boolean equals(final Object o) {
			// The exact class check means an MSRootHandle equals another handle only by identity.
			return (o == this) || ((o != null) && (o.getClass() == MSDirFileHandle.class) && this.equals((MSDirFileHandle) o));
		}

		@SuppressWarnings({"EqualsWhichDoesntCheckParameterClass"})
		private boolean equals(final MSDirFileHandle o) {
			// The comparison recurses up the parents, so equal directories have the same name
			// path. The null-tolerant helper covers a parentless directory.
			return _name.equals(o._name) && de.galbevo.common.util.Objects.equal(_parent, o._parent);
		}

		@Override
		public String toString() {
			return super.toString() + '{' + _name + '}';
		}
	}

	private static class MSRootHandle extends MSDirFileHandle {
		private static final long serialVersionUID = 0L;

		/**
		 * Transient, so it is lost on serialization; until it is set again, getMediaStore throws
		 * IllegalStateException.
		 */
		private transient MediaStoreRoot _mediaStore;

		// package private
		MSRootHandle(final String name, final MSDirFileHandle parent) {
			super(name, parent);
		}


		@Override
		public MediaStoreRoot getMediaStore() {
			if(_mediaStore == null) {
				throw new IllegalStateException();
			}
			return _mediaStore;
		}

		void setMediaStore(final MediaStoreRoot mediaStore) {
			_mediaStore = mediaStore;
		}

		@Override
		public String getPath() {
			// The empty root path makes every descendant path start with "/".
			return "";
		}
	}

	/**
	 * Leaf that refers to a medium only by key and looks the medium up in the store on every
	 * access.
	 */
	private static class MsFileHandle implements IFileHandle, Serializable {
		private static final long serialVersionUID = 0L;

		/* package private */ final String _name;
		/* package private */ MSDirFileHandle  _parent;

		private final MediaKey _mediaKey;

		MsFileHandle(final String name, final MSDirFileHandle parent, final MediaKey mediaKey) {
			_name = name;
			_parent = parent;
			_mediaKey = mediaKey;
		}

		/**
		 * Files have no children, so nothing resolves beneath a file.
		 */
		public IFileHandle obtain(final String path) {
			return null;
		}

		@Override
		public boolean exists() {
			return true;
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
		public List<FileHandle> listFiles() throws InvalidOperationOnTypeException {
			throw new InvalidOperationOnTypeException("listFiles", this);
		}

		@Override
		public void mkDirs() throws InvalidOperationOnTypeException {
			throw new InvalidOperationOnTypeException("mkDirs", this);
		}

		@Override
		public InputStream load() throws IOException {
			final Media m = this.getMedia();
			// Null when the key holds no language, i.e. the medium was keyed as language
			// independent.
			final Language lang = this.getLanguage(m);
			InputStream fdata = null;
			// FILE media stream the language's file. Other media stream the picture at the key's
			// resolution. Missing data in either branch throws IllegalStateException naming the
			// id, language and project.
			if(m.getType() == Media.FILE) {
				final File file = m.getFile(lang);
				if(file != null) {
					fdata = file.getInputStream();
				}
				if(fdata == null) {
					throw new IllegalStateException("empty file data for medium id=" + m.getId()
							+ ", language=" + lang + ", project=" + m.getProject().getId());
				}
			} else {
				final Picture pic = m.getPicture(lang);
				final Resolution res = this.getResolution(m);
				if(pic != null && res != null) {
					fdata = pic.getInputStream(res);
				}
				if(fdata == null) {
					throw new IllegalStateException("empty picture data for medium id=" + m.getId()
							+ ", language=" + lang + ", resolution=" + _mediaKey.getResolution()
							+ ", project=" + m.getProject().getId());
				}
			}
			return fdata;
		}

		private Resolution getResolution(final Media m) {
			// Looked up by the string stored in the key; this is null for plain files.
			return m.getProject().getResolutionByName(_mediaKey.getResolution());
		}

		private Language getLanguage(final Media m) {
			if(_mediaKey.getLanguage() != null) {
				return m.getProject().getLanguage(_mediaKey.getLanguage());
			} else {
				return null;
			}
		}

		private Media getMedia() {
			// An id missing from the store throws IllegalStateException instead of returning null.
			final Media result = (Media)this.getMediaStore().getStoreElement(_mediaKey.getId());
			if(result == null) {
				throw new IllegalStateException("medium id=" + _mediaKey.getId() + " not found!");
			}
			return result;
		}

		@Override
		public void save(final InputStream content) throws IOException {
			throw new IOException("read only file system");
		}

		@Override
		public void append(final InputStream content) throws IOException {
			throw new IOException("read only file system");
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			throw new InvalidOperationOnTypeException("read only file system", this);
		}

		@Override
		public OutputStream getOutputStream(final boolean append) throws IOException {
			throw new InvalidOperationOnTypeException("read only file system", this);
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		public String getPath() {
			return _parent.getPath() + '/' + _name;
		}

		@Override
		public long getSize() {
			// Size comes from the file or, for pictures, from the picture metadata; missing data
			// yields 0.
			final Media m = this.getMedia();
			if(m.getType() == Media.FILE) {
				final File f = m.getFile(this.getLanguage(m));
				if(f != null) {
					return f.getSize();
				}
			} else {
				final MediaMetaData mmd = this.getMediaMetaData();
				if(mmd != null) {
					return mmd.getSize();
				}
			}
			return 0;
		}

		/**
		 * Returns the media meta data or null.
		 */
		private MediaMetaData getMediaMetaData() {
			try {
				final Media m = this.getMedia();
				final Picture pic = m.getPicture(this.getLanguage(m));
				if(pic == null) {
					return null;
				}
				return pic.getPictureMetaData(this.getResolution(m));
			} catch(final IOException e) {
				// Wraps the checked IOException in the unchecked IOError, because getSize declares
				// no IOException.
				throw new IOError(e);
			}
		}

		@Override
		public boolean hasCrc() {
			// Reports true even when getCrc falls back to 0 for missing data.
			return true;
		}

		@Override
		public long getCrc() throws IOException {
			final Media m = this.getMedia();
			if(m.getType() == Media.FILE) {
				final File f = m.getFile(this.getLanguage(m));
				if(f != null) {
					return f.getCrc();
				}
			} else {
				final MediaMetaData mmd = this.getMediaMetaData();
				if(mmd != null) {
					return mmd.getCrc();
				}
			}
			return 0;
		}

		@Override
		public void delete() throws IOException {
			throw new IOException("read only file system");
		}

		@Override
		public void rename(final String newName) throws IOException {
			throw new IOException("read only file system");
		}

		@Override
		public void swapWith(final String path) throws IOException {
			throw new IOException("read only file system");
		}

		@Override
		public long getLastModified() {
			// Uses the medium's revision commit or creation time.
			return this.getMedia().getRevision().getCommitOrCreationTime();
		}

		@Override
		public void setLastModified(final long time) throws IOException {
			throw new IOException("read only file system");
		}

		@Override
		public MSDirFileHandle getParent() {
			return _parent;
		}


		@Override
		public FileHandle getChild(final String name) {
			return null;
		}

		@Override
		public int compareTo(final FileHandle o) {
			return this.getPath().compareTo(o.getPath());
		}

		@Override
		public MediaStoreRoot getMediaStore() {
			return _parent.getMediaStore();
		}

		@Override
		public void setParent(final MSDirFileHandle value) {
			_parent = value;
		}

		@Override
		@SuppressWarnings({"InstanceofConcreteClass", "unchecked", "rawtypes"})
		public int hashCode() {
			// Like directories, hashes the name only; 13 keeps a file and a directory with the
			// same name apart.
			return 13 - _name.hashCode();
		}

		@Override
		public boolean equals(final Object o) {
			return (o == this) || ((o != null) && (o.getClass() == MsFileHandle.class) && this.equals((MsFileHandle) o));
		}

		@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
		private boolean equals(final MsFileHandle o) {
			// Parent equality recurses up the tree, so equal files sit at the same path.
			return _name.equals(o._name) && _parent.equals(o._parent);
		}

		@Override
		public String toString() {
			return super.toString() + '{' + _name + '}';
		}
	}

	/**
	 * The root has an empty name and no parent.
	 */
	final MSRootHandle _root = new MSRootHandle("", null);

	public MediaFileSystem(final MediaStoreRoot mediaStore) {
		super();
		// Stored on the root, where every handle finds it through its parents.
		_root.setMediaStore(mediaStore);
	}

	public void setMediaStore(final MediaStoreRoot mediaStore) {
		_root.setMediaStore(mediaStore);
	}

	/**
	 * Joins the specified file system into this one. Files of the specified file system are added to this one.
	 *
	 * @param mfs the file system whose files are added to this one
	 */
	public void join(final MediaFileSystem mfs) {
		// Merges the other tree starting from both roots.
		this.join(_root, mfs._root);
	}

	private void join(final MSDirFileHandle into, final MSDirFileHandle from) {
		for(final IFileHandle fh : from) {
			if(!into.contains(from)) {
				// The parent is set before add because set membership depends on name and parent.
				fh.setParent(into);
				into.add(fh);
			}
			if(fh.isDirectory()) {
				// The cast assumes that into's child with that name is also a directory.
				this.join((MSDirFileHandle) into.getChild(fh.getName()), (MSDirFileHandle) fh);
			}
		}
	}

	/**
	 * Adds a medium to the file system's tree.
	 *
	 * @param path the path of the medium
	 * @param key the media key of the medium
	 * @return true if successfully added, otherwise false
	 */
	public boolean add(final String path, final MediaKey key) {
		// Example: "a/b/c.png" splits into ["a","b","c.png"]; "a" and "b" become directories if
		// absent, and "c.png" becomes the file.
		final String sa[] = path.split("/");
		MSDirFileHandle d = _root;
		final int lastIndex = sa.length - 1;
		for(int i = 0; i < lastIndex; i++) {
			MSDirFileHandle child = (MSDirFileHandle) d.obtainSimpleName(sa[i]);
			if(child == null) {
				child = new MSDirFileHandle(sa[i], d);
				// add returns false if a concurrent caller inserted an equal directory first; the
				// existing one is then fetched and used.
				if(!d.add(child)) {
					child = Objects.requireNonNull((MSDirFileHandle) d.obtainSimpleName(sa[i]));
				}
			}
			d = child;
		}
		// Returns false if a file handle with the same name already exists in d.
		return d.add(new MsFileHandle(sa[lastIndex], d, key));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public FileHandle obtain(final String path) throws IOException {
		// "" and "/" mean the root. A leading slash is stripped, and an unresolved path throws
		// FileNotFoundException.
		if((path.length() == 0) || "/".equals(path)) {
			return _root;
		} else {
			final IFileHandle f;
			if(path.startsWith("/")) {
				f = _root.obtain(path.substring(1));
			} else {
				f = _root.obtain(path);
			}
			if(f == null) {
				throw new FileNotFoundException(path);
			}
			return f;
		}
	}

	@Override
	public void close() {
	}
}
