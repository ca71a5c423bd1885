package de.galbevo.firstspirit.client.io.crc;

import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.FileType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * This class holds technical informations about a file required for the CRCFileSystem.
 */
public class CRCFile implements Serializable {

  private static final long serialVersionUID = -3847410574021412578L;

  /**
   * Absolute path of the file with forward slashes, e.g. /folder/file.ext
   */
  private final String _path;

  /**
   * name of the file
   */
  private final String _name;

  /**
   * The file type
   */
  private final FileType _type;

  /**
   * Length of the file or 0 if it is a directory
   */
  private final long _length;

  /**
   * <code>hasCrc</code> denotes that <code>crc</code> has been calculated yet or not (true if yet, false if not).
   */
  private boolean _hasCrc;

  /**
   * The checksum of this file. <code>crc</code> is only valid if <code>hasCrc</code> is true
   */
  private long _crc;

  /**
   * Last modification time of the file
   */
  private long _lastModified;

  /**
   * Creates a CRCFile by using a file. The crc of a regular file is always calculated.
   *
   * @param file File the java file
   * @throws IOException if there is an I/O exception
   */
  public CRCFile(File file) throws IOException {
    this(file, true);
  }

  /**
   * Creates a CRCFile by using a file. You can specify whether you want to calculate the crc or not. Calculating the crc
   * can be lot of work and takes possibly a lot of time. So if you dont need the crc for your current algorithm be sure
   * that you are not calculating the crc
   *
   * @param file File the java file
   * @param calculateCrc whether the crc of a regular file should be calculated
   * @throws IOException if the crc cannot be calculated
   */
  public CRCFile(File file, boolean calculateCrc) throws IOException {
    final String path = file.getAbsolutePath();
    // Backslashes become forward slashes so that equals and hashCode, which use only the path,
    // match the same file whatever the platform separator.
    _path = path.replace('\\', '/');
    _name = file.getName();
    _lastModified = file.lastModified();

    // Set type, hasCrc, length
    if (file.isFile()) {
      _type = FileType.FILE;
      if (calculateCrc) {
        _hasCrc = true;
        _crc = FileUtilities.file2crc(file);
      } else {
        _hasCrc = false;
        // Minus one marks a checksum that was not computed. hasCrc is false, so callers must not
        // read it as a real value.
        _crc = -1;
      }
      _length = file.length();
    } else if (file.isDirectory()) {
      _type = FileType.DIR;
      // A directory counts as having a checksum of zero, so hasCrc is true for everything except a
      // regular file built without calculation.
      _hasCrc = true;
      _crc = 0;
      _length = 0L;
    } else {
      // Anything that is neither a file nor a directory, for example a path that does not exist,
      // gets type UNKNOWN with length and checksum zero.
      _type = FileType.UNKNOWN;
      _hasCrc = true;
      _crc = 0;
      _length = 0L;
    }
  }

  /**
   * Stores a checksum computed elsewhere and marks it valid. Package-private so only this package
   * can set it.
   */
  void setCrcInternal(final long crc) {
    _crc = crc;
    _hasCrc = true;
  }

  /**
   * @return the path of the file
   */
  public String getPath() {
    return _path;
  }

  /**
   * @return the name of the file
   */
  public String getName() {
    return _name;
  }

  /**
   * @return the file type
   */
  public FileType getType() {
    return _type;
  }

  /**
   * @return the length of the file or 0 if it is a directory
   */
  public long getLength() {
    return _length;
  }

  /**
   * @return last modification time of this file
   */
  public long getLastModified() {
    return _lastModified;
  }

  /**
   * Sets the last modified time
   * @param time the new modification time
   */
  protected void setLastModified(final long time) {
    _lastModified = time;
  }

  /**
   * @return the crc value of this file. Only valid if hasCrc() returns true
   */
  public long getCrc() {
    return _crc;
  }

  /**
   * @return true if the crc-checksum has been calulated. If not getCrc returns a undefined value
   */
  public boolean hasCrc() {
    return _hasCrc;
  }

  @Override
  public int hashCode() {
    // Only the path takes part in hashing and equality, so two snapshots of the same path with
    // different checksums or times are equal.
    return _path.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    boolean result = false;

    if (obj instanceof CRCFile) {
      final CRCFile crcFile = (CRCFile) obj;
      result = _path.equals(crcFile.getPath());
    }

    return result;
  }

  @Override
  public String toString() {
    // The checksum is printed in hex even when hasCrc is false, where it shows as
    // ffffffffffffffff.
    return super.toString() + '{' + _path + ';' + _name + ';' + _type + ';' + _length + ';' + Long.toHexString(_crc) + '}';
  }
}
