package de.galbevo.common.parser;

/**
 * A {@code TokenizingException} that indicates an unexpected character.
 */
public class UnexpectedCharacterTokenizingException extends TokenizingException
{
  
  private static final long serialVersionUID = -8401789854098449788L;

  private final char _character;
  
  /**
   * Constructs a new instance of this class for the given character.
   *
   * @param character the character that caused the exception
   */
  public UnexpectedCharacterTokenizingException(char character) {
    // No message is passed to the superclass; getMessage builds it on demand.
    _character = character;
  }
  
  /**
   * @return the character that caused this exception.
   */
  public char getCharacter() {
    return _character;
  }
  
  @Override
  public String getMessage() {
    // The char is inserted as is, so a control character appears raw in the message.
    return "unexpected character '" + _character + "'";
  }
  
}
