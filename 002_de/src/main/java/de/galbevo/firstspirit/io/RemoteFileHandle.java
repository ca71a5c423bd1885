/*
 * Keeps a remote file's type, size and last-modified time as read from a FileDescriptor and
 * answers those queries from its own fields. CRC values are fetched through the owning
 * RemoteFileSystemOperations and stored with setCrcInternal.
 */
package de.galbevo.firstspirit.io;

import java.io.IOException;

/**
 * {@link FileHandle} for remote file systems.
 *
 */
public class RemoteFileHandle extends FileHandleImpl<RemoteFileHandle> {

	private long _crc;
	private long _size;
	private long _lastChange;

	RemoteFileHandle(final RemoteFileSystemOperations remoteFileSystem, final FileDescriptor descriptor) {
		super(remoteFileSystem, descriptor.getPath(), descriptor.getType());
		refresh(descriptor);
	}

	@Override
	protected RemoteFileSystemOperations getFileSystemOperations() {
		return (RemoteFileSystemOperations) super.getFileSystemOperations();
	}

	void refresh(final FileDescriptor descriptor) {
		setType(descriptor.getType());
		// Size changes only when the descriptor marks a file, so a handle whose type turns into a
		// directory keeps its earlier size.
		if (isFile()) {
			_size = descriptor.getSize();
		}
		_lastChange = descriptor.getLastModified();
	}

	@Override
	public long getLastModified() {
		return _lastChange;
	}

	@Override
	public long getSize() {
		return _size;
	}

	@Override
	protected long getCrcInternal() throws IOException {
		return _crc;
	}

	@Override
	protected void setCrcInternal(final long value) {
		_crc = value;
	}

	@Override
	protected long calculateCrc() throws IOException {
		return getFileSystemOperations().getCrc(this);
	}
}
