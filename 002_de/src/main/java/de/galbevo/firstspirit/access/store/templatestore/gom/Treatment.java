package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Options for how to treat associations wrt. indexing.
 *
 * @since 5.2.12
 */
@GomDoc(description = "Options for how to treat associations wrt. indexing.", since = "5.2.12")
public enum Treatment {

  /**
   * Option marking to follow associations respecting environmental conditions.
   */
  @GomDoc(description = "Option marking to follow associations respecting environmental conditions.", since = "5.2.12")
  DEFAULT,

  /**
   * Option marking to follow associations ignoring environmental conditions.
   */
  @GomDoc(description = "Option marking to follow associations ignoring environmental conditions.", since = "5.2.12")
  FOLLOW,

}
