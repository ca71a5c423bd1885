package de.galbevo.firstspirit.common;

import java.util.Locale;

/**
 * <p>
 *  Provides access to some useful conversion methods from Arabic numerals
 *  to Roman numerals and vice versa.</p>
 * <p>
 *  Method parse() converts Roman to Arabic values.
 * </p><p>
 *  It provides some static methods and constructors for a Roman Numeral 
 *  data type that takes the form of a Number subclass.
 *  The syntax for the class is a bit odd. Consider the static methods 
 *  convenience methods only. To create a RomanObject, use a stright-up 
 *  instantiation:
 * </p>
 * <pre><code>
 * Roman rn = new Roman(7);         // constructs a Roman Numeral object with a value of 7 (Number)
 * Roman rn = new Roman(Number);    // constructs a Roman Numeral object with a value of Number (Number)
 * Roman rn = new Roman(RomanString);   // constructs a Roman Numeral object with a value based on RomanString
 * </code></pre>
 * <p>
 *  To construct use Roman.toString(Number) where Number is an Integer,
 *  Long, Double, or any other Number instance.
 * </p>
 * <p>
 * To parse use Roman.parse(String), which returns an int.
 * </p>
 */

public class Roman extends Number implements Comparable<Roman> {

  /**
   * The two arrays run in parallel: charList[i] has the value valList[i], largest first.
   */
  private static final char[] charList = {'M', 'D', 'C', 'L', 'X', 'V', 'I'};
  private static final int[] valList = {1000, 500, 100, 50, 10, 5, 1};

  private String strVal;
  private int intVal;
  private static final long serialVersionUID = -4388803101780242436L;


  public Roman(int value) {
    this.intVal = value;
    // The constructor throws NumberFormatException for a value below 1.
    this.strVal = toString(value);
  }

  public Roman(Number value) {
    this.intVal = value.intValue();
    this.strVal = toString(this.intVal);
  }

  public Roman(String value) {
    this.strVal = value;
    // strVal keeps the input exactly as given, so toString may return lower case or a
    // non-canonical form.
    this.intVal = parse(value);
  }

  public byte byteValue() {
    return (byte) this.intVal;
  }

  public double doubleValue() {
    return (double) this.intVal;
  }

  public float floatValue() {
    return (float) this.intVal;
  }

  public int intValue() {
    return this.intVal;
  }

  public long longValue() {
    return (long) this.intVal;
  }

  public short shortValue() {
    return (short) this.intVal;
  }

  public int compareTo(Roman obj) {
    if (obj == null) {
      return 1;
    } else {
      int i = obj.intValue();
      if (i < this.intVal) {
        return 1;
      } else if (i == this.intVal) {
        return 0;
      } else {
        return -1;
      }
    }
  }

  public String toString() {
    return this.strVal;
  }

  public static String toString(Number val) throws NumberFormatException {
    return toString(val.intValue());
  }


  public static String toString(int val) throws NumberFormatException {
    int index;
    String roman = "";

    // Zero and negative values have no Roman form and are rejected. Large values only repeat M,
    // for example 4000 gives "MMMM".
    if (val < 1) {
      throw new NumberFormatException("Value out of bounds for excodession as a Roman Numeral");
    }
    while (val > 0) {
      for (index = 0; index < valList.length; index++) {
        // index of the numeral usable as subtractive prefix (C for M/D, X for C/L, I for X/V)
        int nextIndex = index + (2 - (index % 2));
        if (val >= valList[index]) {
          val -= valList[index];
          roman += "" + charList[index];
          break;
        } else if (nextIndex < valList.length) {
          // This produces forms such as CM = 900, XL = 40 and IV = 4. Example: 1994 gives M, then
          // CM, then XC, then IV, which is MCMXCIV.
          if (val >= valList[index] - valList[nextIndex]) {
            val -= valList[index] - valList[nextIndex];
            roman += "" + charList[nextIndex] + charList[index];
            break;
          }
        }
      }
    }
    return roman;
  }


  /*
   * Converts a Roman numeral string into its int value.
   */
  public static int parse(String roman) throws NumberFormatException {
    // uppercase roman and convert to bytes for the byte parser
    int allVal = 0;
    // The input is made upper case so that "xiv" parses the same as "XIV". A null input throws
    // NullPointerException.
    byte[] bytes = roman.toUpperCase(Locale.ENGLISH).getBytes();

    for (int index = 0; index < bytes.length; index++) {
      // grab 1st byte value, and if there are more bytes to come, grab the next
      // if the next is larger, subtract first from next and add result to allVal,
      // increment index and continue.
      // otherwise, add first to allVal and continue with next
      int val_a = valOf((char) bytes[index]);
      if (index < bytes.length - 1) {
        int val_b = valOf((char) bytes[index + 1]);
        // A smaller numeral before a larger one is subtracted and both are consumed. Example:
        // "XIV" is 10 + (5 - 1) = 14. Malformed input such as "IIX" is not rejected and gives 1 +
        // 9 = 10.
        if (val_b > val_a) {
          allVal += val_b - val_a;
          index++;
        } else {
          allVal += val_a;
        }
      } else {
        allVal += val_a;
      }
    }
    return allVal;
  }

  // ----------------------
  // toolset for the static methods
  private static int valOf(char c) throws NumberFormatException {
    for (int index = 0; index < valList.length; index++) {
      if (charList[index] == c) {
        return valList[index];
      }
    }
    // Any character outside MDCLXVI, including an empty result, makes parsing fail with
    // NumberFormatException.
    throw new NumberFormatException("Unrecognized Roman Value: '" + c + "'");
  }

  /**
   * Test routine
   */
  public static void main(String[] args) {
    if (args.length < 1) {
      System.out.println(
              "use: Roman < n >\n" +
              " Prints translation of n; if n is a number, prints the roman numeral equiv.\n" +
              " If n is a roman numeral, prints an arabic number"
      );
    } else {
      try {
        // If the argument is not an int, it is tried as a Roman numeral instead.
        System.out.println("" + toString(Integer.parseInt(args[0])));
      } catch (Exception e) {
        try {
          System.out.println("" + parse(args[0]));
        } catch (Exception f) {
          System.err.println(f);
          System.exit(1);
        }
      }
    }
    System.exit(0);
  }
}
