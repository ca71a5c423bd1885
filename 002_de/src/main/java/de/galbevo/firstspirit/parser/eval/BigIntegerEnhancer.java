/*
 * Provides static arithmetic, comparison, parity and conversion methods for BigInteger operands in
 * template expressions. Results stay BigInteger when both operands are integral: BigInteger, and
 * for division and modulo also Integer or Long (modulo additionally accepts Byte and Short).
 * Mixing in Double, BigDecimal or another Number widens the result to BigDecimal, usually by
 * delegating to BigDecimalEnhancer, which may apply the evaluator's math context. Comparisons
 * against int and long first check that the BigInteger fits the primitive range.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * BigIntegerEnhancer
 */
public final class BigIntegerEnhancer {
  /**
   * These bounds guard intValue and longValue, which silently keep only the low-order bits of an
   * out-of-range value.
   */
  public static final BigInteger MAX_INT = BigInteger.valueOf(Integer.MAX_VALUE);
  public static final BigInteger MIN_INT = BigInteger.valueOf(Integer.MIN_VALUE);
  public static final BigInteger MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);
  public static final BigInteger MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);

  public static void print(final Evaluator evaluator, final BigInteger num) throws IOException {
    evaluator.getOut().write(num.toString());
  }
  
  /*
  * BigInteger
  */

  public static int compareTo(final Evaluator evaluator, final BigInteger a, final BigInteger b) {
    // A null right operand sorts below any value; a null left operand throws.
    return (b == null) ? 1 : a.compareTo(b);
  }

  public static boolean equals(final Evaluator evaluator, final BigInteger a, final BigInteger b) {
    return b != null && a.compareTo(b) == 0;
  }

  public static boolean equals(final Evaluator evaluator, final BigInteger a, final int b) {
    // Without the range check, 2^32 + 5 would have an intValue of 5 and wrongly equal 5.
    return a.compareTo(MIN_INT) >= 0 && a.compareTo(MAX_INT) <= 0 && a.intValue() == b;
  }

  public static boolean equals(final Evaluator evaluator, final BigInteger a, final long b) {
    return a.compareTo(MIN_LONG) >= 0 && a.compareTo(MAX_LONG) <= 0 && a.longValue() == b;
  }

  public static boolean equals(final Evaluator evaluator, final long a, final BigInteger b) {
    // The null guard is needed because the delegate calls compareTo on the BigInteger.
    return b != null && equals(evaluator, b, a);
  }

  public static boolean equals(final Evaluator evaluator, final int a, final BigInteger b) {
    return equals(evaluator, b, a);
  }

  public static boolean even(final Evaluator evaluator, final BigInteger num) {
    // testBit works on the two's-complement form, so negative values are handled too: -3 has bit 0
    // set and is odd.
    return (!num.testBit(0));
  }

  public static boolean odd(final Evaluator evaluator, final BigInteger num) {
    return (num.testBit(0));
  }

  /**
   * Adding a Double widens the result to BigDecimal, while adding a BigInteger below keeps the
   * result integral.
   */
  public static BigDecimal plus(final Evaluator evaluator, final BigInteger a, final Double b) {
    return new BigDecimal(a).add(DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  public static BigDecimal plus(final Evaluator evaluator, final BigInteger a, final BigDecimal b) {
    return new BigDecimal(a).add(b);
  }

  public static BigInteger plus(final Evaluator evaluator, final BigInteger a, final BigInteger b) {
    return a.add(b);
  }

  public static BigDecimal plus(final Evaluator evaluator, final BigInteger a, final Number b) {
    // Resolves to the Number overload of BigDecimalEnhancer.plus, which converts b with
    // DecimalNumberEnhancer.convertToBigDecimal.
    return BigDecimalEnhancer.plus(evaluator, new BigDecimal(a), b);
  }

  public static String plus(final Evaluator evaluator, final BigInteger a, final Object b) {
    return a.toString() + String.valueOf(b);
  }

  public static BigInteger inc(final Evaluator evaluator, final BigInteger value) {
    return value.add(BigInteger.valueOf(1));
  }

  public static BigDecimal minus(final Evaluator evaluator, final BigInteger a, final Double b) {
    return new BigDecimal(a).subtract(DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  public static BigDecimal minus(final Evaluator evaluator, final BigInteger a, final BigDecimal b) {
    return new BigDecimal(a).subtract(b);
  }

  public static BigInteger minus(final Evaluator evaluator, final BigInteger a, final BigInteger b) {
    return a.subtract(b);
  }

  public static BigDecimal minus(final Evaluator evaluator, final BigInteger a, final Number b) {
    return BigDecimalEnhancer.minus(evaluator, new BigDecimal(a), b);
  }

  public static BigInteger dec(final Evaluator evaluator, final BigInteger value) {
    return value.add(BigInteger.valueOf(-1));
  }

  public static BigDecimal mult(final Evaluator evaluator, final BigInteger a, final Double b) {
    return new BigDecimal(a).multiply(DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  public static BigDecimal mult(final Evaluator evaluator, final BigInteger a, final BigDecimal b) {
    return new BigDecimal(a).multiply(b);
  }

  public static BigInteger mult(final Evaluator evaluator, final BigInteger a, final BigInteger b) {
    return a.multiply(b);
  }

  public static BigDecimal mult(final Evaluator evaluator, final BigInteger a, final Number b) {
    // Resolves to the Number overload of BigDecimalEnhancer.mult, which multiplies exactly with no
    // math context.
    return BigDecimalEnhancer.mult(evaluator, new BigDecimal(a), b);
  }

  public static BigDecimal div(final Evaluator evaluator, final BigInteger a, final Double b) {
    // Goes through the BigDecimal division path, so the result is rounded by the evaluator's math
    // context or by the 32-digit default.
    return BigDecimalEnhancer.div(evaluator, new BigDecimal(a), b);
  }

  public static BigDecimal div(final Evaluator evaluator, final BigInteger a, final BigDecimal b) {
    return BigDecimalEnhancer.div(evaluator, new BigDecimal(a), b);
  }

  /**
   * Integer division truncates toward zero: 7/2 is 3 and -7/2 is -3. A zero divisor throws
   * ArithmeticException.
   */
  public static BigInteger div(final Evaluator evaluator, final BigInteger a, final BigInteger b) {
    return a.divide(b);
  }

  public static BigDecimal div(final Evaluator evaluator, final BigInteger a, final Number b) {
    // The divisor passes through doubleValue before being converted to BigDecimal.
    return BigDecimalEnhancer.div(evaluator, new BigDecimal(a), DecimalNumberEnhancer.convertToBigDecimal(b.doubleValue()));
  }

  public static BigInteger div(final Evaluator evaluator, final BigInteger a, final Integer b) {
    // An Integer or Long divisor keeps the quotient integral and truncated, unlike the Number
    // overload.
    return a.divide(BigInteger.valueOf(b.longValue()));
  }

  public static BigInteger div(final Evaluator evaluator, final BigInteger a, final Long b) {
    return a.divide(BigInteger.valueOf(b));
  }

  public static BigInteger modulo(final Evaluator evaluator, final BigInteger a, final Byte b) {
    // remainder takes the sign of the dividend, so -7 modulo 3 gives -1, not 2.
    return a.remainder(BigInteger.valueOf(b.longValue()));
  }

  public static BigInteger modulo(final Evaluator evaluator, final BigInteger a, final Short b) {
    return a.remainder(BigInteger.valueOf(b.longValue()));
  }

  public static BigInteger modulo(final Evaluator evaluator, final BigInteger a, final Integer b) {
    return a.remainder(BigInteger.valueOf(b.longValue()));
  }

  public static BigInteger modulo(final Evaluator evaluator, final BigInteger a, final Long b) {
    return a.remainder(BigInteger.valueOf(b));
  }

  public static BigInteger modulo(final Evaluator evaluator, final BigInteger a, final BigInteger b) {
    return a.remainder(b);
  }

  public static Date toDate(final Evaluator evaluator, final BigInteger value) {
    // The value is read as milliseconds since the epoch; longValue keeps only the low 64 bits of
    // larger values.
    return new Date(value.longValue());
  }

  public static boolean isCase(final Evaluator evaluator, final BigInteger a, final BigInteger b) {
    if (b == null) {
      return false;
    }
    return a.compareTo(b) == 0;
  }

  public static boolean isCase(final Evaluator evaluator, final BigInteger a, final BigDecimal b) {
    if (b == null) {
      return false;
    }
    // The BigInteger is widened and compared ignoring scale, so 2 matches 2.00. A null candidate
    // never matches.
    return new BigDecimal(a).compareTo(b) == 0;
  }

}
