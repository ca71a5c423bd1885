package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.io.RestrictedFileSystemAccess;

/**
 * Exception to signal that an access to a filesystem data store was denied and no other
 * exception types are applicable.
 *
 */
public class FileSystemAccessException extends RuntimeException {
    private static final long serialVersionUID = -7777989317989091833L;
    
	private final String _path;
	
	public FileSystemAccessException(String path) {
		super("Access to '" + path + "' prohibited!");
		_path = path;
	}
	
	/**
	 * The message starts with the operation, for example "READ access to '/a' prohibited!", while
	 * getPath still returns only the path.
	 */
	public FileSystemAccessException(String path, RestrictedFileSystemAccess.Operation operation) {
		super( operation + " access to '" + path + "' prohibited!");
		_path = path;
	}

	public String getPath() {
		return _path;
	}
}
