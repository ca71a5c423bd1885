package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Type of media.
 *
 * @since 2.0
 */
@GomDoc(description = "Type of media.", since = "2.0")
public enum MediaType {

  /**
   * Media of type picture.
   *
   * @since 2.0
   */
  @GomDoc(description = "Media of type picture.", since = "2.0")
  PICTURE,

  /**
   * Media of type file.
   *
   * @since 2.0
   */
  @GomDoc(description = "Media of type file.", since = "2.0")
  FILE,

}
