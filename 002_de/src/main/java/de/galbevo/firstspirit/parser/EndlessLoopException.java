/*
 * Unchecked exception carrying only a message, with no cause.
 */
package de.galbevo.firstspirit.parser;

public class EndlessLoopException extends RuntimeException {

  public EndlessLoopException(final String message) {
    super(message);
  }

}
