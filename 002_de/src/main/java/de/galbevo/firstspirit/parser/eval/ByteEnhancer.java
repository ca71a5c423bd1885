/*
 * Provides static parity, comparison and arithmetic methods for byte operands in template
 * expressions. Results become BigInteger or BigDecimal according to the other operand, and a
 * non-numeric right operand falls back to string concatenation. Number operands are routed through
 * BigDecimalEnhancer or DecimalNumberEnhancer.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * ByteEnhancer
 */
public final class ByteEnhancer {

  public static boolean even(final Evaluator evaluator, final byte num) {
    // The byte is sign-extended to int before masking, but bit 0 is unchanged, so -1 is odd and -2
    // is even.
    return (num & 1) == 0;
  }

  public static boolean odd(final Evaluator evaluator, final byte num) {
    return (num & 1) != 0;
  }

  public static int compareTo(final Evaluator evaluator, final Byte a, final BigInteger b) {
    // A null right operand sorts below the byte, giving 1.
    return (b == null) ? 1 : BigInteger.valueOf(a.longValue()).compareTo(b);
  }

  public static int compareTo(final Evaluator evaluator, final Byte a, final BigDecimal b) {
    return (b == null) ? 1 : BigDecimal.valueOf(a.longValue()).compareTo(b);
  }

  public static int compareTo(final Evaluator evaluator, final Byte a, final Number b) {
    // The Number goes through doubleValue and BigDecimal.valueOf, so it is compared as its
    // double's decimal string.
    return (b == null) ? 1 : BigDecimal.valueOf(a.longValue())
            .compareTo(BigDecimal.valueOf(b.doubleValue()));
  }

  public static BigDecimal plus(final Evaluator evaluator, final byte a, final BigDecimal b) {
    // The byte widens to int here, so the conversion is exact with scale 0.
    return new BigDecimal(a).add(b);
  }

  public static BigInteger plus(final Evaluator evaluator, final byte a, final BigInteger b) {
    return BigInteger.valueOf(a).add(b);
  }

  public static BigDecimal plus(final Evaluator evaluator, final byte a, final Number b) {
    return BigDecimalEnhancer.plus(evaluator, BigDecimal.valueOf(a), b);
  }

  public static String plus(final Evaluator evaluator, final byte a, final Object b) {
    // Chosen for non-numeric operands: 5 plus "a" gives "5a".
    return Byte.toString(a) + String.valueOf(b);
  }

  public static BigDecimal minus(final Evaluator evaluator, final byte a, final BigDecimal b) {
    return new BigDecimal(a).subtract(b);
  }

  public static BigDecimal minus(final Evaluator evaluator, final byte a, final Number b) {
    return BigDecimal.valueOf(a).subtract(DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  public static BigInteger minus(final Evaluator evaluator, byte a, BigInteger b) {
    return BigInteger.valueOf(a).subtract(b);
  }

  public static BigDecimal mult(final Evaluator evaluator, final byte a, final BigDecimal b) {
    return BigDecimal.valueOf(a).multiply(b);
  }

  public static BigDecimal mult(final Evaluator evaluator, final byte a, final Number b) {
    return BigDecimalEnhancer.mult(evaluator, BigDecimal.valueOf(a), b);
  }

  public static BigInteger mult(final Evaluator evaluator, final byte a, final BigInteger b) {
    return BigInteger.valueOf(a).multiply(b);
  }

  public static BigInteger div(final Evaluator evaluator, final byte a, final BigInteger b) {
    // Integer division truncates toward zero, and a zero BigInteger divisor throws
    // ArithmeticException.
    return BigInteger.valueOf(a).divide(b);
  }

}
