package de.galbevo.analysis;

/**
 * Text that does not follow the expected stack trace form, with the position where that was found.
 */
public class ParsingException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final int _line;
  private final int _column;

  public ParsingException(final String message, final int line, final int column) {
    // The position is added to the message, e.g. "... at 3:14", and is also kept in fields for
    // callers.
    super(message + " at " + line + ':' + column);
    _line = line;
    _column = column;
  }

  public int getLine() {
    return _line;
  }

  public int getColumn() {
    return _column;
  }
}
