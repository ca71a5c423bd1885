package de.galbevo.firstspirit.server.io;

import java.io.IOException;

/**
 * Signals that a filesystem with a certain handle could not be found.
 *
 */
public class NoSuchFileSystemException extends IOException {
	private static final long serialVersionUID = 6240011481236834487L;

	private int _handle;

	public NoSuchFileSystemException ( int handle){
		// The handle appears in the message, for example "No such FileSystem (42)!".
		super("No such FileSystem ("+handle+")!");
		_handle = handle;
	}

	public int getHandle() {
		return _handle;
	}
}
