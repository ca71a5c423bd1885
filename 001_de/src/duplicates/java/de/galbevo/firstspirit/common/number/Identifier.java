package de.galbevo.firstspirit.common.number;

import de.galbevo.common.GomDoc;

/**
 * A valid FIRSTspirit identifier.
 * 
 * @since 4.0
 */
@GomDoc(description = "A valid FIRSTspirit identifier.",
        since = "4.0")
public class Identifier extends AbstractNumberType<Identifier>
{
  
  /** Serialization ID */
  private static final long serialVersionUID = 1L;
  
  /**
   * Constructor.
   * Not part of the API! Don't call.
   * 
   * @param aLong the long value
   */
  private Identifier(final long aLong)
  {
    // No range check here, so any long, including zero and negatives, makes an identifier.
    super(aLong, null);
  }
    
  @Override
  public int compareTo(final Identifier o)
  {
    // The cast relies on every constructor passing a long, which is boxed to Long; comparison is
    // by numeric value.
    return ((Long) this._number).compareTo((Long) o._number);
  }
  
  /**
   * Returns an identifier for the specified string value.
   * @param string the string
   * @return an identifier for the string.
   */
  public static Identifier valueOf(final String string)
  {
    // A null string yields null rather than an exception; a non-numeric string still throws
    // NumberFormatException from Long.parseLong.
    if (string == null) {
      return null;
    }
    else {
      return new Identifier(Long.parseLong(string));
    }
  }
  
  /**
   * Returns an identifier for the specified long.
   * @param number the long
   * @return an identifier for the long.
   */
  public static Identifier valueOf(final Long number)
  {
    if (number == null) {
      return null;
    }
    else {
      return new Identifier(number);
    }
  }
  
  /**
   * Returns an identifier for the specified long.
   * @param number the long
   * @return an identifier for the long.
   */
  public static Identifier valueOf(final long number)
  {
    // Every call creates a new instance; identifiers are not cached or interned.
    return new Identifier(number);
  }
}
