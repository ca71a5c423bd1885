package de.galbevo.common.base.control;

/**
 * Records the stack of the code that started something, to be attached as cause of a later failure.
 */
public class CallerStack extends Exception {

  private static final long serialVersionUID = 1L;

  public CallerStack() {
    // Extends Exception to capture the stack at construction. "called from" labels it when it is
    // printed as a cause.
    super("called from");
  }

  /** A caller stack continuing the given earlier one (may be null). */
  public CallerStack(final CallerStack cause) {
    // A null cause ends the chain of caller stacks.
    super("called from", cause);
  }
}
