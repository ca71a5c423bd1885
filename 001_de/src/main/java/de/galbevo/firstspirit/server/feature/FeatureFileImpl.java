package de.galbevo.firstspirit.server.feature;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.feature.FeatureFile;

/**
 * Implementation of FeatureFile.
 */
public class FeatureFileImpl implements FeatureFile {
  /** Serial UID. */
  private static final long serialVersionUID = 1L;

  /**
   * Name, time and length together define equality and the hash code.
   */
  private final String _name;
  private final long _time;
  /**
   * Not final because the length is set once the file has been written.
   */
  private long _length;
  /**
   * Cached hash, with 0 meaning not yet computed; being transient, it is also reset to 0 after
   * deserialization.
   */
  private transient int _hash = 0;

  /**
   * Creates a new instance.
   *
   * @param name   The name of this file.
   * @param length The length of this file.
   * @param time   The creation time of this file.
   */
  public FeatureFileImpl(String name, long length, long time) {
    _name = name;
    _length = length;
    _time = time;
  }

  /**
   * <i>Method from interface:</i> <code>FeatureFile</code><br>
   * Returns the file name for this file.
   *
   * @return The file name for this file.
   */
  @Override public String getFeatureName() {
    return _name;
  }

  /**
   * Returns the length of this file.
   *
   * @return The length of this file.
   */
  public long getLength() {
    return _length;
  }

  /**
   * Sets the length of this file.
   *
   * @param length The length of this file.
   */
  protected void setLength(long length) {
    _length = length;
  }

  /**
   * <i>Method from interface:</i> <code>FeatureFile</code><br>
   * Returns the time at which this file was created.
   *
   * @return The time at which this file was created.
   */
  @Override public long getCreationTime() {
    return _time;
  }

  /**
   * <i>Method from interface:</i> <code>Object</code><br>
   * Provides a hashCode for this instance.
   *
   * @return This object's hash code.
   */
  @Override public int hashCode() {
    // A hash that really computes to 0 is simply recomputed on every call.
    if (_hash == 0) {
      final HashCodeBuilder builder = new HashCodeBuilder();
      builder.append(_name);
      builder.append(_time);
      // The length is part of the cached hash, so changing it through setLength after hashCode has
      // been called leaves a stale hash.
      builder.append(_length);
      _hash = builder.toHashCode();
    }
    return _hash;
  }

  /**
   * Compares this object with another one.
   *
   * @param obj Another object, potentially of the same type.
   *
   * @return <code>true</code> if both objects are equal,
   *         <code>false</code> otherwise.
   */
  @Override public boolean equals(final Object obj) {
    // Subclasses count as equal when all three fields match; a null name in this instance makes
    // the comparison throw.
    if (obj instanceof FeatureFileImpl) {
      final FeatureFileImpl ff = ((FeatureFileImpl) obj);
      return (ff.getFeatureName().equals(_name))
          && ff.getCreationTime() == _time
          && ff.getLength() == _length;
    } else {
      return false;
    }
  }
}
