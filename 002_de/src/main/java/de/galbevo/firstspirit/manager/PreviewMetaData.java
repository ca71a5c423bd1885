package de.galbevo.firstspirit.manager;

import java.io.Serializable;

/**
 * Container for preview meta data.
 *
 */
public class PreviewMetaData implements Serializable {
  /**
   * UID for serialization.
   */
  private static final long serialVersionUID = 4L;

  /**
   * the file name extension
   */
  private final String _extension;

  /**
   * the title
   */
  private final String _title;

  /**
   * the suffix
   */
  private final String _suffix;

  /**
   * the crc to identify the lifespan of this preview
   */
  private final Integer _lifespanCrc;

  /**
   * the charset encoding
   */
  private final String _encoding;

  /**
   * persistence date of the file (last change)
   */
  private final long _lastChange;

  /**
   * Default constructor.
   *
   * @param extension the extension
   * @param title the title
   * @param lastChange the date of the last change
   * @param suffix the preview suffix
   * @param lifespanCrc the crc to identify the lifespan
   * @param encoding the charset encoding
   */
  public PreviewMetaData(final String extension, final String title, final long lastChange, final String suffix, final Integer lifespanCrc,
                         final String encoding) {
    _extension = extension;
    _title = title;
    _lastChange = lastChange;
    // May be null, because the field is an Integer and the constructor does no check.
    _lifespanCrc = lifespanCrc;
    _encoding = encoding;
    // The suffix is stored with a leading underscore, e.g. "v2" becomes "_v2". Null or empty input
    // becomes "", so getSuffix can be appended without a null check.
    _suffix = suffix != null && !suffix.isEmpty() ? '_' + suffix : "";
  }

  /**
   * Gets the extension
   *
   * @return the extension
   */
  public String getExtension() {
    return _extension;
  }

  /**
   * Getter for field "encoding".
   *
   * @return the encoding
   */
  public String getEncoding() {
    return _encoding;
  }

  /**
   * Gets the date of the last change.
   *
   * @return the last change
   */
  public long getLastChange() {
    return _lastChange;
  }

  /**
   * Gets the title.
   *
   * @return the title
   */
  public String getTitle() {
    return _title;
  }

  /**
   * Getter for field "suffix".
   *
   * @return the suffix
   */
  public String getSuffix() {
    return _suffix;
  }

  /**
   * Getter for field "lifespanCrc".
   *
   * @return the lifespanCrc
   */
  public Integer getLifespanCrc() {
    return _lifespanCrc;
  }

  /**
   * Lists every field except lifespanCrc, and quotes only the encoding.
   */
  @Override
  public String toString() {
    return super.toString() + "{" +
      "extension=" + _extension +
      ", lastChange=" + _lastChange +
      ", suffix=" + _suffix +
      ", encoding='" + _encoding + "'" +
      ", title=" + _title +
      '}';
  }
}
