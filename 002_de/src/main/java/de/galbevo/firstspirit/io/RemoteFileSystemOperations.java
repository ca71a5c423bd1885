/*
 * Turns each file-system operation on a RemoteFileHandle into a ServerFileSystemManager call that
 * carries the integer file-system handle and the handle's path. Handles are made from descriptors
 * returned by obtainFile and listFiles, and refresh reads a new descriptor into an existing
 * handle. Data written through getOutputStream is buffered and then passed to save, so the append
 * flag given when the stream is made decides between append and replace. Type, size and
 * last-modified queries throw here; RemoteFileHandle answers size and last-modified from fields
 * filled from its descriptor.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.BufferedStream;
import de.galbevo.firstspirit.server.io.FileSystemAccessException;
import de.galbevo.firstspirit.server.io.ServerFileSystemManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link FileSystemOperations} for remote file systems.
 *
 */
public final class RemoteFileSystemOperations implements FileSystemOperations<RemoteFileHandle> {
	/**
	 * Server-side identifier of the opened file system; every manager call passes it, and close
	 * releases it on the server.
	 */
	private final int _handle;
	private final ServerFileSystemManager _manager;
	/**
	 * Returned by supportsCrc; the constructor sets it to false.
	 */
	private boolean _calculateCrc;
	private RestrictedFileSystemAccess _restrictedAccess;

	/**
	 * Constructs new RemoteFileSystemOperations for the given server file system handle.
	 *
	 * @param manager the file system manager to operate on
	 * @param handle  the file system handle to operate on
	 */
	public RemoteFileSystemOperations(final ServerFileSystemManager manager, final int handle) {
		_manager = manager;
		_handle = handle;
		_calculateCrc = false;
	}

	@Override
	public void close() throws IOException {
		_manager.close(_handle);
	}

	@Override
	public RemoteFileHandle getFileHandle(final String path) throws IOException {
		// Each call builds a new handle from a fresh descriptor, so two calls for one path give
		// separate objects with separate cached values.
		return new RemoteFileHandle(this, _manager.obtainFile(_handle, path));
	}

	@Override
	public void mkdirs(final RemoteFileHandle handle) throws IOException {
		_manager.mkDir(_handle, handle.getPath());
	}

	@Override
	public FileType resolveType(final RemoteFileHandle handle) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<FileHandle> listChildren(final RemoteFileHandle handle) throws IOException {
		final List<FileDescriptor> descriptors = _manager.listFiles(_handle, handle.getPath());
		final List<FileHandle> result = new ArrayList<FileHandle>(descriptors.size());
		for (final FileDescriptor descriptor : descriptors) {
			// A child whose handle fails with FileSystemAccessException is logged at debug level
			// and left out, so the result can be shorter than the server's list.
			try {
				result.add(new RemoteFileHandle(this, descriptor));
			} catch (final FileSystemAccessException e) {
				Logging.logDebug("dont have SEE permission for file '" + descriptor.getPath() + "'. would not be element of child list", RemoteFileSystemOperations.class);
			}
		}
		return result;
	}

	@Override
	public InputStream load(final RemoteFileHandle handle) throws IOException {
		return _manager.load(_handle, handle.getPath());
	}

	@Override
	public void save(final RemoteFileHandle handle, final InputStream content, final boolean append) throws IOException {
		if (append) {
			// Append and replace are separate server calls; both consume the given stream.
			_manager.append(_handle, handle.getPath(), content);
		} else {
			_manager.save(_handle, handle.getPath(), content);
		}
	}

	@Override
	public OutputStream getOutputStream(final RemoteFileHandle handle, final boolean append) {
		// The buffer is sized 256 * 1024 = 262144 bytes; the transfer callback hands the buffered
		// bytes as an input stream to save with the append flag captured here.
		final BufferedStream bufferedStream = new BufferedStream(256 * 1024);
		return bufferedStream.getOutputStream(new BufferedStream.Transfer() {

			@Override
			public void transfer(final InputStream is) throws IOException {
				RemoteFileSystemOperations.this.save(handle, is, append);
			}
		});

	}

	@Override
	public boolean supportsCrc() {
		return _calculateCrc;
	}

	@Override
	public void delete(final RemoteFileHandle handle) throws IOException {
		_manager.delete(_handle, handle.getPath());
	}

	@Override
	public long getSize(final RemoteFileHandle handle) {
		// RemoteFileHandle answers size and last-modified from fields filled by refresh, so these
		// operations are not implemented.
		throw new UnsupportedOperationException();
	}

	@Override
	public long getLastModified(final RemoteFileHandle handle) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLastModified(final RemoteFileHandle handle, final long time) throws IOException {
		_manager.setLastModified(_handle, handle.getPath(), time);
	}

	@Override
	public void rename(final RemoteFileHandle handle, final String newName) throws IOException {
		_manager.rename(_handle, handle.getPath(), newName);
	}

	@Override
	public void toggleNames(final RemoteFileHandle handle, final String dir, final String oldName, final String newName) throws IOException {
		// Only dir, oldName and newName reach the server; the handle serves for its type alone.
		_manager.swap(_handle, dir, oldName, newName);
	}

	@Override
	public void refresh(final RemoteFileHandle handle) throws IOException {
		// Reuses the same handle object and overwrites its type, last-modified time and, for
		// files, its size with the server's current values.
		handle.refresh(_manager.obtainFile(_handle, handle.getPath()));
	}

	/**
	 * Returns the CRC for the given remote file handle.
	 *
	 * @param handle the remote file handle to get CRC for
	 *
	 * @return the calculated crc
	 *
	 * @throws IOException if calculation of the CRC fails
	 */
	long getCrc(final RemoteFileHandle handle) throws IOException {
		// Package-private; RemoteFileHandle.calculateCrc calls it to get the server's CRC for the
		// handle's path.
		return _manager.getCrc(_handle, handle.getPath());
	}

	@Override
	public RestrictedFileSystemAccess getRestrictedAccess() {
		return _restrictedAccess;
	}

	@Override
	public void setRestrictedAccess(final RestrictedFileSystemAccess restrictedAccess) {
		_restrictedAccess = restrictedAccess;
	}
}
