package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Functions of the {@link java.lang.Short} class.
 */
public final class ShortEnhancer {

    public static Class<?> getEnhancedClass() {
        return Short.class;
    }

    /**
     * An even number has a least significant bit of zero.
     *
     * @param number a number
     * @return true if the number is even
     */
    @SuppressWarnings("UnusedDeclaration")
    public static boolean even(final Evaluator evaluator, final short number) {
        // Masking the lowest bit also works for negatives in two's complement, so -3 is odd and -4
        // is even.
        return (number & 0x1) == 0;
    }

    /**
     * An odd number has a least significant bit of one.
     *
     * @param number a number
     * @return true if the number is odd
     */
    public static boolean odd(final Evaluator evaluator, final short number) {
        return (number & 0x1) != 0;
    }

    public static int compareTo(final Evaluator evaluator, final Short number, final BigInteger other) {
        // A null other sorts below any Short, so the result is 1.
        if (other == null) {
            return 1;
        } else {
            return BigInteger.valueOf(number.longValue()).compareTo(other);
        }
    }

    public static int compareTo(final Evaluator evaluator, final Short number, final BigDecimal other) {
        if (other == null) {
            return 1;
        } else {
            return BigDecimal.valueOf(number.longValue()).compareTo(other);
        }
    }

    public static int compareTo(final Evaluator evaluator, final Short number, final Number other) {
        if (other == null) {
            return 1;
        } else {
            // The other value goes through doubleValue, so long values above 2^53 may lose
            // precision before comparing.
            return BigDecimal.valueOf(number.longValue()).compareTo(BigDecimal.valueOf(other.doubleValue()));
        }
    }

    public static BigDecimal plus(final Evaluator evaluator, final short number, final BigDecimal other) {
        // The short widens to int for the BigDecimal constructor, giving scale 0; a null other
        // throws NullPointerException.
        return new BigDecimal(number).add(other);
    }

    public static BigInteger plus(final Evaluator evaluator, final short number, final BigInteger other) {
        return BigInteger.valueOf(number).add(other);
    }

    /**
     * Adds a number and another number.
     *
     * @param number a number
     * @param other  another number
     * @return number + other
     */
    public static BigDecimal plus(final Evaluator evaluator, final short number, final Number other) {
        return BigDecimalEnhancer.plus(evaluator, BigDecimal.valueOf(number), other);
    }

    /**
     * This method will concat a string representation of the given parameter with the given left object
     *
     * @param evaluator - current evaluator
     * @param left      -  left hand side
     * @param other     - right hand side
     * @return Concatenation of left + right
     */
    public static String plus(final Evaluator evaluator, final short left, final Object other) {
        // A null other is appended as the text "null", so 5 plus null gives "5null".
        return Short.toString(left) + String.valueOf(other);
    }

    public static BigDecimal minus(final Evaluator evaluator, final short number, final BigDecimal other) {
        return BigDecimal.valueOf(number).subtract(other);
    }

    /**
     * Subtracts another number from a number.
     *
     * @param number a number
     * @param other  another number
     * @return number - other
     */
    public static BigDecimal minus(final Evaluator evaluator, final short number, final Number other) {
        // Non-BigDecimal numbers are converted first so mixed types subtract exactly in BigDecimal
        // arithmetic.
        return BigDecimal.valueOf(number).subtract(DecimalNumberEnhancer.convertToBigDecimal(other));
    }

    public static BigInteger minus(final Evaluator evaluator, final short number, final BigInteger other) {
        return BigInteger.valueOf(number).subtract(other);
    }

    public static BigDecimal mult(final Evaluator evaluator, final short number, final BigDecimal other) {
        return BigDecimalEnhancer.mult(evaluator, DecimalNumberEnhancer.convertToBigDecimal(number), other);
    }

    /**
     * This method implements the multiplication operation.
     *
     * @param number a number
     * @param other  another number
     * @return number * other as a big decimal
     */
    public static BigDecimal mult(final Evaluator evaluator, final short number, final Number other) {
        return BigDecimalEnhancer.mult(evaluator, DecimalNumberEnhancer.convertToBigDecimal(number), other);
    }

    public static BigInteger mult(final Evaluator evaluator, final short number, final BigInteger other) {
        // BigInteger results never overflow, unlike short or int multiplication.
        return BigInteger.valueOf(number).multiply(other);
    }

    public static BigDecimal div(final Evaluator evaluator, final short number, final BigDecimal other) {
        return BigDecimalEnhancer.div(evaluator, DecimalNumberEnhancer.convertToBigDecimal(number), other);
    }

    /**
     * This method implements the divide operation.
     *
     * @param number a number
     * @param other  another number
     * @return number / other as a big decimal
     */
    public static BigDecimal div(final Evaluator evaluator, final short number, final Number other) {
        return BigDecimalEnhancer.div(evaluator, DecimalNumberEnhancer.convertToBigDecimal(number), other);
    }

    public static BigInteger div(final Evaluator evaluator, final short number, final BigInteger other) {
        // Integer division truncates toward zero, so 7 divided by 2 gives 3; a zero divisor throws
        // ArithmeticException.
        return BigInteger.valueOf(number).divide(other);
    }
}
