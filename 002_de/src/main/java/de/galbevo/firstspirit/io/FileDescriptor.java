package de.galbevo.firstspirit.io;

import de.galbevo.common.util.Objects;

import java.io.Serializable;

/**
 * Describes a file in simple way which has no references with file system operations.
 */
public class FileDescriptor implements Serializable {

    /**
     * Changing this value makes previously serialized descriptors fail to deserialize.
     */
    private static final long serialVersionUID = -8767153030406787689L;

    private final FileType _type;
    private final String _path;
    private final long _size;
    private final long _lastModified;

    /**
     * Create a new FileDescriptor.
     *
     * @param path File path, beginning from the root path.
     * @param type The type of the file.
     * @param size The file size.
     * @param lastModified The last modified value, see {@link java.io.File#lastModified()}.
     */
    public FileDescriptor(final String path, final FileType type, final long size, final long lastModified) {
        _path = path;
        _type = type;
        _size = size;
        _lastModified = lastModified;
    }

    /**
     * See {@link FileHandle#getPath()}.
     * @return The path.
     */
    public String getPath() {
        return _path;
    }

    /**
     * See {@link FileHandle#getType()}.
     * @return The type.
     */
    public FileType getType() {
        return _type;
    }

    /**
     * See {@link FileHandle#getSize()}.
     * @return The size.
     */
    public long getSize() {
        return _size;
    }

    /**
     * See {@link FileHandle#getLastModified()}.
     * @return last modified.
     */
    public long getLastModified() {
        return _lastModified;
    }

    @Override
    public int hashCode() {
        // Identity is the path alone, consistent with equals, so descriptors with the same path
        // but different type, size or timestamp are equal and hash alike.
        return _path.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof FileDescriptor) {
            final FileDescriptor other = (FileDescriptor) obj;
            // Only the path is compared; type, size and last-modified time are ignored.
            return Objects.equal(_path, other._path);
        }

        // For any other object this is Object's identity check, which is already false after the
        // test above.
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return _path + " [" + _type + ']';
    }
}
