/*
 * Supplies number operations as static helpers that take an Evaluator and a Number on the left.
 * Parity reads the lowest bit. plus, mult and div convert the left operand to BigDecimal and
 * delegate to BigDecimalEnhancer with the same evaluator. minus subtracts in BigDecimal here, and
 * modulo works on values truncated to long.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class DecimalNumberEnhancer {
  private DecimalNumberEnhancer() {}

  /**
   * The lowest-bit test also holds for negatives in two's complement: -3 & 1 is 1, so -3 is odd,
   * and -4 & 1 is 0, so -4 is even.
   */
  public static boolean even(final Evaluator evaluator, final long num) {
    return (num & 1L) == 0;
  }

  public static boolean odd(final Evaluator evaluator, final long num) {
    return (num & 1L) != 0;
  }

  public static boolean odd(final Evaluator evaluator, final int num) {
    return (num & 1) != 0;
  }

  public static BigDecimal plus(final Evaluator evaluator, final Number a, final BigDecimal b) {
    return BigDecimalEnhancer.plus(evaluator, convertToBigDecimal(a), b);
  }

  public static BigDecimal plus(final Evaluator evaluator, final Number a, final Number b) {
    return BigDecimalEnhancer.plus(evaluator, convertToBigDecimal(a), b);
  }

  public static BigDecimal plus(final Evaluator evaluator, final Number a, final BigInteger b) {
    return BigDecimalEnhancer.plus(evaluator, convertToBigDecimal(a), b);
  }

  /**
   * Any other right operand gives concatenated text: 3 plus "x" is "3x", and a null b gives
   * "3null".
   */
  public static String plus(final Evaluator evaluator, final Number a, final Object b) {
    return a.toString() + b;
  }

  /**
   * Both sides go through their decimal strings, so 0.3 minus 0.1 is exactly 0.2 rather than the
   * double result 0.19999999999999998.
   */
  public static BigDecimal minus(final Evaluator evaluator, final Number a, final Double b) {
    return convertToBigDecimal(a).subtract(convertToBigDecimal(b));
  }

  public static BigDecimal minus(final Evaluator evaluator, final Number a, final BigDecimal b) {
    return convertToBigDecimal(a).subtract(b);
  }

  public static BigDecimal minus(final Evaluator evaluator, final Number a, final Number b) {
    return convertToBigDecimal(a).subtract(convertToBigDecimal(b));
  }

  public static BigDecimal minus(final Evaluator evaluator, final Number a, final BigInteger b) {
    return convertToBigDecimal(a).subtract(new BigDecimal(b));
  }

  public static BigDecimal mult(final Evaluator evaluator, final Number a, final BigDecimal b) {
    return BigDecimalEnhancer.mult(evaluator, convertToBigDecimal(a), b);
  }

  public static BigDecimal mult(final Evaluator evaluator, final Number a, final Number b) {
    return BigDecimalEnhancer.mult(evaluator, convertToBigDecimal(a), b);
  }

  public static BigDecimal mult(final Evaluator evaluator, final Number a, final BigInteger b) {
    return BigDecimalEnhancer.mult(evaluator, convertToBigDecimal(a), b);
  }

  public static BigDecimal div(final Evaluator evaluator, final Number a, final BigDecimal b) {
    return BigDecimalEnhancer.div(evaluator, convertToBigDecimal(a), b);
  }

  public static BigDecimal div(final Evaluator evaluator, final Number a, final Number b) {
    return BigDecimalEnhancer.div(evaluator, convertToBigDecimal(a), b);
  }

  public static BigDecimal div(final Evaluator evaluator, final Number a, final BigInteger b) {
    return BigDecimalEnhancer.div(evaluator, convertToBigDecimal(a), b);
  }

  /**
   * Both sides are truncated to long, so 7.9 modulo 3 is 7 % 3 = 1. The sign follows the dividend,
   * so -7 modulo 3 is -1, and a zero divisor throws ArithmeticException.
   */
  public static long modulo(final Evaluator evaluator, final Number a, final Byte b) {
    return a.longValue() % b.longValue();
  }

  public static long modulo(final Evaluator evaluator, final Number a, final Short b) {
    return a.longValue() % b.longValue();
  }

  public static long modulo(final Evaluator evaluator, final Number a, final Integer b) {
    return a.longValue() % b.longValue();
  }

  public static long modulo(final Evaluator evaluator, final Number a, final Long b) {
    return a.longValue() % b;
  }

  /**
   * a is truncated to long in the same way; BigInteger.remainder also keeps the dividend's sign
   * and throws on a zero divisor.
   */
  public static BigInteger modulo(final Evaluator evaluator, final Number a, final BigInteger b) {
    return BigInteger.valueOf(a.longValue()).remainder(b);
  }

  static BigDecimal convertToBigDecimal(final Float num) {
    return convertToBigDecimal(num.floatValue());
  }

  static BigDecimal convertToBigDecimal(final Number num) {
    // Float takes the float path, so 0.1f becomes 0.1; widening it to double first would give
    // 0.10000000149011612.
    if (num instanceof Float) {
      return convertToBigDecimal(num.floatValue());
    } else {
      return convertToBigDecimal(num.doubleValue());
    }
  }

  static BigDecimal convertToBigDecimal(final double d) {
    // -0.0 compares equal to 0.0, so it also maps to ZERO. Other values use the shortest
    // round-trip string from Double.toString. NaN and the infinities give strings that BigDecimal
    // rejects with NumberFormatException.
    if (d == 0.0) {
      return BigDecimal.ZERO;
    } else if (d == 1.0) {
      return BigDecimal.ONE;
    } else {
      return new BigDecimal(Double.toString(d));
    }
  }

  static BigDecimal convertToBigDecimal(final float f) {
    if (f == 0.0) {
      return BigDecimal.ZERO;
    } else if (f == 1.0) {
      return BigDecimal.ONE;
    } else {
      return new BigDecimal(Float.toString(f));
    }
  }

}
