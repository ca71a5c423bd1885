package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.HideJavaDoc;

/**
 * Data class for a character range.
 */
public class Range {

  /**
   * @hide
   * Start of this character range.
   */
  public final int start;

  /**
   * @hide
   * End of this character range.
   */
  public final int end;

  /**
   * @hide
   */
  @HideJavaDoc
  public Range(int start, int end) {
    // No ordering between start and end is enforced here.
    this.start = start;
    this.end = end;
  }

}
