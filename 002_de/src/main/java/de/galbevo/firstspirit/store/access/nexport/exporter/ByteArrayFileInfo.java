package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.zip.CRC32;

/**
 * Override of {@link AbstractFileInfo} which stores the loaded content in a byte array to reduce the number of loads/computing.
 */
public abstract class ByteArrayFileInfo<T extends IDProvider> extends AbstractFileInfo<T> {

  /**
   * Reference to the content of the file.
   */
  private SoftReference<byte[]> _content = null;

  /**
   * Length of the content of this file.
   */
  private Long _length = null;

  /**
   * CRC of the content of this file.
   */
  private Long _crc = null;

  /**
   * Create a new instance of this class.
   * @param element The element whose content should be exported.
   * @param internal {@code true} if the created file should not be part of physical export.
   */
  ByteArrayFileInfo(final T element, final boolean internal) {
    super(element, internal);
  }

  /**
   * Get the content as a byte array.
   *
   * @return {@link #_content}
   */
  public byte[] getContent() {
    // The content is held only softly, so it may be reloaded after garbage collection;
    // loadContent() must then return the same bytes.
    byte[] result = null;
    if (_content != null) {
      result = _content.get();
    }
    if (result == null) {
      result = loadContent();
      // A reload resets the CRC so it is computed again from the fresh bytes.
      _content = new SoftReference<byte[]>(result);
      _length = Long.valueOf(result.length);
      _crc = null;
    }
    return result;
  }

  /**
   * Get the content of this file.
   * @return the content of this file.
   */
  abstract byte[] loadContent();

  /**
   * {@inheritDoc}
   */
  @Override
  public final InputStream export() {
    return new ByteArrayInputStream(getContent());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean hasCrc() {
    return true;
  }

  /**
   * {@inheritDoc}
   * @return {@link #_crc}
   */
  @Override
  public final long getCrc() {
    // Computed once from the full content using java.util.zip.CRC32.
    if (_crc == null) {
      final CRC32 crc = new CRC32();
      crc.update(getContent());
      _crc = Long.valueOf(crc.getValue());
    }
    assert _crc != null;
    return _crc;
  }

  /**
   * {@inheritDoc}
   * @return {@link #_length}
   */
  @Override
  public final long getSize() {
    if (_length == null) {
      _length = Long.valueOf(getContent().length);
    }
    assert _length != null;
    return _length.longValue();
  }
}
