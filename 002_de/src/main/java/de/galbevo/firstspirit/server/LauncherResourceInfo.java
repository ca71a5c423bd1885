package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.io.file.FileMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;

public class LauncherResourceInfo implements Serializable
{
  private static final long serialVersionUID = 1;
  private final FileMetaData _metaData;
  private final String _fileName;
  private final String _version;
  /**
   * Transient, so after deserialization the path is null and hasChanged always returns false.
   */
  private final transient Path _path;

  private LauncherResourceInfo(final Path path, final FileMetaData metaData, final String fileName, final String version)
  {
    _path = path;
    _metaData = metaData;
    _fileName = fileName;
    // A null or empty version falls back to the content CRC, so identical content always gets the
    // same version.
    _version = version != null && !version.isEmpty() ? version : String.valueOf(metaData.getCrc());
  }

  public static LauncherResourceInfo fromInputStream(final InputStream stream, final String fileName, final String version) throws IOException
  {
    // The size hint of -1 is passed to FileMetaData unchanged.
    return create(null, FileMetaData.fromInputStream(stream, -1), fileName, version);
  }

  public static LauncherResourceInfo fromPath(final Path path, final String version) throws IOException
  {
    return create(path, FileMetaData.fromPath(path), path.getFileName().toString(), version);
  }

  public static LauncherResourceInfo create(final Path path, final FileMetaData metaData, final String fileName, final String
      version)
  {
    return new LauncherResourceInfo(path, metaData, fileName, version);
  }

  public FileMetaData getMetaData()
  {
    return _metaData;
  }

  public String getFileName()
  {
    return _fileName;
  }

  public String getVersion()
  {
    return _version;
  }

  /**
   * Checks if the argument {@link Path} refers to a new file.
   *
   * @return {@code false} if this {@link LauncherResourceInfo} object has no {@link Path} available.<br>
   * Otherwise {@code true} if the given {@link Path} doesn't represent the same file or the file size or last modified
   * time doesn't match, else {@code false}.
   * @throws IOException if an I/O error occurs.
   */
  boolean hasChanged(final Path path) throws IOException
  {
    if (_path == null)
    {
      return false;
    }
    // The stored metadata is compared with the file at this object's own path; the argument only
    // needs to be an equal path.
    return !_path.equals(path) || _metaData.getLastModified() != Files.getLastModifiedTime(_path).toMillis() || _metaData.getSize() != Files
        .size(_path);
  }

}
