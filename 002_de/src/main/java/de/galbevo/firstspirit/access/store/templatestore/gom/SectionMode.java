package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Switch defining the kind of possible section references.
 *
 * @since 4.2
 */
@GomDoc(description = "Switch defining the kind of possible section references.", since = "4.2")
public enum SectionMode {

  /**
   * Allow page references only.
   */
  @GomDoc(description = "Allow page references only.", since = "4.2")
  NO, // do not allow references to sections

  /**
   * Allow page references and references to sections thereof.
   *
   * @since 4.2
   */
  @GomDoc(description = "Allow page references and references to sections thereof.", since = "4.2")
  YES,

  /**
   * Allow references to the current page's sections only
   * @since 4.2.402
   */
  @GomDoc(description = "Allow references to the current page's sections only", since = "4.2.402")
  ONLY, // only allow references to sections of the current page

}
