package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileType;

import java.io.IOException;

/**
 * Signals that an operation was invoked on a {@link FileHandle} of incompatible {@link FileType}.
 * <p>
 * This is, e.g., the case when some operation for a PCD file is tried on a file of another type.
 *
 * @see InvalidFileTypeException When the operation itself was already applicable but the {@link FileType} of the
 * resulting {@link FileHandle} is incompatible.
 */
public class InvalidOperationOnTypeException extends IOException {
	private static final long serialVersionUID = 8240777615730560538L;
	
    private final FileType _type;
    private String _operation;
    
	/** Create exception with operation and the {@link FileHandle} of the file the operation was called on */
    public InvalidOperationOnTypeException(final String operation, final FileHandle fileHandle) {
		// getType() is called on the handle here and again below, so the message and the field
		// come from two separate calls.
		super("Operation '" + operation + "' not supported for files of type '" + fileHandle.getType() + "' (" + fileHandle.getPath() +")!");
		_type = fileHandle.getType();
		_operation = operation;
	}

	/**
	 * Create exception with operation for a certain {@link FileType}
	 */
	@Deprecated
    public InvalidOperationOnTypeException(final String operation, final FileType type) {
		super("Operation '" + operation + "' not supported for files of type '" + type + "'!");
		_type = type;
		_operation = operation;
	}
	
    /**
     * Retrieve file system type for which the operation is not supported
     * @return file system type
     */
    public FileType getType() {
        return _type;
    }

	/**
	 * Retrieve the operation that was called
	 * @return the operation
	 */
	public String getOperation() {
		return _operation;
	}
}
