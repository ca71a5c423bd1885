/*
 * Builds a file system on top of an existing directory handle from any other file system. Each
 * DelegatingFileHandle pairs a path in this system with a delegate handle, and nearly every
 * operation forwards to that delegate. The path "/" maps to the root handle itself. Any other path
 * is looked up through root.getChild. Children listed from a directory are wrapped again, so
 * navigation stays inside this wrapper. The static factories build an instance and attach a
 * RestrictedFileSystemAccess to it.
 */
package de.galbevo.firstspirit.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link FileSystem} Implementation whose filehandle operations get delegated to {@link FileHandle}s
 * below a given root {@link FileHandle}.
 */
public class FileHandleDelegatingFileSystem extends FileSystemImpl<DelegatingFileHandle> {

	/**
	 * Creates a read-only FileSystem for the given FileHandle;
	 * 
	 * @param root FilesHandle
	 * @return FileSystem only allowing read operations.
	 */
	
	public static FileSystem<?> createReadOnlyFileSystem(final FileHandle root) 
	{
		// Same as createRestrictedFileSystem with the read-only restriction.
		return createRestrictedFileSystem(root, RestrictedFileSystemAccess.READ_ONLY_ACCESS);
	}

	/**
	 * Creates a restricted FileSystem for the given FileHandle;
	 * 
	 * @param root FilesHandle
	 * @param restriction allowed operations
	 * @return FileSystem only allowing the methods defined by RestrictedFileSystemAccess.
	 */
	public static FileSystem<?> createRestrictedFileSystem(final FileHandle root, final RestrictedFileSystemAccess restriction)
	{
		FileHandleDelegatingFileSystem result = new FileHandleDelegatingFileSystem(root);
		// The restriction is attached after construction, so the root-type check in the operations
		// runs first.
		result.setRestrictedAccess(restriction);
		return result;
	}
	
    /**
     * Create a new {@link FileHandleDelegatingFileSystem} which local root {@link FileHandle} will be the one given handle.
     *
     * @param root root file hande
     */
    public FileHandleDelegatingFileSystem(FileHandle root)
    {
        // Throws IllegalArgumentException when the given root is not a directory.
        super(new FileHandleDelegatingFileSystemOperations(root));
    }

    /**
     * the Operation Implementation of {@link FileHandleDelegatingFileSystem}.
     */
    public static final class FileHandleDelegatingFileSystemOperations implements FileSystemOperations<DelegatingFileHandle>
    {
        private final FileHandle _root;
        private RestrictedFileSystemAccess _restrictedAccess;

        FileHandleDelegatingFileSystemOperations(final FileHandle root)
        {
            // Only a handle of type DIR is accepted as root. FILE and UNKNOWN are both rejected.
            if(root.getType() != FileType.DIR)
            {
                throw new IllegalArgumentException("root '" + root.getPath() + "' is no directory but of type '" + root.getType() + '\'');
            }

            _root = root;
        }

        @Override
        public RestrictedFileSystemAccess getRestrictedAccess() {
          return _restrictedAccess;
        }

        @Override
        public void setRestrictedAccess(RestrictedFileSystemAccess restrictedAccess) {
          _restrictedAccess = restrictedAccess;
        }

        @Override
        public void refresh(DelegatingFileHandle handle)
        {
        }

        @Override
        public void toggleNames(DelegatingFileHandle handle, String dir, String oldName, String newName)
            throws IOException
        {
            // Like the file-based operations, the dir and oldName arguments are ignored here.
            handle.defaultSwap(newName);
        }

        @Override
        public void rename(DelegatingFileHandle handle, String newName) throws IOException
        {
            // Only the delegate is renamed. The wrapping handle's own path is not changed here.
            handle.getDelegate().rename(newName);
        }

        @Override
        public void setLastModified(DelegatingFileHandle handle, long time) throws IOException
        {
            handle.getDelegate().setLastModified(time);
        }

        @Override
        public long getLastModified(DelegatingFileHandle handle)
        {
            return handle.getDelegate().getLastModified();
        }

        @Override
        public long getSize(DelegatingFileHandle handle)
        {
            return handle.getDelegate().getSize();
        }

        @Override
        public void delete(DelegatingFileHandle handle) throws IOException
        {
            handle.getDelegate().delete();
        }

        @Override
        public boolean supportsCrc()
        {
            // Always true here, whatever the delegate's file system supports.
            return true;
        }

        @Override
        public OutputStream getOutputStream(DelegatingFileHandle handle, boolean append) throws IOException
        {
            // The delegate's stream is handed back unwrapped, so closing it is up to the caller.
            return handle.getDelegate().getOutputStream(append);
        }

        @Override
        public void save(DelegatingFileHandle handle, InputStream content, boolean append) throws IOException
        {
            // The append flag picks between the delegate's append and save methods.
            if (append)
            {
                handle.getDelegate().append(content);
            }
            else
            {
                handle.getDelegate().save(content);
            }
        }

        @Override
        public InputStream load(DelegatingFileHandle handle) throws IOException
        {
            return handle.getDelegate().load();
        }

        @Override
        public List<FileHandle> listChildren(DelegatingFileHandle handle) throws IOException
        {
            final List<FileHandle> fileHandles = handle.getDelegate().listFiles();
            final List<FileHandle> children = new ArrayList<>(fileHandles.size());
            // A child's path is built from the parent handle's path and the child's name.
            final String parentPath = handle.getPath();
            // Example: parent "/" stays "/", so child "a.txt" becomes "/a.txt". Parent "/docs"
            // becomes "/docs/", giving "/docs/a.txt".
            final String parentFolderPath = parentPath.endsWith("/") ? parentPath : parentPath + '/';

            // wrap the delegate's children
            for (final FileHandle fileHandle : fileHandles)
            {
                // The child's name comes from the delegate, while its path is built in this file
                // system's terms.
                children.add(new DelegatingFileHandle(this, fileHandle, parentFolderPath + fileHandle.getName()));
            }

            return children;
        }

        @Override
        public FileType resolveType(DelegatingFileHandle handle)
        {
            // Types are never worked out here; the delegate's answer is used as it is.
            return handle.getDelegate().getType();
        }

        @Override
        public void mkdirs(DelegatingFileHandle handle) throws IOException
        {
            handle.getDelegate().mkDirs();
        }

        @Override
        public DelegatingFileHandle getFileHandle(String path) throws IOException
        {
            // "/" maps to the root handle itself
            if ("/".equals(path))
            {
                return new DelegatingFileHandle(this, _root, path);
            }

            // For example, "docs/a.txt" is passed unchanged to root.getChild, and the same string
            // becomes the wrapper's path.
            final FileHandle child = _root.getChild(path);
            return new DelegatingFileHandle(this, child, path);
        }

        @Override
        public void close() throws IOException
        {
        }

    }
}
