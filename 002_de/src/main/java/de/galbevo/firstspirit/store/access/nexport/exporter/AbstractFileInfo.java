package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;

import java.io.IOException;

/**
 * Helper class for implementing {@link ExportFileInfo} and handling references to the exported element.
 */
public abstract class AbstractFileInfo<T extends IDProvider> implements ExportFileInfo {

  /**
   * Store containing the element with the id {@link #_id}.
   */
  private final Store _store;

  /**
   * Reference to the id of the exported element.
   */
  private final long _id;

  /**
   * {@code true} if the exported file should not be part of the physical export,
   * {@code false} if the file should be part of the export.
   */
  private final boolean _internal;

  /**
   * Last time this element has been modified. Lazy field.
   */
  private Long _lastModified;

  /**
   * Mime type of this file. Lazy field.
   */
  private String _mimeType;

  /**
   * CR/LF normalized length and checksum.
   */
  private long[] _crlfLengthAndCrc;

  /**
   * Creates a new instance of AbstractFileInfo referencing the given element.
   * @param element the element
   * @param internal {@code true} if the exported file should not be part of the physical export,
   * {@code false} if the file should be part of the export.
   */
  AbstractFileInfo(T element, boolean internal) {
    // Only the store and id are kept, not the element itself, so getElement() looks the element up
    // again on every call.
    _store = element.getStore();
    _id = element.getId();
    _internal = internal;
  }

  /**
   * Returns the exported element specified during construction.
   * @return The exported element.
   */
  @Override
  public T getElement() {
    @SuppressWarnings("unchecked")
    T element = (T) _store.getStoreElement(_id);
    // The element may have been removed from the store since construction; that is reported as a
    // state error, never as a null return.
    if (element == null) {
      throw new IllegalStateException("Element with id=" + _id + " not found in " + _store.getType());
    }
    return element;
  }

  /**
   * {@inheritDoc}
   * @return The commit or creation time of the exported element's revision.
   */
  @Override
  public long getLastModified() {
    // Cached on first use, so later commits to the element are not seen by this instance.
    if (_lastModified == null) {
      _lastModified = getElement().getRevision().getCommitOrCreationTime();
    }
    assert _lastModified != null;
    return _lastModified;
  }

  /**
   * {@inheritDoc}
   * @return {@link #_internal}
   */
  @Override
  public final boolean isInternal() {
    return _internal;
  }

  /**
   * {@inheritDoc}
   * @return {@link #_internal}
   */
  @Override
  public boolean ignoreContentChanges() {
    // Internal files also ignore content changes; subclasses may override this, while isInternal()
    // is final.
    return _internal;
  }

  /**
   * {@inheritDoc}
   * @return {@link #_mimeType}
   */
  @Override
  public String getMimeType() {
    // A null result from calculateMimeType() is not cached, so it is computed again on the next
    // call.
    if (_mimeType == null) {
      _mimeType = calculateMimeType();
    }
    return _mimeType;
  }

  /**
   * {@inheritDoc}
   * @return {@link #_crlfLengthAndCrc}
   */
  @Override
  public long[] getCRLFLengthAndCrc() {
    if (_crlfLengthAndCrc == null) {
      try {
        // Computed lazily from this file info's own content; an I/O failure is rethrown unchecked
        // because the interface method declares no exception.
        _crlfLengthAndCrc = ExportUtil.getCRLFLengthAndCrc(this);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return _crlfLengthAndCrc;
  }

  /**
   * Presets the normalized length and checksum so getCRLFLengthAndCrc() does not read the content;
   * the array is always {length, crc}.
   */
  public void initCRLFLengthAndCrc(long length, long crc) {
    _crlfLengthAndCrc = new long[] { length, crc };
  }

  /**
   * Returns the mime type of the exported file.
   * @return the mime type of the exported file.
   */
  abstract String calculateMimeType();
}
