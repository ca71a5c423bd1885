package de.galbevo.firstspirit.server.feature.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Feature content file system handler. Handles all operations on the locally set {@link FileSystem} reference.
 */
class FeatureFileSystemHandler {

    private static final Class<?> LOGGER = FeatureFileSystemHandler.class;
    private final String _rootDirName;
    private final FileSystem<?> _fileSystem;
    private String _testDir;

    /**
     * Initializes a new {@link FeatureFileSystemHandler} instance.
     *
     * @param rootDirName    root directory name, NON <code>null</code>.
     * @param fileSystem     the file system to operate on.
     */
    FeatureFileSystemHandler(final String rootDirName, final FileSystem<?> fileSystem) {
        _rootDirName = rootDirName;
        _fileSystem = fileSystem;
    }

    /**
     * Obtains the base {@link FileSystem} directory.
     *
     * @return the base directory of the util {@link FileSystem}
     * @throws IOException if any I/O error occurs.
     */
    private FileHandle getBaseDir() throws IOException {
        return _fileSystem.obtain(null);
    }

    /**
     * Obtains the storage root directory {@link FileHandle}, where all feature content is located at. Creates the root directory if not present.
     *
     * @return the feature content storage root {@link FileHandle}.
     * @throws IOException if any {@link FileSystem} based I/O error occurs.
     */
    synchronized FileHandle getStorageRoot() throws IOException {
        // Synchronized so concurrent callers do not both create the root and run the permission
        // probe.
        final FileHandle storageRoot = _fileSystem.obtain(_rootDirName);

        if (!storageRoot.exists()) {
            // The permission probe runs only when the root was just created; an existing root is
            // returned without checking.
            final FileHandle root = createDir(storageRoot.getPath());

            if (!checkFileSystemPermissions(true)) {
                throw new IllegalStateException("Required file system permission do not fit. Read/Write required.");
            }
            return root;
        }
        return storageRoot;
    }

    /**
     * Deletes the file or directory denoted by the specified file handle.
     *
     * @param fileHandle the {@link FileHandle} to be removed.
     * @throws IOException if any {@link FileSystem} based I/O error occurs.
     */
    void delete(final FileHandle fileHandle) throws IOException {
        delete(fileHandle.getPath());
    }

    /**
     * Deletes the file or directory denoted by the specified path.
     *
     * @param path the path of the {@link FileHandle} to be removed.
     * @return the deleted {@link FileHandle} or <code>null</code> if the file handle does not exist.
     * @throws IOException if any {@link FileSystem} based I/O error occurs.
     */
    FileHandle delete(final String path) throws IOException {
        try {
            final FileHandle handle = _fileSystem.obtain(path);
            if (!handle.exists()) {
                Logging.logDebug("File handle path=" + path + " doesn not exists", LOGGER);
                return null;
            }
            handle.delete();
            return handle;
        } catch (IOException e) {
            Logging.logDebug("Could not delete handle. path=" + path, e, LOGGER);
            throw e;
        }
    }

    /**
     * Creates a file represented by a file reference. Even if the file exists,
     * that may not be actually a file.
     *
     * @param parentDir the parent directory
     * @param name      file base name
     * @return the created {@link FileHandle}
     */
    FileHandle createFile(final FileHandle parentDir, final String name) {
        // Paths are joined with '/' regardless of the platform separator.
        return createFile(parentDir.getPath() + '/' + name);
    }

    /**
     * Creates a file represented by a file reference. Even if the file exists,
     * that may not be actually a file.
     *
     * @param parentDir the parent directory
     * @param name      file base name
     * @return the created {@link FileHandle}
     */
    FileHandle createFile(final String parentDir, final String name) {
        return createFile(parentDir + '/' + name);
    }

    /**
     * Creates a file represented by a file reference. Even if the file exists,
     * that may not be actually a file.
     *
     * @param path the path of the {@link FileHandle} to create
     * @return the obtained {@link FileHandle}.
     */
    FileHandle createFile(final String path) {
        try {
            return _fileSystem.obtain(path);
        } catch (IOException e) {
            Logging.logError("Could not create file=" + path, e, LOGGER);
            // The rethrow never returns normally, so the null return only satisfies the compiler.
            Objects.rethrowException(e);
            return null;
        }
    }

    /**
     * Creates a directory represented by a file reference. Even if the file exists,
     * that may not be actually a file.
     *
     * @param parentDir the parent directory
     * @param name      dir base name
     * @return the created directory {@link FileHandle}
     */
    FileHandle createDir(final FileHandle parentDir, final String name) {
        return createDir(parentDir.getPath() + '/' + name);
    }

    /**
     * Creates a directory represented by a file reference. Even if the directory exists,
     * that may not be actually a directory. If the parent directory does not exists the directory gets created.
     *
     * @param path the path of the {@link FileHandle} to create
     * @return the created directory {@link FileHandle}.
     */
    FileHandle createDir(final String path) {
        try {
            FileHandle handle = _fileSystem.obtain(path);
            // mkDirs also creates missing parent directories.
            handle.mkDirs();
            return handle;
        } catch (IOException e) {
            Logging.logError("Could not create file=" + path, e, LOGGER);
            return (FileHandle) Objects.rethrowException(e);
        }
    }

    /**
     * Verifies that the file system root exists.
     *
     * @return <code>true</code> if and only if the file system root path exists;
     */
    boolean fileSystemExists() {
        // Converts an I/O failure while obtaining the root into a RuntimeException.
        return obtain(_rootDirName).exists();
    }

    /**
     * Obtains the {@link FileHandle} to the provided path.
     *
     * @param path to obtain the {@link FileHandle}.
     * @return The obtained {@link FileHandle}.
     */
    FileHandle obtain(final String path) {
        try {
            return _fileSystem.obtain(path);
        } catch (IOException e) {
            Logging.logDebug("File system path=" + path + "does not exits.", e, LOGGER);
            throw new RuntimeException("File system path=" + path + "does not exits.", e);
        }
    }

    /**
     * Deletes the test directory.
     */
    void cleanupTestDir() {
        try {
            // A null result means the directory was already gone; both that and a surviving
            // directory are only logged.
            final FileHandle fileHandle = delete(_testDir);
            if (fileHandle == null || fileHandle.exists()) {
                Logging.logDebug("Could not delete handle. path=\"_dir/_file\"", LOGGER);
            }
        } catch (IOException ignore) {
            Logging.logDebug("Could not delete handle. path=\"_dir/_file\"", LOGGER);
        }
    }

    /**
     * Tests the configured file system on read/write operations.
     *
     * @param cleanupTestDir if <code>true</code> test directory gets deleted.
     * @return <code>true</code> read/write operations are permitted.
     */
    boolean checkFileSystemPermissions(final boolean cleanupTestDir) {
        boolean result = false;
        try {
            final FileHandle baseDir = getBaseDir();
            if (!baseDir.exists() || !baseDir.isDirectory()) {
                Logging.logError("FileSystem root directory does not exists or is not a directory.", LOGGER);
                return result;
            }

            // The timestamp keeps names distinct between runs; the field is kept so
            // cleanupTestDir() knows what to delete.
            _testDir = "_dir_" + System.currentTimeMillis();
            FileHandle dir = createDir(_testDir);

            if (dir != null) {
                String testFile = "_file_" + System.currentTimeMillis();
                FileHandle test = createFile(dir, testFile);

                if (test != null) {
                    test.save(new ByteArrayInputStream("abc".getBytes("UTF-8")));
                    String fileContent = IoUtil.streamToString(test.load(), "UTF-8", true);
                    if (!"abc".equals(fileContent)) {
                        Logging.logError("_dir/_file contents not written.", LOGGER);
                        return false;
                    }
                    return true;
                }
            }
            // Reached only if the test file handle was null; then success depends solely on the
            // directory existing.
            return result = dir != null && dir.exists();
        } catch (IOException e) {
            Logging.logError("Could not obtain file system handle.", e, LOGGER);
            Objects.rethrowException(e);
            return result;
        } finally {
            // Cleanup also runs after an early return or exception, so no probe directory is left
            // behind when requested.
            if (cleanupTestDir && _testDir != null) {
                cleanupTestDir();
            }
        }
    }

}
