package de.galbevo.common.parser;

/**
 * Implements a number token that uses a {@link Number} instance to store the value.
 */
public class NumberToken implements Token
{
  private static final long serialVersionUID = 1L;

  /**
   * The type returned by {@link #getType()}.
   */
  public static enum Type
  {
    TOKEN
  }

  /** The type of all NumberTokens. */
  public static final Type TYPE = Type.TOKEN;

  /** The number this token represents. */
  private final Number _number;

  /**
   * Constructor.
   * @param number the number this token represents (_number); must be non-{@code null}.
   */
  public NumberToken(final Number number) {
    // A null number is not rejected here but makes getText, equals and hashCode throw.
    _number = number;
  }


  /**
   * {@inheritDoc}
   */
  public String getText()
  {
    return _number.toString();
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
  public Number getValue()
  {
    return _number;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object obj) {
    // Equality follows Number.equals, so Integer 1 and Long 1 are different tokens.
    return (obj instanceof NumberToken && eq((NumberToken)obj));
  }

  /** Private helper for the {@link #equals(Object)} method. */
  private boolean eq(final NumberToken other) {
    return _number.equals(other.getValue());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Multiplication may overflow int; wrapping is fine for a hash.
    return 17 + _number.hashCode() * 1421;
  }
}
