package de.galbevo.common.parser;

/**
 * A {@code TokenizingException} that indicates an unmatched string quote.
 */
public class UnmatchedQuoteTokenizingException extends TokenizingException
{
  
  private static final long serialVersionUID = 1L;
  
  /* The quote character that caused the exception. */
  private final char _quote;
  /** The incompletely parsed token. */
  private final Token _token;
  /** The line number. */
  private final int _line;
  /** The column number. */
  private final int _column;
  
  /**
   * Constructs a new instance of this class.
   *
   * @param quote the quote character that caused the exception
   * @param token the incompletely parsed token
   * @param line the line number
   * @param column the column number
   */
  public UnmatchedQuoteTokenizingException(char quote, Token token, int line, int column) {
    // Line and column are fixed at construction rather than read later from the tokenizer, which
    // has moved on by the time this is thrown.
    _quote = quote;
    _token = token;
    _line = line;
    _column = column;
  }
  
  /**
   * @return the character that caused this exception.
   */
  public char getQuote() {
    return _quote;
  }
  
  /**
   * @return the incompletely parsed token
   */
  public Token getToken() {
    // Holds whatever was read before input ended without the closing quote.
    return _token;
  }
  
  /**
   * @return the line number.
   */
  public int getLine() {
    return _line;
  }
  
  /**
   * @return the column number.
   */
  public int getColumn() {
    return _column;
  }
  
  
}
