package de.galbevo.common.parser;

/**
 * A simple token that uses {@link Enum} instances to uniquely identify the token, and {@link Object} instances to
 * represent the value of the token. A default token type is {@link CommonTokenType}.
 */
public class SimpleToken implements Token
{
  private static final long serialVersionUID = 1L;

  /** The type of the token. */
  private final Enum<?> _type;

  /** The value of the token (can be a String or numeral in most cases). */
  private final Object _value;

  /**
   * Constructor.
   * @param type {@link #_type}
   * @param value {@link #_value}.
   */
  public SimpleToken(final Enum<?> type, final Object value) {
    _type = type;
    _value = value;
  }

  /**
   * {@inheritDoc}
   */
  public Object getValue()
  {
    return _value;
  }

  /**
   * {@inheritDoc}
   */
  public Enum<?> getType() {
    return _type;
  }

  /**
   * {@inheritDoc}
   */
  public String getText()
  {
    return _value.toString();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Both type and value must be non-null or hashing throws.
    return _type.hashCode() ^ _value.hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object o) {
    // The instanceof test already excludes null, so the null check is redundant but harmless.
    return (o == this || (o != null && o instanceof SimpleToken && eq((SimpleToken) o)));
  }

  /**
   * Helper for {@link #equals(Object)}.
   * @param o the token to compare against this
   * @return {@code true} if this and {@code o} are (should be) equivalent, {@code false} otherwise.
   */
  private boolean eq(final SimpleToken o) {
    // Types are enum constants, so identity comparison suffices.
    return _type == o._type && _value.equals(o._value);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Object.toString supplies the class name and identity hash before the type and text.
    return super.toString() + '{' + _type + ',' + getText() + '}';
  }
}
