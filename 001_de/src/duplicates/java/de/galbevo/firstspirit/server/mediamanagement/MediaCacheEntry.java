/*
 * Describes one generated preview image: its height, width, size, CRC, extension and MIME type,
 * with its content held either as bytes or as a repository file. An entry can be built from
 * explicit values or parsed from the newline-separated key=value text that toString writes, so
 * metadata can be stored as text and read back. getInputStream serves the content, and bytes set
 * by setImageBytes take priority over the file.
 */
package de.galbevo.firstspirit.server.mediamanagement;

import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.storage.File;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * This class represents a generated preview image that is stored as byte[] or
 * as file within the repository.
 */
public final class MediaCacheEntry {
  private final File _imageFile;
  private String _extension;
  /**
   * -1 marks a dimension, size or CRC that the parsed text did not contain; extension and MIME
   * type stay null in that case.
   */
  private int _height = -1, _width = -1;
  private long _size = -1, _crc = -1;
  private byte[] _imageBytes;
  private String _mimeType;

  public MediaCacheEntry(File imageFile, String extension, int height,
      int width, long size, long crc, String mimeType) {
    _imageFile = imageFile;
    _extension = extension;
    _height = height;
    _width = width;
    _size = size;
    _crc = crc;
    _mimeType = mimeType;
  }

  /**
   * Each line is trimmed and matched by prefix. Unknown keys are ignored, a repeated key
   * overwrites the earlier value, and a non-numeric number throws NumberFormatException. Example:
   * "height=120\nwidth=80" gives height 120 and width 80, leaves size and CRC at -1, and leaves
   * extension and MIME type null.
   */
  public MediaCacheEntry(File imageFile, String s) {
    _imageFile = imageFile;
    final StringTokenizer st = new StringTokenizer(s, "\n");
    while (st.hasMoreTokens()) {
      final String line = st.nextToken().trim();
      if (line.startsWith("height=")) {
        // The substring offset equals the length of the matched prefix, here "height=" with 7
        // characters; each branch below follows the same rule.
        _height = Integer.parseInt(line.substring(7));
      } else if (line.startsWith("width=")) {
        _width = Integer.parseInt(line.substring(6));
      } else if (line.startsWith("extension=")) {
        _extension = line.substring(10);
      } else if (line.startsWith("mimetype=")) {
        _mimeType = line.substring(9);
      } else if (line.startsWith("size=")) {
        _size = Long.parseLong(line.substring(5));
      } else if (line.startsWith("crc=")) {
        _crc = Long.parseLong(line.substring(4));
      }
    }
  }

  public final String getExtension() {
    return _extension;
  }

  public String getMimeType() { return _mimeType; }

  public final int getHeight() {
    return _height;
  }

  public final int getWidth() {
    return _width;
  }

  public long getSize() {
    return _size;
  }

  public long getCrc() {
    return _crc;
  }

  public void setImageBytes(byte[] imageBytes) {
    _imageBytes = imageBytes;
  }

  /**
   * In-memory bytes win over the repository file. Null is returned when neither is present. The
   * file is read by its own revision, type and id.
   */
  public InputStream getInputStream(long projectId,
      RepositoryManager repositoryManager) throws IOException {
    if (_imageBytes != null) {
      return new ByteArrayInputStream(_imageBytes);
    } else if (_imageFile != null) {
      return repositoryManager.getContentStream(projectId,
          _imageFile.getRevisionId(), _imageFile.getType(), _imageFile.getId());
    }

    return null;
  }

  @Override
  public String toString() {
    // The output is the format the String constructor parses. Extension and MIME type are omitted
    // when null so they parse back as null. The CRC comes last, with no trailing newline.
    final StringBuilder result = new StringBuilder(80);
    result.append("height=").append(_height).append('\n');
    result.append("width=").append(_width).append('\n');
    if (_extension != null) {
      result.append("extension=").append(_extension).append('\n');
    }
    if (_mimeType != null) {
      result.append("mimetype=").append(_mimeType).append('\n');
    }
    result.append("size=").append(_size).append('\n');
    result.append("crc=").append(_crc);

    return result.toString();
  }
}
