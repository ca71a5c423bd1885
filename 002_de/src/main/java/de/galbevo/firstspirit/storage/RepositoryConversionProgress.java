/*
 * Progress state for a repository conversion. It keeps a base path, a handle, and file and byte
 * counters next to the status and finished flag held by the superclass.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.server.AbstractActionProgress;

public class RepositoryConversionProgress extends AbstractActionProgress {
	
	private static final long serialVersionUID = 1L;

	private final String _basePath;
	private final long _handle;

	private long _fileCounter;
	private long _byteCounter;
	
	public RepositoryConversionProgress(final String status, final boolean bFinished, final String basePath, final long handle) {
		super(status, -1, bFinished);
		_basePath = basePath;
		_handle = handle;
	}

	/**
	 * Copies the counters explicitly because the delegated constructor only takes status, finished
	 * flag, base path and handle.
	 */
	public RepositoryConversionProgress(final RepositoryConversionProgress other) {
		this(other.getStatus(), other.isFinished(), other.getBasePath(), other.getHandle());
		_fileCounter = other.getFileCounter();
		_byteCounter = other.getByteCounter();
	}

	public String getBasePath() {
		return _basePath;
	}

	public long getHandle() {
		return _handle;
	}

	public long getByteCounter() {
		return _byteCounter;
	}

	/**
	 * Package-private, so only code in this package updates the counters.
	 */
	void setByteCounter(long byteCounter) {
		this._byteCounter = byteCounter;
	}

	public long getFileCounter() {
		return _fileCounter;
	}

	void setFileCounter(long fileCounter) {
		this._fileCounter = fileCounter;
	}

}
