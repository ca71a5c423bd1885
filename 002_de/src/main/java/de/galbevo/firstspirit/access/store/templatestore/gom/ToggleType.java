package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Display type for toggle field.
 *
 * @since 4.0
 */
@GomDoc(description = "Display type for toggle field.", since = "4.0")
public enum ToggleType {

  /**
   * Checkbox, representing on and off state.
   *
   * @since 4.0
   */
  @GomDoc(description = "Checkbox, representing on and off state.", since = "4.0")
  CHECKBOX,

  /**
   * Two radio buttons for on and off, respectively.
   *
   * @since 4.0
   */
  @GomDoc(description = "Two radio buttons for on and off, respectively.", since = "4.0")
  RADIO,

}
