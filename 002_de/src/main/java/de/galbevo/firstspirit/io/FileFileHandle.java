package de.galbevo.firstspirit.io;

import java.io.File;

/**
 * The sub class of {@link FileHandleImpl} that works as handle in the {@link FileFileSystem}.
 */
public class FileFileHandle extends FileHandleImpl<FileFileHandle> {

    private File _file;
    private long _crc;

    /**
     * Creates a new file handle.
     * @param fileSystemOperations The file system operations that are responsible for this file handle.
     * @param path The file path.
     * @param file The file.
     */
    public FileFileHandle(FileFileSystem.FileFileSystemOperations fileSystemOperations, String path, File file) {
        // The java.io.File is kept in this subclass; all file system calls in
        // FileFileSystemOperations go through it.
        super(fileSystemOperations, path, null);

        _file = file;
    }

    /**
     * Returns the file.
     * @return The file.
     */
    public File getFile() {
        return _file;
    }

    /**
     * Package-private so that only the operations can repoint the handle, as rename does after a
     * successful move.
     */
    void setFile(File value) {
        _file = value;
    }

    long _getCrc() {
        return _crc;
    }

    @Override
    protected void setCrcInternal(long value) {
        _crc = value;
    }

    @Override
    public String toString() {
        // Calls lastModified() on every invocation, so printing a handle queries the file system;
        // a missing file shows 0.
        return getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(this)) + '{' + _file + ',' + _file.lastModified() + ',' + getType() + '}';
    }
}
