package de.galbevo.firstspirit.server.clientapp;

import de.galbevo.firstspirit.common.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * A resource file with crc checksum.
 *
 * @see de.galbevo.firstspirit.common.FileUtilities#file2crc(File)
 */
public class ResourceFile implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Serialized along with the checksum; changing fields requires care with serialVersionUID.
   */
  private final String _path;
  private final long _crc;

  /**
   * Creates a new <code>ResourceFile</code>.
   *
   * @param path the path of the resource file
   * @param file the resource file
   *
   * @throws java.io.IOException if an error occurs
   */
  public ResourceFile(final String path, final File file) throws IOException {
    _path = path;
    // The checksum is computed once when the object is created and is not updated if the file
    // later changes.
    _crc = FileUtilities.file2crc(file);
  }

  /**
   * The path of the resource file.
   *
   * @return The path of the resource file.
   */
  public String getPath() {
    return _path;
  }

  /**
   * The crc checksum.
   *
   * @return The crc checksum.
   */
  public long getCrc() {
    return _crc;
  }

}
