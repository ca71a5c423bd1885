package de.galbevo.firstspirit.access.admin;

import de.galbevo.common.HideJavaDoc;

/**
 * Cannot install a font if a font with the same name already exists.
 */
public class FontAlreadyExistsException extends Exception {

  /**
   * Fixed at zero, so every serialized form of this exception is treated as the same class
   * version.
   */
  private static final long serialVersionUID = 0L;

  @HideJavaDoc
  public FontAlreadyExistsException(final String message) {
    super(message);
  }
}
