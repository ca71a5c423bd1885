package de.galbevo.firstspirit.common.number;

import de.galbevo.common.GomDoc;
import de.galbevo.common.util.IllegalValueArgumentException;

/**
 * A natural number.
 * 
 * @since 2.0
 */
@GomDoc(description = "A natural number.",
        since = "2.0")
public class NaturalNumber extends AbstractNumberType<NaturalNumber>
{

  /** Serialization ID */
  private static final long serialVersionUID = 1L;
  
  /**
   * Constructor.
   * Not part of the API! Don't call.
   * 
   * @param integer the integer value
   */
  private NaturalNumber(final int integer)
  {
    super(integer, null);
    // The value reaches the superclass before this check runs, so a negative input throws only
    // after super returns; zero is accepted.
    if (integer < 0) {
      throw new IllegalValueArgumentException("Not a valid natural number: '" + integer + "'!", integer);
    }
  }
    
  @Override
  public int compareTo(final NaturalNumber o)
  {
    return ((Integer) this._number).compareTo((Integer) o._number);
  }
  
  /**
   * Returns a natural number for the specified string value.
   * @param string the string
   * @return a natural number for the string.
   */
  public static NaturalNumber valueOf(final String string)
  {
    if (string == null) {
      return null;
    }
    else {
      // Only the parse failure is translated; a negative parsed value throws from the constructor
      // instead.
      try {
        return new NaturalNumber(Integer.parseInt(string));
      }
      catch (NumberFormatException e) {
        throw new IllegalValueArgumentException("Not a valid number: '" + string + "'!", string);
      }
    }
  }
  
  /**
   * Returns a natural number for the specified number.
   * @param number the number
   * @return a natural number for the number.
   */
  public static NaturalNumber valueOf(final Number number)
  {
    if (number == null) {
      return null;
    }
    else {
      // intValue truncates fractions and wraps longs outside the int range, so 3.9 becomes 3 and a
      // large long may turn negative and be rejected.
      return new NaturalNumber(number.intValue());
    }
  }

  /**
   * Returns a natural number for the specified integer.
   * @param number the number
   * @return a natural number for the integer.
   */
  public static NaturalNumber valueOf(final int number)
  {
    return new NaturalNumber(number);
  }
}
