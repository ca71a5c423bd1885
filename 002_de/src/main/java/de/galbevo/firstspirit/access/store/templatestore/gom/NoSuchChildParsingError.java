package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.access.template.LocalizableParsingError;

/**
 * Raised for an {@link GomElement element}
 * that does not exist among its parent's children.
 */
public class NoSuchChildParsingError extends LocalizableParsingError {

  /**
   * Bumped only when the serialized form of this error changes incompatibly.
   */
  private static final long serialVersionUID = 1L;

  private final GomElement _element;

  /**
   * Initializes.
   * @param message Description about the missing element.
   * @param parent {@link GomElement GomElement} the {@linkplain  #getParent parent} element that is missing a child.
   * @param line Line number this error occurred in.
   * @param col Column number this error occurred in.
   */
  public NoSuchChildParsingError(String message, GomElement parent, int line, int col) {
    super(message, line, col);
    // Kept under a neutral field name; it always holds the parent passed in, never the missing
    // child.
    _element = parent;
  }

  /**
   * @return {@link GomElement GomElement} the parent element that is missing a child.
   */
  public GomElement getParent() {
    return _element;
  }

}
