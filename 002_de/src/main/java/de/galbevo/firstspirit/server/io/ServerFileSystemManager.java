package de.galbevo.firstspirit.server.io;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.io.FileDescriptor;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.manager.FileSystemManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Server manager interface for {@link de.galbevo.firstspirit.io.FileHandle} level access to the server file system. The purpose
 * of this class is mainly to provide the underlying file system operations required for implementing the
 * client-side {@link de.galbevo.firstspirit.io.FileSystem} interface.
 * <p>
 * The file systems themselves are represented by their handles and registered in the manager.
 *
 */
@PublicManager
public interface ServerFileSystemManager extends FileSystemManager {
	/**
	 * Register a file system for controlled access by this manager.
	 * 
	 * @param fileSystem the file system to register
	 * @return a handle that can be used for further access
	 * @throws IOException if the {@link FileSystem#enter() enter method} fails
	 */
	int register(FileSystem fileSystem) throws IOException;
	
	/**
	 * Convenience method to obtain a {@link FileDescriptor} enabling querying the attributes of a file defined by a
	 * filesystem handle and a path in that file system. The resulting descriptor either represents an existing file
	 * or a file with the exact parameters that the provided handle and path define.
	 *
	 * @param fileSystemHandle the handle of the filesystem containing the wanted file
	 * @param path the path in the filesystem pointing to the file
	 * @return an instance of FileDescriptor to access data about the file
	 * @throws IOException if no filesystem could be found with the given handle or if an error occurs obtaining the descriptor
	 */
	FileDescriptor obtainFile(int fileSystemHandle, String path) throws IOException;

	/**
	 * List all files given by an existing directory inside a filesystem defined by a certain filesystem handle.
	 * 
	 * @param fileSystemHandle handle to the filesystem in which the directory is located
	 * @param directoryPath path to the directory (defined from within the filesystem
	 * @return a list of all files found in the given directory inside the given filesystem.
	 * @throws IOException if no filesystem could be found with the given handle or if the directory does not exist.
	 */
	List<FileDescriptor> listFiles(int fileSystemHandle, String directoryPath) throws IOException;
	
	/**
	 * Create/store a file inside a filesystem at a defined destination path with data from an input stream.
	 *
	 * @param fileSystemHandle handle to the filesystem in which the file will be saved
	 * @param destinationPath path to the destination of the data inside the filesystem.
	 * @param dataInputStream the input stream to read data from (which will be written into the destination file)
	 * @throws IOException if
	 *  <ul>
	 *     <li> a security policy prevents writing to the file</li>
	 *     <li> the given filesystem handle is unknown</li>
	 *     <li> an error occurs on storing data</li>
	 *  </ul>
	 */
	void save(int fileSystemHandle, String destinationPath, InputStream dataInputStream) throws IOException;

	/**
	 * Append the contents of an input stream to an existing file inside a filesystem given by its path, with its
	 * filesystem handle.
	 *
	 * @param fileSystemHandle handle to the filesystem in which the file is located
	 * @param destinationPath path to the destination of the data inside the filesystem
	 * @param dataInputStream the InputStream containing the actual data
	 * @throws IOException if
	 *  <ul>
	 *     <li> a security policy prevents writing to the file</li>
	 *     <li> the given filesystem handle is unknown</li>
	 *     <li> an error occurs on storing data</li>
	 *  </ul>
	 */
	void append(int fileSystemHandle, String destinationPath, InputStream dataInputStream) throws IOException;
	
	/**
	 * Load a file's contents from the filesystem into an input stream.
	 *
	 * @param fileSystemHandle handle to the filesystem in which the wanted file is saved
	 * @param filePath path to the file inside the filesystem
	 * @return an InputStream containing the file's contents
	 * @throws IOException if
	 *  <ul>
	 *     <li> a security policy prevents reading from the file</li>
	 *     <li> the given filesystem handle is unknown</li>
	 *     <li> there is no file on the given path or it is not a file</li>
	 *     <li> an error occurs on loading data</li>
	 *  </ul>
	 */
	InputStream load(int fileSystemHandle, String filePath) throws IOException;

	/**
	 * Delete an existing file at a given path inside a filesystem.
	 *
	 * @param fileSystemHandle handle to the filesystem in which the file can be found
	 * @param deletePath path to the file
	 * @throws IOException if
	 *  <ul>
	 *  <li> a security policy prevents writing to the file</li>
	 *  <li> the given filesystem handle is unknown</li>
	 *  <li> an error occurs on deleting the file</li>
	 *  </ul>
	 */
	void delete(int fileSystemHandle, String deletePath) throws IOException;
	
	/**
	 * Return a file's size. If the requested file is a directory, this method usually returns 0.
	 * @param fileSystemHandle the handle to the filesystem in which the requested file is saved.
	 * @param filePath the path to the file
	 * @return the file's size
	 * @throws IOException if 
	 *  <ul>
	 *  	<li>the given filesystem handle is unknown</li>
	 *  	<li>the file is not existing</li>
	 *  	<li>an error occurs on accessing the file</li>
	 *  </ul>
	 */
	long getSize(int fileSystemHandle, String filePath) throws IOException;
	
	/**
	 * Return a file's timestamp at the point of the last modification.
	 * @param fileSystemHandle the handle to the filesystem in which the requested file is saved.
	 * @param path the path to the file
	 * @return the file's last modified timestamp
	 * @throws IOException if
	 *  <ul>
	 *  	<li>the given filesystem handle is unknown</li>
	 *  	<li>the file is not existing</li>
	 *  	<li>an error occurs on accessing the file</li>
	 *  </ul>
	 */
	long getLastModified(int fileSystemHandle, String path) throws IOException;
	
	/**
	 * Set the timestamp of a file to a new value.
	 * @param fileSystemHandle the handle to the filesystem in which the requested file is saved.
	 * @param path the path to the file
	 * @param timestamp the new timestamp
	 * @throws IOException if
	 *  <ul>
	 *  	<li>the given filesystem handle is unknown</li>
	 *  	<li>the file is not existing</li>
	 *  	<li>an error occurs on accessing the file</li>
	 *  </ul>
	 */
	void setLastModified(int fileSystemHandle, String path, long timestamp) throws IOException;

	/**
	 * Retrieve the 32 bit checksum of this file's contents.
	 * @param fileSystemHandle the handle to the filesystem in which the requested file is saved.
	 * @param filePath the path to the file
	 * @return the file's crc
	 * @throws IOException if
	 *  <ul>
	 *  	<li>the given filesystem handle is unknown</li>
	 *  	<li>the file is not existing</li>
	 *  	<li>an error occurs on accessing the file</li>
	 *  </ul>
	 */
	long getCrc(int fileSystemHandle, String filePath) throws IOException;
	
	/**
	 * Creates a directory at a given path inside a given filesystem.
	 *
	 * @param fileSystemHandle handle to the filesystem in which the directory shall be created.
	 * @param createPath path to the directory
	 * @throws IOException if
	 *  <ul>
	 *  <li> a security policy prevents writing to the directory</li>
	 *  <li> the given filesystem handle is unknown</li>
	 *  <li> an error occurs on creating the directory</li>
	 *  </ul>
	 */
	void mkDir(int fileSystemHandle, String createPath) throws IOException;
	
	/**
	 * Swaps a pair of files.
	 *
	 * @param fileSystemHandle the handle to the filesystem in which the files are saved.
	 * @param pathA the path to one file
	 * @param pathB the path to the other file
	 * @param backupFileSuffix if not {@code null} and the swap operation fails, the two files are preserved by
	 *                         renaming them accordingly. The resulting file names are the original names with
	 *                         the given suffix appended.
	 * @throws IOException if
	 *  <ul>
	 *  	<li>the given filesystem handle is unknown</li>
	 *  	<li>any of the files is not existing</li>
	 *  	<li>an error occurs on accessing the files</li>
	 *  </ul>
	 */
	void swap(int fileSystemHandle, String pathA, String pathB, String backupFileSuffix) throws IOException;

	/**
	 * Rename file, optionally overwriting existing files. If {@code newPath} already exists, the file that it is
	 * referring to gets removed. If the file that it is referred to is a folder, an exception is thrown and no check
	 * if the folder is empty is run.
	 *
	 * @param fileSystemHandle the handle to the filesystem in which the requested file is saved.
	 * @param path the path to the file
	 * @param newPath the new path to the file
	 * @throws IOException if
	 *  <ul>
	 *  	<li>the given filesystem handle is unknown</li>
	 *  	<li>the file is not existing</li>
	 *  	<li>an error occurs on accessing the file</li>
	 *  </ul>
	 */
	void rename(int fileSystemHandle, String path,
				String newPath)
			throws IOException;

	/**
	 * Discard handle - deregister the file system.
	 * 
	 * @param fileSystemHandle the handle of the file system to discard.
	 * @throws IOException if the {@link FileSystem#leave() leave method} fails
	 */
	void close(int fileSystemHandle) throws IOException;
}
