package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Global file info which stores the loaded content to reduce the number of
 * loads/computing.<br>
 * <br>
 * <strong>Attention!</strong> The implementing FileInfo should not contain any
 * object graph parts (e.g. SS, well known properties, etc.). This may be a
 * reason for big memory allocation.
 */
public abstract class BufferedFileInfo implements GlobalFileInfo {
  /**
   * The path of the exported file.
   */
  private final String[] _path;

  /**
   * The name of the exported file.
   */
  private final String _name;

  /**
   * {@code true} if the exported file should not be part of the physical export,
   * {@code false} if the file should be part of the export
   */
  private final boolean _internal;

  /**
   * The time in milliseconds since 00:00:00 01.01.1970 UTC the exported file has been last modified.
   */
  private final long _lastModified;

  /**
   * The mimetype of the exported file.
   */
  private final String _mimeType;

  /**
   * The buffer for the exported file.
   */
  private final FileBufferedOutputStream _buffer;

  /**
   * Create a new instance of this class.
   * @param name The name of the exported file.
   * @param internal {@code true} if the created file should not be part of physical export.
   * @param lastModified The time in milliseconds since 00:00:00 01.01.1970 UTC the file has been modified last.
   * @param mimeType The mime type of the created file.
   * @param path The path of the exported file.
   */
  public BufferedFileInfo(final String name, final boolean internal, final long lastModified, final String mimeType, final String... path) {
    _internal = internal;
    // Only internal files may have no path, since they are never written physically; a null path
    // is then stored as an empty array.
    if (!_internal && (path == null || path.length == 0)) {
      throw new IllegalArgumentException("Empty path!"); // NON-NLS
    }
    if (path == null) {
      _path = new String[0];
    } else {
      _path = path;
    }
    _name = name;
    _lastModified = lastModified;
    _mimeType = mimeType;
    // One buffer per instance; it is filled once and reused by export, getSize and getCrc.
    _buffer = new FileBufferedOutputStream();
  }

  /**
   * Get the path of this element.
   * @return {@link #_path}
   */
  @Override
  public List<String> getPath() {
    assert _path != null;
    return Arrays.asList(_path);
  }

  /**
   * Get the buffer of this file info.
   * @return the buffer of this file info.
   */
  public FileBufferedOutputStream getBuffer() {
    return _buffer;
  }

  /**
   * Write the content of this file into the given buffer.
   * @param out the buffer of this file info.
   */
  public abstract void loadContent(FileBufferedOutputStream out) throws IOException;

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream export() {
    try {
      fillBuffer();
      return _buffer.getInputStream();
    } catch (IOException e) {
      throw new IoError(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return _name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getSize() {
    // Size and CRC come from the buffer, so asking for either triggers the load just like
    // export().
    fillBuffer();
    return _buffer.getLength();
  }

  /**
   * {@inheritDoc}
   * @return {@link #_lastModified}
   */
  @Override
  public long getLastModified() {
    return _lastModified;
  }

  @Override
  public boolean hasCrc() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getCrc() {
    fillBuffer();
    return _buffer.getCrc();
  }

  /**
   * {@inheritDoc}
   * @return {@link #_mimeType}
   */
  @Override
  public String getMimeType() {
    return _mimeType;
  }

  /**
   * Check if this file info is never exported physically.
   * @return the result of the check.
   */
  @Override
  public boolean isInternal() {
    return _internal;
  }

  /**
   * Fill the buffer of the exported file.
   */
  private void fillBuffer() {
    // The buffer is loaded once; it is closed even after a failed load, so a later call does not
    // retry writing into it.
    if (!_buffer.isBuffered()) {
      try {
        loadContent(_buffer);
      } catch (IOException e) {
        throw new IoError(e);
      } finally {
        // Closing marks the buffer as complete, which is presumably what isBuffered() reports
        // afterwards.
        IoUtil.safeClose(_buffer);
      }
    }
  }
}
