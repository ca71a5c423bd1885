package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Static operator overloads for Long receivers; mixed arithmetic is promoted to BigInteger or
 * BigDecimal, so it never overflows silently.
 */
public final class LongEnhancer {


  /**
   * singleton
   */
  private LongEnhancer() {
  }


  /**
   * @return Long
   */
  public static Class<?> getEnhancedClass() {
    return Long.class;
  }


  /**
   * @param num long
   * @return true falls Zahl gerade
   */
  public static boolean even(final Evaluator evaluator, final long num) {
    // The low-bit test also works for negative longs, unlike % 2.
    return (num & 1L) == 0;
  }


  /**
   * @param num long
   * @return true falls Zahl ungerade
   */
  public static boolean odd(final Evaluator evaluator, final long num) {
    return (num & 1L) != 0;
  }


  /**
   * Vergleichsoperator zwischen Long und BigInteger.
   *
   * @param a Long-Wert
   * @param b BigInteger-Wert
   * @return -1, 0, +1
   */
  public static int compareTo(final Evaluator evaluator, final Long a, final BigInteger b) {
    return b == null ? 1 : BigInteger.valueOf(a.longValue()).compareTo(b);
  }


  /**
   * Vergleichsoperator zwischen Long und BigDecimal.
   *
   * @param a Long-Wert
   * @param b BigDecimal-Wert
   * @return -1, 0, +1
   */
  public static int compareTo(final Evaluator evaluator, final Long a, final BigDecimal b) {
    return b == null ? 1 : BigDecimal.valueOf(a.longValue()).compareTo(b);
  }


  /**
   * Vergleichsoperator zwischen Long und jedem anderen Number - Typ.
   *
   * @param a Long
   * @param b beliebiger Number - Typ
   * @return -1, 0, +1
   */
  public static int compareTo(final Evaluator evaluator, final Long a, final Number b) {
    // b is read through doubleValue(), so very large operands may compare as equal after rounding.
    return b == null ? 1 : BigDecimal.valueOf(a.longValue()).compareTo(BigDecimal.valueOf(b.doubleValue()));
  }


  /**
   * Addition (+) zwischen long und BigDecimal.
   *
   * @param a long
   * @param b BigDecimal
   * @return a + b
   */
  public static BigDecimal plus(final Evaluator evaluator, final long a, final BigDecimal b) {
    return BigDecimalEnhancer.plus(evaluator, new BigDecimal(a), b);
  }


  /**
   * Addition (+) zwischen long und BigInteger.
   *
   * @param a long
   * @param b BigInteger
   * @return a + b
   */
  public static BigInteger plus(final Evaluator evaluator, final long a, final BigInteger b) {
    return BigInteger.valueOf(a).add(b);
  }


  /**
   * Addition (+) zwischen long und jedem anderen Zahlen - Typ.
   *
   * @param a long
   * @param b beliebiger Number - Typ
   * @return a + b als BigDecimal
   */
  public static BigDecimal plus(final Evaluator evaluator, final long a, final Number b) {
    return BigDecimalEnhancer.plus(evaluator, new BigDecimal(a), b);
  }


  /**
   * Addition (+) zwischen long und jedem anderen Nicht-Zahlen - Typ.
   *
   * @param a long
   * @param b beliebiger Nicht-Number - Typ
   * @return  a + b als String
   */
  public static String plus(final Evaluator evaluator, final long a, final Object b) {
    // A non-numeric operand makes + a string concatenation, e.g. 5 + "x" gives "5x".
    return Long.toString(a) + b;
  }


  /**
   * Inkrementiert ein Long
   *
   * @return l = l + 1
   */
  public static BigInteger inc(final Evaluator evaluator, final Long l) {
    // Goes through BigInteger, so Long.MAX_VALUE + 1 is 9223372036854775808 and does not wrap
    // around to negative.
    return BigInteger.valueOf(l).add(BigInteger.ONE);
  }


  /**
   * Subtraktion (-) zwischen long und BigDecimal.
   *
   * @param a long
   * @param b BigDecimal
   * @return a - b
   */
  public static BigDecimal minus(final Evaluator evaluator, final long a, final BigDecimal b) {
    return BigDecimal.valueOf(a).subtract(b);
  }


  /**
   * Subtraktion (-) zwischen long und jedem anderen Zahlen - Typ.
   *
   * @param a long
   * @param b beliebiger Number - Typ
   * @return a - b als BigDecimal
   */
  public static BigDecimal minus(final Evaluator evaluator, final long a, final Number b) {
    return BigDecimal.valueOf(a).subtract(DecimalNumberEnhancer.convertToBigDecimal(b));
  }


  /**
   * Subtraktion (-) zwischen long und BigInteger.
   *
   * @param a long
   * @param b BigInteger
   * @return a - b
   */
  public static BigInteger minus(final Evaluator evaluator, final long a, final BigInteger b) {
    return BigInteger.valueOf(a).subtract(b);
  }


  /**
   * Dekrementiert ein Long
   *
   * @return l = l - 1
   */
  public static BigInteger dec(final Evaluator evaluator, final Long l) {
    return BigInteger.valueOf(l).subtract(BigInteger.ONE);
  }


  /**
   * Multiplikation (*) zwischen long und BigDecimal.
   *
   * @param a long
   * @param b BigDecimal
   * @return a * b als BigDecimal
   */
  public static BigDecimal mult(final Evaluator evaluator, final long a, final BigDecimal b) {
    return BigDecimalEnhancer.mult(evaluator, BigDecimal.valueOf(a), b);
  }


  /**
   * Multiplikation (*) zwischen long und jeder anderen Zahl.
   *
   * @param a long
   * @param b beliebiger Number - Typ
   * @return a * b als BigDecimal
   */
  public static BigDecimal mult(final Evaluator evaluator, final long a, final Number b) {
    return BigDecimalEnhancer.mult(evaluator, BigDecimal.valueOf(a), b);
  }


  /**
   * Multiplikation (*) zwischen long und BigInteger.
   *
   * @param a long
   * @param b BigInteger
   * @return a * b als BigInteger
   */
  public static BigInteger mult(final Evaluator evaluator, final long a, final BigInteger b) {
    return BigInteger.valueOf(a).multiply(b);
  }


  /**
   * Division (/) zwischen long und BigDecimal.
   *
   * @param a long
   * @param b BigDecimal
   * @return a / b als BigDecimal
   */
  public static BigDecimal div(final Evaluator evaluator, final long a, final BigDecimal b) {
    return BigDecimalEnhancer.div(evaluator, BigDecimal.valueOf(a), b);
  }


  /**
   * Division (/) zwischen long und jeder anderen Zahl.
   *
   * @param a long
   * @param b beliebiger Number - Typ
   * @return a / b als BigDecimal
   */
  public static BigDecimal div(final Evaluator evaluator, final long a, final Number b) {
    return BigDecimalEnhancer.div(evaluator, BigDecimal.valueOf(a), b);
  }


  /**
   * Division (/) zwischen long und BigInteger.
   *
   * @param a long
   * @param b BigInteger
   * @return a / b als BigInteger
   */
  public static BigInteger div(final Evaluator evaluator, final long a, final BigInteger b) {
    // Truncating BigInteger division; throws ArithmeticException when b is zero.
    return BigInteger.valueOf(a).divide(b);
  }


  /**
   * Konvertiert ein Long zu einem Date
   *
   * @param l Long-Wert
   * @return Date-Wert
   */
  public static Date toDate(final Evaluator evaluator, final long l) {
    // l is taken as milliseconds since the epoch, 1970-01-01T00:00:00Z.
    return new Date(l);
  }


}
