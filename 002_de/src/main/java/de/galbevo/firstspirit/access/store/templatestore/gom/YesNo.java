package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Switch for setting an option on or off.
 *
 * @since 2.0
 */
@GomDoc(description = "Switch for setting an option on or off.", since = "2.0")
public enum YesNo {

  /**
   * Option set to off
   * @since 2.0
   */
  @GomDoc(description = "Option set to off", since = "2.0")
  NO,     // 0

  /**
   * Option set to on
   * @since 2.0
   */
  @GomDoc(description = "Option set to on", since = "2.0")
  YES;    // 1

  /**
   * @param bool Boolean representing the desired state of an option.
   * @return YesNo state of the option.
   */
  public static YesNo from(final boolean bool) {
    // Relies on NO and YES keeping ordinals 0 and 1 where callers use ordinal values.
    return bool ? YES : NO;
  }

}
