/*
 * Maps slash-separated paths onto real files below one canonical root directory. FileFileSystem
 * only builds a FileFileSystemOperations for the root and passes it to its superclass. Each
 * FileFileHandle holds the java.io.File it stands for, and the operations mostly read and change
 * that File directly. The operations object also keeps two pieces of mutable state: the CRC flag,
 * which starts true and is switched through setCalculateCrc, and the restricted-access setting,
 * which is null until it is set.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.server.io.FileSystemAccessException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The {@link FileSystem} implementation that works with {@link File} and {@link FileHandle}.
 */
public class FileFileSystem extends FileSystemImpl<FileFileHandle>
{
    public FileFileSystem(String path) throws IOException
    {
        this(new File(path));
    }

    public FileFileSystem(File root) throws IOException
    {
        // The root is canonicalised before use, so "a/../b" and "b" give the same root File.
        // Because equals and hashCode compare only the root, two file systems for the same
        // directory then produce equal operations.
        super(new FileFileSystemOperations(root.getCanonicalFile()));
    }

    public FileFileSystem(Path root) throws IOException
    {
        this(root.toFile());
    }

    @Override
    protected FileFileSystemOperations getOperations()
    {
        return (FileFileSystemOperations) super.getOperations();
    }

    /**
     * Controls whether checksums are calculated for files.
     *
     * This also switches the crc support of the operations since no crc will be present without crc calculation.
     *
     * @param value if crc are supported and calculated
     */
    public void setCalculateCrc(boolean value)
    {
        // Changing the flag affects every later supportsCrc() call on this file system's
        // operations.
        getOperations().setCalculateCrc(value);
    }

    /**
     * The {@link FileFileSystemOperations} which model the real file based file system operations.
     */
    public static final class FileFileSystemOperations implements FileSystemOperations<FileFileHandle>
    {
        private final File _root;
        private boolean _supportsCrc;
        private RestrictedFileSystemAccess _restrictedAccess;

        public FileFileSystemOperations(File root) throws FileNotFoundException
        {
            // mkdirs() returns false when the directory already exists, so exists() tells that
            // case apart from a real failure. The exception is thrown only when the root neither
            // was created nor exists.
            if (!root.mkdirs() && !root.exists())
            {
                throw new FileNotFoundException(root.getPath());
            }
            _root = root;
            // Starts as true, so checksums are on until setCalculateCrc(false) is called.
            _supportsCrc = true;
        }

        @Override
        public FileFileHandle getFileHandle(String path)
        {
            // Paths must use '/'. On a platform whose separator is '\', a path such as "a\b" is
            // rejected here. On platforms whose separator is '/', the check never fires.
            if (File.separatorChar != '/' && path.indexOf(File.separatorChar) != -1)
            {
                throw new IllegalArgumentException("illegal path (do not use " + File.separatorChar + " as path separator): \"" + path + '"');
            }
            return new FileFileHandle(this, path, new File(_root, path));
        }

        @Override
        public void mkdirs(FileFileHandle handle) throws IOException
        {
            // The boolean from mkdirs() is ignored. Success is judged by existence afterwards, so
            // a path that already exists is not an error.
            handle.getFile().mkdirs();
            if (!handle.getFile().exists())
            {
                throw new IOException("cannot create directory '" + handle.getPath() + '\'');
            }
        }

        @Override
        public FileType resolveType(FileFileHandle handle)
        {
            if (handle.getFile().isDirectory())
            {
                return FileType.DIR;
            }
            else if (handle.getFile().isFile())
            {
                return FileType.FILE;
            }
            // Returned for a path that does not exist, or that is neither a directory nor a
            // regular file.
            return FileType.UNKNOWN;
        }

        @Override
        public List<FileHandle> listChildren(FileFileHandle handle)
        {
            final File[] files = handle.getFile().listFiles();
            // listFiles() returns null when the file is not a directory or cannot be read. Both
            // cases give an empty list, just like an empty directory.
            if (files == null || files.length == 0)
            {
                return Collections.emptyList();
            }
            // the root path "/" needs no additional separator
            final String parentFolderPath;
            {
                String tmpPath = handle.getPath();
                assert (tmpPath.length() == 0 || tmpPath.charAt(tmpPath.length()-1) != '/');
                // Example: parent "docs" becomes "docs/", so the child "a.txt" gets the path
                // "docs/a.txt".
                parentFolderPath = "/".equals(tmpPath) ? tmpPath : (tmpPath + '/');
            }
            final ArrayList<FileHandle> result = new ArrayList<>(files.length);
            for (final File file : files)
            {
                try
                {
                    final FileFileHandle fileHandle =
                        new FileFileHandle(this, parentFolderPath + file.getName(), file);
                    result.add(fileHandle);
                }
                catch (FileSystemAccessException e)
                {
                    // If building a handle throws FileSystemAccessException, that child is logged
                    // at debug level and left out of the result, while the other children are
                    // still listed.
                    Logging.logDebug("dont have SEE permission for file '" + parentFolderPath +file.getName()
                        +"'. would not be element of child list", FileFileSystem.class);
                }
            }
            return result;
        }

        @Override
        public InputStream load(FileFileHandle handle) throws FileNotFoundException
        {
            // Each call opens a new buffered stream on the file, and the caller must close it.
            return new BufferedInputStream(new FileInputStream(handle.getFile()));
        }

        @Override
        public void save(FileFileHandle handle, InputStream content, boolean append) throws IOException
        {
            OutputStream out;
            // Append mode adds the content to the end of the existing bytes. The non-append
            // constructor truncates an existing file.
            if (append)
            {
                out = new FileOutputStream(handle.getFile(), true);
            }
            else
            {
                out = new FileOutputStream(handle.getFile());
            }

            IoUtil.copyStream(content, new BufferedOutputStream(out));
        }

        @Override
        public OutputStream getOutputStream(FileFileHandle handle, boolean append) throws IOException
        {
            // The caller must close this stream, or bytes still held in the buffer are never
            // written.
            return new BufferedOutputStream(new FileOutputStream(handle.getFile(), append));
        }

        @Override
        public boolean supportsCrc()
        {
            return _supportsCrc;
        }

        void setCalculateCrc(boolean value)
        {
            _supportsCrc = value;
        }

        @Override
        public void delete(FileFileHandle handle) throws IOException
        {
            File file = handle.getFile();
            // A missing file is not an error. An IOException is thrown only when the file exists
            // and deleteTree reports failure.
            if (file.exists() && !IoUtil.deleteTree(file))
            {
                throw new IOException("failed to delete " + handle.getPath());
            }
        }

        @Override
        public long getLastModified(FileFileHandle handle)
        {
            return handle.getFile().lastModified();
        }

        @Override
        public void setLastModified(FileFileHandle handle, long time) throws IOException
        {
            if (!handle.getFile().setLastModified(time))
            {
                throw new IOException("failed to set last modification time for " + handle.getPath() + " (" + handle.getFile().getPath() + ')');
            }
        }

        @Override
        public void rename(FileFileHandle handle, String newName) throws IOException
        {
            final File oldFile = handle.getFile();
            // The new name is resolved in the same parent directory, so this only renames and
            // never moves the file to another folder.
            File newFile = new File(oldFile.getParentFile(), newName);
            if (!oldFile.renameTo(newFile))
            {
                throw new IOException("failed to rename " + handle.getPath() + " to " + newName);
            }
            // Runs only after renameTo succeeded, so that later calls on the handle use the new
            // location.
            handle.setFile(newFile);
        }

        @Override
        public void toggleNames(FileFileHandle handle, String dir, String oldName, String newName) throws IOException
        {
            // The dir and oldName arguments are not used; the swap is left entirely to the
            // handle's defaultSwap.
            handle.defaultSwap(newName);
        }

        @Override
        public long getSize(FileFileHandle handle)
        {
            // File.length() returns 0 for a missing file, so a missing file and an empty file both
            // report size 0.
            return handle.getFile().length();
        }

        @Override
        public void refresh(FileFileHandle handle)
        {
            // not supported - refresh nothing
        }

        @Override
        public void close()
        {
        }

        @Override
        public int hashCode()
        {
            // Derived from the root alone, matching equals.
            return _root.hashCode() + 331;
        }

        @Override
        public boolean equals(Object o)
        {
            // Requires the exact same class, and equality depends only on the canonical root.
            return o != null && o.getClass() == getClass() && _root.equals(((FileFileSystemOperations) o)._root);
        }

        @Override
        public RestrictedFileSystemAccess getRestrictedAccess()
        {
            // Null until setRestrictedAccess has been called.
            return _restrictedAccess;
        }

        @Override
        public void setRestrictedAccess(RestrictedFileSystemAccess restrictedAccess)
        {
            _restrictedAccess = restrictedAccess;
        }

        @Override
        public String toString()
        {
            return getClass().getSimpleName() + "[root=" + _root.getAbsolutePath() + ']';
        }
    }
}
