/*
 * Keeps a file's bytes and last-modified time in memory, on top of the shared file-handle behavior
 * from FileHandleImpl.
 */
package de.galbevo.firstspirit.io;

/**
 * Describes a file whose content is held in memory.
 *
 */
public class MemoryFileHandle extends FileHandleImpl<MemoryFileHandle> {
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    private byte[] _content;
    private long _lastModified;

    public MemoryFileHandle(final FileSystemOperations<MemoryFileHandle> factory, final String path, final FileType type) {
        super(factory, path, type);
    }

    void _setContent(final byte[] data) {
        // Keeps the given array itself, not a copy, so later changes to it by the caller show
        // through.
        _content = data;
        // reset crc checksum
        setCrcInternal(0);
    }

    byte[] _getContent() {
        // Never returns null: before any content is set, one shared zero-length array is returned.
        if(_content == null) {
            return EMPTY_BYTE_ARRAY;
        }
        return _content;
    }

    long _getLastModified() {
        return _lastModified;
    }

    void _setLastModified(long lastModified) {
        _lastModified = lastModified;
    }

    @Override
    public boolean hasCrc() {
        return isFile();
    }
}
