package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Enum for setting the display mode of a form.
 *
 * @since FirstSpirit 3.1.
 */
@GomDoc(description = "Switch for setting the display mode of a form.", since = "3.1")
public enum FormDisplayMode {
  /**
   * Values are ordered from showing the most fields to showing the fewest.
   */
  @GomDoc(description = "Display all form fields.", since = "3.1")
  ALL,
  @GomDoc(description = "Display common fields.", since = "3.1")
  COMMON,
  /**
   * Shows only fields marked as mandatory.
   */
  @GomDoc(description = "Only display mandatory fields.", since = "3.1")
  MANDATORY
}
