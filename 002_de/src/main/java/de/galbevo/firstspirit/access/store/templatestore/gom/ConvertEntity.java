package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Each constant converts at least what the one before it converts.
 */
@GomDoc(description = "Conversion of special characters to HTML entities.", since = "2.0")
public enum ConvertEntity {

  @GomDoc(description = "No conversion", since = "2.0")
  NONE,

  @GomDoc(description = "Convert special characters to HTML entities", since = "2.0")
  STANDARD,

  @GomDoc(description = "Convert special characters and quotes to HTML entities", since = "2.0")
  QUOTE

}
