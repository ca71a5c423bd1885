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
    // Only an object of the same class with the same index and length counts as equal here,
    // since subclasses add fields to their own equality.
    return obj != null && obj.getClass() == getClass() && index == ((ReferenceString) obj).index &&
           length == ((ReferenceString) obj).length;
  }
}
