package de.galbevo.common.parser;

/** The contract for all kinds of tokenizers */
public interface Tokenizer {

  /**
   * Consumes and returns the next token.
   *
   * @return the consumed token
   */
  public Token consume() throws TokenizingException;

  /**
   * Gets the current line number.
   */
  public int getLine();


  /**
   * Gets the current column number.
   */
  public int getColumn();


  /**
   * Looks at an upcoming token without consuming it.
   *
   * @param anchor the look-ahead offset
   */
  public Token peek(int anchor) throws TokenizingException;
}
