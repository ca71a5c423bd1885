package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Static operator overloads for Integer receivers; each method takes the Evaluator first even
 * where it is unused, so all enhancer methods share one call shape.
 */
public final class IntegerEnhancer {


  /**
   * singleton
   */
  private IntegerEnhancer() {
  }


  /**
   * @return Integer
   */
  public static Class<?> getEnhancedClass() {
    return Integer.class;
  }


  /**
   * @param num integer
   * @return true falls Zahl gerade
   */
  public static boolean even(final Evaluator evaluator, final int num) {
    // Testing the low bit is also correct for negatives: -3 & 1 is 1, whereas -3 % 2 would be -1.
    return (num & 1) == 0;
  }


  /**
   * @param num integer
   * @return true falls Zahl ungerade
   */
  public static boolean odd(final Evaluator evaluator, final int num) {
    return (num & 1) != 0;
  }


  /**
   * Vergleichsoperator zwischen Integer und BigInteger.
   *
   * @param a int-Wert
   * @param b BigInteger-Wert
   * @return true falls beide Werte gleich sind
   */
  public static boolean equals(final Evaluator evaluator, final Integer a, final BigInteger b) {
    // The range check comes before intValue(), because intValue() keeps only the low 32 bits, so
    // 2^32 + 5 would otherwise equal 5.
    return b != null && b.compareTo(BigIntegerEnhancer.MIN_INT) >= 0 && b.compareTo(BigIntegerEnhancer.MAX_INT) <= 0 && b.intValue() == a;
  }


  /**
   * Vergleichsoperator zwischen Integer und long.
   *
   * @param a integer
   * @param b long
   * @return true falls beide Werte gleich sind
   */
  public static boolean equals(final Evaluator evaluator, final Integer a, final long b) {
    // The range checks make any long outside int range unequal at once; within range, a == b
    // widens a to long.
    return b >= Integer.MIN_VALUE && b <= Integer.MAX_VALUE && a == b;
  }


  /**
   * Vergleichsoperator zwischen Integer und BigInteger.
   *
   * @param a Integer - Wert
   * @param b BigInteger - Wert
   * @return -1, 0, +1
   */
  public static int compareTo(final Evaluator evaluator, final Integer a, final BigInteger b) {
    // A null right-hand side always sorts below the Integer, so the result is 1.
    return b == null ? 1 : BigInteger.valueOf(a.longValue()).compareTo(b);
  }


  /**
   * Vergleichsoperator zwischen Integer und BigDecimal.
   *
   * @param a Integer - Wert
   * @param b BigDecimal - Wert
   * @return -1, 0, +1
   */
  public static int compareTo(final Evaluator evaluator, final Integer a, final BigDecimal b) {
    return b == null ? 1 : BigDecimal.valueOf(a.longValue()).compareTo(b);
  }


  /**
   * Vergleichsoperator zwischen Integer und jedem anderen Number - Typ.
   *
   * @param a Integer
   * @param b beliebiger Number - Typ
   * @return -1, 0, +1
   */
  public static int compareTo(final Evaluator evaluator, final Integer a, final Number b) {
    // The other Number goes through doubleValue(), so values beyond 2^53 may lose precision before
    // the exact BigDecimal comparison.
    return b == null ? 1 : BigDecimal.valueOf(a.longValue()).compareTo(BigDecimal.valueOf(b.doubleValue()));
  }


  /**
   * Addition (+) zwischen Integer und BigDecimal.
   *
   * @param a integer
   * @param b BigDecimal
   * @return a + b
   */
  public static BigDecimal plus(final Evaluator evaluator, final int a, final BigDecimal b) {
    return BigDecimal.valueOf(a).add(b);
  }


  /**
   * Addition (+) zwischen Integer und BigInteger.
   *
   * @param a integer
   * @param b BigInteger
   * @return a + b
   */
  public static BigInteger plus(final Evaluator evaluator, final int a, final BigInteger b) {
    return BigInteger.valueOf(a).add(b);
  }


  /**
   * Addition (+) zwischen Integer und jedem anderen Zahlen - Typ.
   *
   * @param a integer
   * @param b beliebiger Number - Typ
   * @return a + b als BigDecimal
   */
  public static BigDecimal plus(final Evaluator evaluator, final int a, final Number b) {
    return BigDecimal.valueOf(a).add(DecimalNumberEnhancer.convertToBigDecimal(b));
  }


  /**
   * Addition (+) zwischen Integer und jedem anderen Nicht-Zahlen - Typ.
   *
   * @param a integer
   * @param b beliebiger Nicht-Number - Typ
   * @return  a + b als String
   */
  public static String plus(final Evaluator evaluator, final int a, final Object b) {
    // A non-numeric operand turns + into string concatenation; null becomes "null", e.g. 3 + null
    // gives "3null".
    return Integer.toString(a) + String.valueOf(b);
  }


  /**
   * Subtraktion (-) zwischen Integer und double.
   *
   * @param a integer
   * @param b double
   * @return a - b
   */
  public static BigDecimal minus(final Evaluator evaluator, final int a, final double b) {
    // new BigDecimal(int) and BigDecimal.valueOf(int) both give an exact value with scale 0, so
    // mixing them here has no effect on the result.
    return new BigDecimal(a).subtract(DecimalNumberEnhancer.convertToBigDecimal(b));
  }


  /**
   * Subtraktion (-) zwischen Integer und BigDecimal.
   *
   * @param a integer
   * @param b BigDecimal
   * @return a - b
   */
  public static BigDecimal minus(final Evaluator evaluator, final int a, final BigDecimal b) {
    return new BigDecimal(a).subtract(b);
  }


  /**
   * Subtraktion (-) zwischen Integer und jedem anderen Zahlen - Typ.
   *
   * @param a integer
   * @param b beliebiger Number - Typ
   * @return a - b als BigDecimal
   */
  public static BigDecimal minus(final Evaluator evaluator, final int a, final Number b) {
    return BigDecimal.valueOf(a).subtract(DecimalNumberEnhancer.convertToBigDecimal(b));
  }


  /**
   * Subtraktion (-) zwischen Integer und BigInteger.
   *
   * @param a integer
   * @param b BigInteger
   * @return a - b
   */
  public static BigInteger minus(final Evaluator evaluator, final int a, final BigInteger b) {
    return BigInteger.valueOf(a).subtract(b);
  }


  /**
   * Multiplikation (*) zwischen Integer und Double.
   *
   * @param a Integer
   * @param b Double
   * @return a * b als BigDecimal
   */
  public static BigDecimal mult(final Evaluator evaluator, final int a, final Double b) {
    return BigDecimalEnhancer.mult(evaluator, BigDecimal.valueOf(a), b);
  }


  /**
   * Multiplikation (*) zwischen Integer und BigDecimal.
   *
   * @param a Integer
   * @param b BigDecimal
   * @return a * b als BigDecimal
   */
  public static BigDecimal mult(final Evaluator evaluator, final int a, final BigDecimal b) {
    return BigDecimalEnhancer.mult(evaluator, BigDecimal.valueOf(a), b);
  }


  /**
   * Multiplikation (*) zwischen Integer und jeder anderen Zahl.
   *
   * @param a Integer
   * @param b beliebiger Number - Typ
   * @return a * b als BigDecimal
   */
  public static BigDecimal mult(final Evaluator evaluator, final int a, final Number b) {
    return BigDecimalEnhancer.mult(evaluator, BigDecimal.valueOf(a), b);
  }


  /**
   * Multiplikation (*) zwischen int und BigInteger.
   *
   * @param a integer
   * @param b BigInteger
   * @return a * b als BigInteger
   */
  public static BigInteger mult(final Evaluator evaluator, final int a, final BigInteger b) {
    return BigInteger.valueOf(a).multiply(b);
  }


  /**
   * Division (/) zwischen Integer und Double.
   *
   * @param a Integer
   * @param b Double
   * @return a / b als BigDecimal
   */
  public static BigDecimal div(final Evaluator evaluator, final Integer a, final Double b) {
    return BigDecimalEnhancer.div(evaluator, BigDecimal.valueOf(a), DecimalNumberEnhancer.convertToBigDecimal(b));
  }


  /**
   * Division (/) zwischen Integer und BigDecimal.
   *
   * @param a Integer
   * @param b BigDecimal
   * @return a / b als BigDecimal
   */
  public static BigDecimal div(final Evaluator evaluator, final Integer a, final BigDecimal b) {
    return BigDecimalEnhancer.div(evaluator, BigDecimal.valueOf(a), b);
  }


  /**
   * Division (/) zwischen Integer und jeder anderen Zahl.
   *
   * @param a Integer
   * @param b beliebiger Number - Typ
   * @return a / b als BigDecimal
   */
  public static BigDecimal div(final Evaluator evaluator, final Integer a, final Number b) {
    return BigDecimalEnhancer.div(evaluator, BigDecimal.valueOf(a), b);
  }


  /**
   * Division (/) zwischen Integer und BigInteger.
   *
   * @param a Integer
   * @param b BigInteger
   * @return a / b als BigInteger
   */
  public static BigInteger div(final Evaluator evaluator, final Integer a, final BigInteger b) {
    // This is BigInteger integer division: it truncates toward zero (7 / 2 gives 3) and throws
    // ArithmeticException when b is zero.
    return BigInteger.valueOf(a).divide(b);
  }
}
