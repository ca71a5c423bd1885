/*
 * Provides static operator and comparison methods for BigDecimal values in template expressions,
 * each taking the evaluator as its first argument. Operands of other numeric types are first
 * turned into BigDecimal, either through DecimalNumberEnhancer.convertToBigDecimal or through new
 * BigDecimal for BigInteger. Only multiplication and division of two BigDecimals round with a math
 * context, which is read from the evaluator's "#mathContext" variable. If that operation throws,
 * it is retried once with DEFAULT_MATH_CONTEXT. All other arithmetic is exact.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.MathematicalContext;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * BigDecimalEnhancer
 */
public class BigDecimalEnhancer {

  /**
   * Thirty-two significant digits with half-up rounding, so 1 divided by 3 gives
   * 0.33333333333333333333333333333333. It is used when there is no evaluator, when the variable
   * holds no MathematicalContext, or when the configured context makes the operation throw.
   */
  static final MathContext DEFAULT_MATH_CONTEXT = new MathContext(32, RoundingMode.HALF_UP);

  private BigDecimalEnhancer() {}

  /**
   * Writes toString output, which can be in scientific notation: a value built from "1E+3" prints
   * as 1E+3, not 1000.
   */
  public static void print(final Evaluator evaluator, final BigDecimal num) throws IOException {
    evaluator.getOut().write(num.toString());
  }
  
  /*
   * BigDecimal
   */

  public static int compareTo(final Evaluator evaluator, final BigDecimal a, final BigDecimal b) {
    return a.compareTo(b);
  }

  /**
   * A null operand sorts below any value here: null against 5 gives -1, and two nulls give 0.
   */
  public static int compareTo(final Evaluator evaluator, final BigDecimal a, final BigInteger b) {
    if (a == null) {
      if (b == null) return 0;
      else return -1;
    } else if (b == null) {
      return 1;
    } else {
      return a.compareTo(new BigDecimal(b));
    }
  }

  /**
   * Nulls sort in the opposite direction from the BigInteger overload: a null left operand against
   * a number gives 1. A Float is converted from its float value, and every other Number goes
   * through doubleValue.
   */
  public static int compareTo(final Evaluator evaluator, final BigDecimal a, final Number b) {
    if (a == null) {
      if (b == null) return 0;
      else return 1;
    } else if (b == null) {
      return -1;
    } else if (b instanceof Float) {
      return a
              .compareTo(DecimalNumberEnhancer.convertToBigDecimal(b.floatValue()));
    } else {
      return a
              .compareTo(DecimalNumberEnhancer.convertToBigDecimal(b.doubleValue()));
    }
  }

  /**
   * BigDecimal.equals also compares scale, so 2.0 and 2.00 are not equal here, whereas the
   * mixed-type overloads and isCase compare numerically.
   */
  public static boolean equals(final Evaluator evaluator, final BigDecimal a, final BigDecimal b) {
    return a.equals(b);
  }

  /**
   * Equality is derived from compareTo, so scale does not matter and two nulls count as equal.
   */
  public static boolean equals(final Evaluator evaluator, final BigDecimal a, final BigInteger b) {
    return compareTo(evaluator, a, b) == 0;
  }

  public static boolean equals(final Evaluator evaluator, final BigDecimal a, final Number b) {
    return compareTo(evaluator, a, b) == 0;
  }

  /**
   * The operands are swapped so the BigDecimal-first comparison can be reused; equality does not
   * depend on order.
   */
  public static boolean equals(final Evaluator evaluator, final BigInteger a, final BigDecimal b) {
    return compareTo(evaluator, b, a) == 0;
  }

  public static boolean equals(final Evaluator evaluator, final Number a, final BigDecimal b) {
    return compareTo(evaluator, b, a) == 0;
  }

  public static BigDecimal plus(final Evaluator evaluator, final BigDecimal a, final Double b) {
    return a.add(DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  public static BigDecimal plus(final Evaluator evaluator, final BigDecimal a, final BigDecimal b) {
    return a.add(b);
  }

  public static BigDecimal plus(final Evaluator evaluator, final BigDecimal a, final BigInteger b) {
    return a.add(new BigDecimal(b));
  }

  public static BigDecimal plus(final Evaluator evaluator, final BigDecimal a, final Number b) {
    return a.add(DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  /**
   * Chosen when the right operand is not numeric, so it falls back to text concatenation: 1.5 plus
   * "x" gives "1.5x", and a null gives "1.5null".
   */
  public static String plus(final Evaluator evaluator, final BigDecimal a, final Object b) {
    return a.toString() + String.valueOf(b);
  }

  public static BigDecimal minus(final Evaluator evaluator, final BigDecimal a, final Double b) {
    return a.subtract(DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  public static BigDecimal minus(final Evaluator evaluator, final BigDecimal a, final BigDecimal b) {
    return a.subtract(b);
  }

  public static BigDecimal minus(final Evaluator evaluator, final BigDecimal a, final BigInteger b) {
    return a.subtract(new BigDecimal(b));
  }

  public static BigDecimal minus(final Evaluator evaluator, final BigDecimal a, final Number b) {
    return a.subtract(DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  /**
   * Adds minus one exactly, with no rounding, so the scale of the value is kept: 2.50 becomes
   * 1.50.
   */
  public static BigDecimal dec(final Evaluator evaluator, final BigDecimal value) {
    return value.add(BigDecimal.valueOf(-1));
  }

  public static BigDecimal mult(final Evaluator evaluator, final BigDecimal a, final Float b) {
    return a.multiply(DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  public static BigDecimal mult(final Evaluator evaluator, final BigDecimal a, final Double b) {
    return a.multiply(DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  /**
   * Rounds to the evaluator's context. If that context throws, for example a
   * RoundingMode.UNNECESSARY context on a product that needs rounding, a warning is logged through
   * the evaluator (or the static logger when there is none) and the product is computed again with
   * the default context.
   */
  public static BigDecimal mult(final Evaluator evaluator, final BigDecimal a, final BigDecimal b) {
    final MathContext mathContext = getMathContext(evaluator);
    try {
      return a.multiply(b, mathContext);
    } catch (final RuntimeException e) {
      if (evaluator != null) {
        evaluator.logWarning(e.getMessage() + " Fallback to default math context.");
      } else {
        Logging.logWarning(e.getMessage() + " Fallback to default math context.", BigDecimalEnhancer.class);
      }
      return a.multiply(b, DEFAULT_MATH_CONTEXT);
    }
  }

  /**
   * Unlike the BigDecimal-by-BigDecimal overload, this and the next overload multiply exactly,
   * with no math context.
   */
  public static BigDecimal mult(final Evaluator evaluator, final BigDecimal a, final BigInteger b) {
    return a.multiply(new BigDecimal(b));
  }

  public static BigDecimal mult(final Evaluator evaluator, final BigDecimal a, final Number b) {
    return a.multiply(DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  public static BigDecimal div(final Evaluator evaluator, final BigDecimal a, final BigDecimal b) {
    // Only a zero of scale 0 matches here, because equals checks scale. A zero such as 0.00
    // reaches divide, which throws ArithmeticException, and after the warning the retry with the
    // default context throws again.
    if (BigDecimal.ZERO.equals(b)) {
      throw new ArithmeticException("Division by zero");
    }

    final MathContext mathContext = getMathContext(evaluator);
    try {
      // A bounded context rounds results that do not terminate. With an unlimited context, 1
      // divided by 3 throws; this is caught, and the retry with the default context returns 32
      // digits.
      return a.divide(b, mathContext);
    } catch (final RuntimeException e) {
      if (evaluator != null) {
        evaluator.logWarning(e.getMessage() + " Fallback to default math context.");
      } else {
        Logging.logWarning(e.getMessage() + " Fallback to default math context.", BigDecimalEnhancer.class);
      }
      return a.divide(b, DEFAULT_MATH_CONTEXT);
    }
  }

  public static BigDecimal div(final Evaluator evaluator, final BigDecimal a, final Double b) {
    return div(evaluator, a, DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  public static BigDecimal div(final Evaluator evaluator, final BigDecimal a, final BigInteger b) {
    // Zero is checked before conversion, so a zero divisor fails without consulting the math
    // context.
    if (BigInteger.ZERO.equals(b)) {
      throw new ArithmeticException("Division by zero");
    }
    return div(evaluator, a, new BigDecimal(b));
  }

  public static BigDecimal div(final Evaluator evaluator, final BigDecimal a, final Number b) {
    return div(evaluator, a, DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  /**
   * The comparison ignores scale, so 2 matches 2.00. A null candidate never matches, and a null
   * left operand throws NullPointerException.
   */
  public static boolean isCase(final Evaluator evaluator, final BigDecimal a, final BigDecimal b) {
    if (b == null) {
      return false;
    }
    return a.compareTo(b) == 0;
  }

  public static boolean isCase(final Evaluator evaluator, final BigDecimal a, final BigInteger b) {
    if (b == null) {
      return false;
    }
    return isCase(evaluator, a, new BigDecimal(b));
  }

  /**
   * The operands are swapped so the BigDecimal-first overload performs the BigInteger conversion
   * and the null check.
   */
  public static boolean isCase(final Evaluator evaluator, final BigInteger a, final BigDecimal b) {
    return isCase(evaluator, b, a);
  }

  public static boolean isCase(final Evaluator evaluator, final BigDecimal a, final Number b) {
    if (b == null) {
      return false;
    }
    return isCase(evaluator, a, DecimalNumberEnhancer.convertToBigDecimal(b));
  }

  public static boolean isCase(final Evaluator evaluator, final Number a, final BigDecimal b) {
    if (b == null) {
      return false;
    }
    return isCase(evaluator, b, a);
  }

  /**
   * Falls back to the default whenever there is no evaluator or the "#mathContext" variable is
   * missing or of another type.
   */
  private static MathContext getMathContext(final Evaluator evaluator) {
    if (evaluator == null) {
      return DEFAULT_MATH_CONTEXT;
    }

    final Object value = evaluator.getVariableValue("#mathContext");
    if (value instanceof MathematicalContext) {
      return ((MathematicalContext) value).getMathContext();
    } else {
      return DEFAULT_MATH_CONTEXT;
    }
  }
}
