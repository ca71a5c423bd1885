package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Options defining a relevancy level, ordered from {@linkplain Relevancy#NONE lowest}
 * over {@linkplain Relevancy#DEFAULT normal} to {@linkplain Relevancy#HIGH highest}.
 *
 * @see Relevancies
 * @since 5.2.305
 */
@GomDoc(description = "Options defining a relevancy level.", since = "5.2.305")
public enum Relevancy {

  /**
   * Option declaring the target to be irrelevant.
   * @since 5.2.305
   */
  @GomDoc(description = "Option declaring the target to be irrelevant.", since = "5.2.305")
  NONE,

  /**
   * Option declaring the default relevance of a target.
   * @since 5.2.305
   */
  @GomDoc(description = "Option declaring the default relevance of a target.", since = "5.2.305")
  DEFAULT,

  /**
   * Option declaring an increased relevance of a target
   * @since 5.2.305
   */
  @GomDoc(description = "Option declaring an increased relevance of a target", since = "5.2.305")
  HIGH,

}
