/*
 * Copies a metadata-extractor Tag into final fields at construction, and the getters return those
 * copied strings and numbers. Equality and hashing depend only on the hex type.
 */
package de.galbevo.firstspirit.server.mediamanagement.exif;

import com.drew.metadata.Tag;

/**
 * Internal implementation for an ExifTag.
 */
public class ExifTagImpl implements ExifTag {

  /**
   * Tag type in hexadecimal notation.
   */
  private final String _typeHex;

  /**
   * Tag name.
   */
  private final String _name;

  /**
   * Tag description.
   */
  private final String _description;

  /**
   * Directory name the tag belongs to
   */
  private final String _directoryName;

  /**
   * Tag type in decimal notation.
   */
  private final int _type;

  /**
   * Creates a new ExifTagImpl.
   *
   * @param tag exif tag
   */
  public ExifTagImpl(final Tag tag) {
    // ExifValueImpl compares this hex string with ExifUtil.getTagHex output such as 0x010f, so its
    // exact spelling decides whether tag-specific formatters apply.
    this._typeHex = tag.getTagTypeHex();
    this._type = tag.getTagType();
    this._name = tag.getTagName();
    this._description = tag.getDescription();
    this._directoryName = tag.getDirectoryName();
  }

  public String getTypeHex() {
    return _typeHex;
  }

  public int getType() {
    return _type;
  }

  public String getName() {
    return _name;
  }

  public String getDescription() {
    return _description;
  }

  public String getDirectoryName() {
    return _directoryName;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ExifTagImpl)) {
      return false;
    }

    final ExifTagImpl exifTag = (ExifTagImpl) o;

    // Only the hex type is compared, so tags from different directories with the same type number
    // are equal.
    if (!_typeHex.equals(exifTag._typeHex)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same single field that equals compares, which keeps the two consistent.
    return _typeHex.hashCode();
  }

  @Override
  public String toString() {
    return "ExifTagImpl{" +
        "_typeHex='" + _typeHex + '\'' +
        ", _name='" + _name + '\'' +
        ", _description='" + _description + '\'' +
        ", _directoryName='" + _directoryName + '\'' +
        ", _type=" + _type +
        '}';
  }
}
