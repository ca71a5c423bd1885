package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Switch defining the kind of possible references.
 *
 * @since 2.0
 */
@GomDoc(description = "Switch defining the kind of possible references.", since = "2.0")
public enum PageRefMode {

  /**
   * Allow page references only.
   */
  @GomDoc(description = "Allow page references only.", since = "2.0")
  PAGE,

  /**
   * Allow page references and references to sections thereof.
   *
   * @since 2.0
   */
  @GomDoc(description = "Allow page references and references to sections thereof.", since = "2.0")
  BOTH,

  /**
   * Allow references to the current page's sections only.
   */
  @GomDoc(description = "Allow references to the current page's sections only.", since = "2.0")
  SECTION,

}
