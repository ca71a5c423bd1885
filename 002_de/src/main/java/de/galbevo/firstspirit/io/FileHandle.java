package de.galbevo.firstspirit.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A filesystem independent abstraction of an object in a {@link FileSystem}. It provides information about the
 * object and operations on files and directories that are provided by the related {@link FileSystem}.
 * <p>
 * Files and directories can be created by {@link #save(java.io.InputStream)}, {@link #append(java.io.InputStream)},
 * {@link #mkDirs()} or the variants of {@link #getOutputStream()}.
 * </p>
 * <p>
 * Each call to the methods of this interface may lead to an operation of the underlying {@link FileSystem}.
 * </p>
 */
public interface FileHandle extends Comparable<FileHandle>
{
    /**
     * Returns {@code true}, if this file handle exists.
     *
     * @return {@code true} if this {@link FileHandle} exist, {@code false} otherwise.
     */
    boolean exists();

    /**
     * Returns the type of this {@link FileHandle}.
     *
     * @return the type of this {@link FileHandle}.
     */
    FileType getType();

    /**
     * Returns {@code true}, if this handle represents a regular file.
     *
     * @return {@code true} if this {@link FileHandle} represents a regular file, {@code false} otherwise.
     */
    boolean isFile();

    /**
     * Returns {@code true}, if this handle represents a directory.
     *
     * @return {@code true} if this {@link FileHandle} represents a directory, {@code false} otherwise.
     */
    boolean isDirectory();

    /**
     * Returns all the children of this handle.
     *
     * @return all the children of this handle.
     * @throws IOException if the children cannot be listed.
     */
    List<FileHandle> listFiles() throws IOException;


    /**
     * Create this directory together with all needed parent directories.
     *
     * @throws IOException if the directory cannot be created.
     */
    void mkDirs() throws IOException;

    /**
     * Returns an {@link InputStream} for this handle.
     *
     * @return an {@link InputStream} for reading this {@link FileHandle}'s file.
     * @throws IOException if the file cannot be read.
     */
    InputStream load() throws IOException;

    /**
     * Saves the given content to the file of this handle.
     *
     * @param content {@link InputStream} to write to the file.
     * @throws IOException if the content cannot be saved.
     */
    void save(InputStream content) throws IOException;

    /**
     * Append the given content to the file of this handle.
     *
     * @param content {@link InputStream} for getting the file content.
     * @throws IOException if the content cannot be appended.
     */
    void append(InputStream content) throws IOException;


    /**
     * @return an outputstream for the file of this handle.
     * @throws IOException if the stream cannot be opened.
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * @param append if written data should be appended to the existing file content.
     * @return an outputstream for the file of this handle.
     * @throws IOException if the stream cannot be opened.
     */
    OutputStream getOutputStream(boolean append) throws IOException;

    /**
     * Returns the name of this {@link FileHandle}'s file or directory.
     *
     * @return the name of this {@link FileHandle}'s file or directory.
     */
    String getName();

    /**
     * Returns the path of this {@link FileHandle}'s file or directory relative to the filesystem's root.
     *
     * @return the path of this {@link FileHandle}'s file or directory.
     */
    String getPath();

    /**
     * @return the size of this {@link FileHandle}'s file.
     */
    long getSize();

    /**
     * Return if this {@link FileHandle}'s file has a crc.
     *
     * @return true if this {@link FileHandle}'s file has a crc set.
     */
    boolean hasCrc();

    /**
     * Returns this {@link FileHandle}'s file crc.
     *
     * @return this {@link FileHandle}'s file crc.
     * @throws IOException if some operation fails.
     */
    long getCrc() throws IOException;

    /**
     * Delete this {@link FileHandle} from the filesystem.
     *
     * @throws IOException if some delete operation fails.
     */
    void delete() throws IOException;


    /**
     * Rename this {@link FileHandle} to the given name.
     *
     * @param newName the new name to rename this {@link FileHandle} to.
     * @throws IOException if the rename fails.
     */
    void rename(String newName) throws IOException;

    /**
     * Swaps this fileHandle with the FileHandle of the same folder under the given name.
     *
     * @param otherName of filehandle in folder to be swapped with
     * @throws IOException if the swap fails.
     */
    void swapWith(String otherName) throws IOException;

    /**
     * Returns the last modification time of this file.
     *
     * @return the last modification time.
     */
    long getLastModified();

    /**
     * Sets the last modification time of this file.
     *
     * @param time The new modification time (milliseconds since 01.01.1970);
     * @throws IOException if the modification time cannot be set.
     */
    void setLastModified(long time) throws IOException;

    /**
     * Return a new {@link FileHandle} for the parent of this file.
     *
     * @return a new {@link FileHandle} for the parent of this file.
     * @throws IOException if the parent is not accessible.
     */
    FileHandle getParent() throws IOException;

    /**
     * Creates a new {@link FileHandle} representing a file or directory with the specified path in the directory
     * represented by this object.
     *
     * @param childFilePath A path to a child of this directory.
     * @return A new FileHandle representing a file within this folder.
     * @throws IOException if the child cannot be accessed.
     */
    FileHandle getChild(String childFilePath) throws IOException;
}
