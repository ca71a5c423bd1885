package de.galbevo.firstspirit.store.templatestore.source;

import de.galbevo.common.util.HashCodeBuilder;

/**
 * Reference String object containing a start index and a length.
 */
public class ReferenceString {
  /**
   * Start index of the reference string.
   */
  public final int index;

  /**
   * Length of the reference string.
   */
  public final int length;

  /**
   * Creates a reference string.
   *
   * @param index start index
   * @param length length
   */
  public ReferenceString(int index, int length) {
    this.index = index;
    this.length = length;
  }

  @Override
  public int hashCode() {
    // The hash covers only index and length, which matches equals.
    return new HashCodeBuilder(3).append(index).append(length).toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Any subclass instance with the same index and length counts as equal here, even though
    // subclasses add fields to their own equality.
    return obj instanceof ReferenceString && index == ((ReferenceString) obj).index &&
           length == ((ReferenceString) obj).length;
  }
}
