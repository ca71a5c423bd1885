package de.galbevo.common.parser;

/**
 * The root type for all tokenizing exceptions.  A convenience superclass, more or less.
 */
public class TokenizingException extends RuntimeException {
  
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a new instance of this class.
   */
  public TokenizingException() {
    // No message or cause; subclasses may supply their own message.
    super();
  }

  /**
   * Constructs a new instance of this class that wraps the given cause.
   *
   * @param cause the cause for this exception
   */
  public TokenizingException(Exception cause) {
    // Only an Exception, not any Throwable, can be wrapped.
    super(cause);
  }

}
