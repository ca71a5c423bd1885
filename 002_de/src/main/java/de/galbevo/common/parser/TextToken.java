package de.galbevo.common.parser;

/**
 * Implements a (string) text token that uses a string instance to store the value.
 */
public class TextToken implements Token
{
  private static final long serialVersionUID = 1L;
  
  /**
   * The type returned by {@link #getType()}.
   */
  public static enum Type
  {
    TOKEN
  }

  /** The type of all TextTokens. */
  public static final Type TYPE = Type.TOKEN;

  /** The string this token represents. */
  private String _text;

  /**
   * Constructor.
   * @param text the string this token represents (_text); must be non-{@code null}.
   */
  public TextToken(final String text) {
    // A null text is accepted but breaks equals, hashCode and getValue users.
    _text = text;
  }


  /**
   * {@inheritDoc}
   */
  public String getText() {
    return _text;
  }


  /**
   * {@inheritDoc}
   */
  public Enum<?> getType() {
    return TYPE;
  }

  /**
   * {@inheritDoc}
   */
  public Object getValue() {
    return _text;
  }

  /**
   * {@inheritDoc}
   */
  public boolean equals(final Object obj) {
    // Subclasses with the same text compare equal, since only instanceof is checked.
    return (obj instanceof TextToken && eq((TextToken)obj));
  }

  /** Private helper for the {@link #equals(Object)} method. */
  private boolean eq(final TextToken other) {
    return _text.equals(other.getText());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Same scheme as NumberToken but a different multiplier; overflow wraps.
    return 17 + _text.hashCode() * 205;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return getClass().getSimpleName() + '{' + _text + '}';
  }
}
