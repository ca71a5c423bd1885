/*
 * Immutable, serializable carrier of a revision, media metadata and two flags. The getters for
 * height, width, size, extension, encoding, CRC and MIME type read through to the wrapped
 * MediaMetaData instead of holding copies.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.storage.Revision;

import java.io.Serializable;

/**
 * Einfaches TransferObject für Medienmetadaten.
 */
public final class MediaInfo implements Serializable {
  /** Because we have a Serializable class. */
  private static final long serialVersionUID = 0L;

  private final Revision _revision;
  private final MediaMetaData _mediaMetaData;
  private final boolean _secure;
  private final boolean _parsedFile;

  /**
   * References are stored as given; a null mediaMetaData only fails later, when one of the
   * read-through getters is called.
   */
  public MediaInfo(final Revision revision, final MediaMetaData mediaMetaData, final boolean secure, final boolean parsedFile) {
    _revision = revision;
    _mediaMetaData = mediaMetaData;
    _secure = secure;
    _parsedFile = parsedFile;
  }

  public MediaMetaData getMediaMetaData() {
    return _mediaMetaData;
  }

  public boolean isSecure() {
    return _secure;
  }

  /**
   * Read-through getter: it throws a NullPointerException if the instance was built with null
   * metadata.
   */
  public int getHeight() {
    return _mediaMetaData.getHeight();
  }

  public int getWidth() {
    return _mediaMetaData.getWidth();
  }

  public long getSize() {
    return _mediaMetaData.getSize();
  }

  public String getExtension() {
    return _mediaMetaData.getExtension();
  }

  public String getEncoding() {
    return _mediaMetaData.getEncoding();
  }

  public Revision getRevision() {
    return _revision;
  }

  public long getCrc() {
    return _mediaMetaData.getCrc();
  }

  public MimeType getMimeType() {
    return _mediaMetaData.getMimeType();
  }

  /**
   * Gibt an ob sie es sich bei dem Bild tatsaechlich um eine Quelldatei handelt, die parsbar ist.
   *
   * @exclude
   */
  public boolean isParsedFile() {
    return _parsedFile;
  }
}
