package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Switch to define the type of number.
 *
 * @since 2.0
 */
@GomDoc(description = "Switch to define the type of number.", since = "2.0")
public enum NumberType {

  /**
   * Long integer number.
   *
   * @since 2.0
   */
  @GomDoc(description = "Long integer number.", since = "2.0")
  LONG,

  /**
   * Double precision number.
   *
   * @since 2.0
   */
  @GomDoc(description = "Double precision number.", since = "2.0")
  DOUBLE,

}
