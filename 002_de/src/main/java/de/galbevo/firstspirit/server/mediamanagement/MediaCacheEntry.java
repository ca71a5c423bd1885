package de.galbevo.firstspirit.server.mediamanagement;

import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.storage.File;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * A cache entry, which contains some
 * information about an image.
 * An image is identified by a medium project and its database content.
 */
public final class MediaCacheEntry {
  private final File _imageFile;

  private String _extension;
  /**
   * -1 marks a value that was never given, for example when a key is missing from the info string.
   */
  private int _height = -1;
  private int _width = -1;
  private long _size = -1;
  private long _crc = -1;
  private byte[] _imageBytes;
  private String _mimeType;

  /**
   * Initializes a new instance of MediaCacheEntry.
   *
   * @param imageFile the File object containing the data.
   */
  public MediaCacheEntry(File imageFile, String extension, int height, int width, long size, long crc, String mimeType) {
    _imageFile = imageFile;

    _extension = extension;
    _height = height;
    _width = width;
    _size = size;
    _crc = crc;
    _mimeType = mimeType;
  }

  /**
   * Initializes a new instance of MediaCacheEntry.
   *
   * @param in File-Object withe the content
   * @param infoString the string containing the meta-information
   */
  public MediaCacheEntry(File in, String infoString) {
    _imageFile = in;
    // Parses the format written by toString, one key=value per line. Each substring offset equals
    // its prefix length; for example, "height=" is 7 characters. Unknown keys are ignored, missing
    // keys keep -1 or null, and a non-numeric number throws NumberFormatException.
    final StringTokenizer st = new StringTokenizer(infoString, "\n");

    while (st.hasMoreTokens()) {
      // Trimming drops surrounding whitespace such as a trailing '\r' before the prefix tests.
      final String tok = st.nextToken().trim();

      if (tok.startsWith("height=")) {
        _height = Integer.parseInt(tok.substring(7));
      }
      else if (tok.startsWith("width=")) {
        _width = Integer.parseInt(tok.substring(6));
      }
      else if (tok.startsWith("extension=")) {
        _extension = tok.substring(10);
      }
      else if (tok.startsWith("mimetype=")) {
        _mimeType = tok.substring(9);
      }
      else if (tok.startsWith("size=")) {
        _size = Long.parseLong(tok.substring(5));
      }
      else if (tok.startsWith("crc=")) {
        _crc = Long.parseLong(tok.substring(4));
      }

    }
  }

  /**
   * @return the extension of the image data
   */
  public final String getExtension() {
    return _extension;
  }

  /**
   * @return the mime type of the image data
   */
  public String getMimeType() {
    return _mimeType;
  }

  /**
   * @return the height of the image
   */
  public final int getHeight() {
    return _height;
  }

  /**
   * @return the width of the image
   */
  public final int getWidth() {
    return _width;
  }

  /**
   * @return the size of the image data in bytes
   */
  public long getSize() {
    return _size;
  }

  /**
   * @return the CRC of the image data
   */
  public long getCrc() {
    return _crc;
  }

  /**
   * Sets the byte array for this cache entry.
   * @param imageBytes the bytes
   */
  public void setImageBytes(byte[] imageBytes) {
    _imageBytes = imageBytes;
  }

  /**
   * Creates an InputStream for the image data referenced by the image File Object or if
   * not present byte array.
   * @param projectId The media project id
   * @param repositoryManager the database manager
   * @return the InputStream to retrieve the image data
   * @throws java.io.IOException
   */
  public InputStream getInputStream(final long projectId, final RepositoryManager repositoryManager) throws IOException {
    // Bytes set through setImageBytes take precedence over the repository content. Null is
    // returned when neither is present.
    if (_imageBytes != null) {
      return new ByteArrayInputStream(_imageBytes);
    }
    else if (_imageFile != null) {
      // The project id comes from the caller. The file only supplies revision id, type and id.
      return repositoryManager.getContentStream(projectId, _imageFile.getRevisionId(), _imageFile.getType(), _imageFile.getId());
    }
    return null;
  }

  /**
   * This methods returns a String containing important meta information about the image
   * and its data.
   * @return a meta info String containing height, width, mime-type, extension, size and crc
   */
  @Override
  public String toString() {
    final StringBuffer result = new StringBuffer(80);
    result.append("height=").append(_height).append('\n');
    result.append("width=").append(_width).append('\n');

    // Extension and mime type are written only when non-null, so parsing this string gives null
    // again. The numeric fields are always written, even as -1.
    if (_extension != null) {
      result.append("extension=").append(_extension).append('\n');
    }

    if (_mimeType != null) {
      result.append("mimetype=").append(_mimeType).append('\n');
    }

    result.append("size=").append(_size).append('\n');
    // No trailing newline follows crc, and the tokenizer in the parsing constructor does not need
    // one.
    result.append("crc=").append(_crc);

    return result.toString();
  }
}
