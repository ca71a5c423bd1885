/*
 * Exposes the files of a ZipFile as a tree of forward-slash paths. The constructor reads every
 * archive entry once into a map from absolute path to ZipEntry, and adds synthetic directory
 * entries for each parent folder. Type, size, CRC, time and stream lookups all go through
 * getZipEntry. That method returns a shared sentinel for unknown paths, which resolveType reports
 * as UNKNOWN. listChildren filters the same map with isInPath, and close releases the ZipFile.
 */
package de.galbevo.firstspirit.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A file system representing the elements of a {@link ZipFile} using a forward-slash as path separator.
 */
public class ZipFileSystemOperations extends AbstractFileSystemOperations
{
  /**
   * Sentinel returned by getZipEntry for paths with no entry; resolveType compares it by identity,
   * so it must never be stored in _files.
   */
  private static final ZipEntry EMPTY_ZIP_ENTRY = new ZipEntry( "" );
  private static final ZipEntry ROOT_ENTRY = new ZipEntry( "/" );

	private final ZipFile _zipFile;
	/**
	 * Keys are absolute paths with forward slashes; file keys have no trailing slash, directory
	 * keys end in '/', which is what makes ZipEntry.isDirectory() true for the synthesized
	 * entries; the root key is "/".
	 */
	private final Map<String, ZipEntry> _files;

	/**
	 * Represents a {@link FileSystem} for the provided {@link ZipFile}.
	 */
	public static FileSystem<?> create(ZipFile zipFile)
	{
		return FileSystemImpl.create( new ZipFileSystemOperations( zipFile ) );
	}

	private ZipFileSystemOperations( final ZipFile zipFile )
	{
	  super(true);
	  _zipFile = Objects.requireNonNull( zipFile );
		_files = new HashMap<>();
		buildDirectories();
	}

	private void buildDirectories()
	{
    _files.put( "/", ROOT_ENTRY );

    final Enumeration<? extends ZipEntry> entries = _zipFile.entries();
    while(entries.hasMoreElements())
    {
      final ZipEntry zipEntry = entries.nextElement();
      // Directory entries of the archive itself are skipped; directories exist here only as
      // parents of files, so an empty archive folder does not appear.
      if(!zipEntry.isDirectory())
      {
        String name = zipEntry.getName().replace( '\\', '/' );
        if(!name.startsWith( "/" ))
        {
          name = '/' + name;
        }
        _files.put(name, zipEntry);
        String path = getPath( name );

        // Walks toward the root creating parent entries, e.g. "/a/b/c.txt" adds "/a/b/" then
        // "/a/"; it stops at the first parent already present, at the latest "/" which is seeded
        // first, because that parent's ancestors were added along with it.
        while(true)
        {
          if(createDirectoryEntry( path ))
          {
            path = getPath( path );
          }
          else
          {
            break;
          }
        }
      }
    }
  }

  /**
   * Parent path with trailing slash: "/a/b/c.txt" gives lastIndexOf('/', 8) = 4, so "/a/b/"; then
   * "/a/b/" gives "/a/", and "/a/" gives "/"; names of length 0 or 1 give "/".
   */
  static String getPath ( final String name )
  {
    final int length = name.length();
    if(length <= 1)
    {
      return "/";
    }
    else
    {
      final int endIndex = name.lastIndexOf( '/', length - 2 );
      return name.substring( 0, endIndex + 1 );
    }
  }

  private boolean createDirectoryEntry ( final String name )
  {
    if(_files.containsKey( name ))
    {
      return false;
    }
    else
    {
      _files.put( name, new ZipEntry( name ) );
      return true;
    }
  }

  @Override
  public FileType resolveType ( final AbstractFileSystemOperations.FileHandleImpl handle )
  {
    final ZipEntry zipEntry = getZipEntry( handle );
    return resolveType( zipEntry );
  }

  private FileType resolveType ( ZipEntry zipEntry )
  {
    if(zipEntry == EMPTY_ZIP_ENTRY)
    {
      return FileType.UNKNOWN;
    }
    else if(zipEntry.isDirectory())
    {
      return FileType.DIR;
    }
    else
    {
      return FileType.FILE;
    }
  }

  @Override
  public List<FileHandle> listChildren ( final AbstractFileSystemOperations.FileHandleImpl handle ) throws IOException
  {
    // Handle paths name directories without the trailing slash, so "/a" is turned into the map key
    // "/a/" when the bare path is not itself a key.
    String path = handle.getPath();
    if(!_files.containsKey( path ) && !path.endsWith( "/" ))
    {
      path = path + '/';
    }

    if(!_files.containsKey( path ))
    {
      return Collections.emptyList();
    }

    final List<FileHandle> children = new ArrayList<>();
    // Scans every entry of the map, so each listing costs time linear in the archive size.
    for(final Map.Entry<String, ZipEntry> entry : _files.entrySet())
    {
      final String name = entry.getKey();
      if(isInPath(name, path))
      {
        final ZipEntry zipEntry = entry.getValue();
        final FileType type = zipEntry.isDirectory() ? FileType.DIR : FileType.FILE;
        String filePath = name;
        if(type == FileType.DIR)
        {
          // Drops the trailing slash so child directory handles use the same form as other handle
          // paths.
          filePath = filePath.substring( 0, filePath.length() - 1 );
        }
        children.add( createFileHandle( filePath, type ) );
      }
    }

    return Collections.unmodifiableList( children );
  }

  /**
   * True only for direct children, assuming path ends in '/': for "/a/", "/a/x.txt" has no slash
   * from index 3 on and "/a/b/" has one only as its last char, while "/a/b/c.txt" has a slash at 4
   * that is not last.
   */
  static boolean isInPath ( final String name, final String path )
  {
    if(name.length() > path.length() && name.charAt( path.length() - 1 ) == '/')
    {
      //there must not exist another slash until path name inclusive the last character
      int allowedLastSlashIndex = name.endsWith( "/" ) ? name.length() - 1 : -1;
      return name.indexOf( '/', path.length() ) == allowedLastSlashIndex && name.startsWith( path );
    }
    else
    {
      return false;
    }
  }

  @Override
	public InputStream load(final AbstractFileSystemOperations.FileHandleImpl handle) throws IOException
	{
		final ZipEntry zipEntry = getZipEntry(handle);
		return _zipFile.getInputStream(zipEntry);
	}

	@Override
	public long getCrc (final AbstractFileSystemOperations.FileHandleImpl handle)
	{
		final ZipEntry zipEntry = getZipEntry( handle );
		return zipEntry.getCrc();
	}

	@Override
	public long getSize (final AbstractFileSystemOperations.FileHandleImpl handle)
	{
		final ZipEntry zipFileEntry = getZipEntry( handle );
		return zipFileEntry.getSize();
	}

	@Override
	public long getLastModified(final AbstractFileSystemOperations.FileHandleImpl handle)
	{
		final ZipEntry zipFileEntry = getZipEntry( handle );
		return zipFileEntry.getTime();
	}

	private ZipEntry getZipEntry(final AbstractFileSystemOperations.FileHandleImpl handle)
	{
    return getZipEntry( handle.getPath() );
	}

  private ZipEntry getZipEntry ( final String path )
  {
	  // Tries the exact key first, then the same path as a directory key.
	  ZipEntry entry = _files.get( path );
	  if(entry == null)
    {
      entry = _files.get( path + '/' );
    }

	  if(entry != null)
    {
      return entry;
    }
	  else
    {
      return EMPTY_ZIP_ENTRY;
    }
  }


	@Override
	public void close() throws IOException
	{
	  _zipFile.close();
	}
}
