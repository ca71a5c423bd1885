package de.galbevo.firstspirit.common.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Helpers for {@link Number}s of any type.
 */
public final class Numbers {

	private Numbers() {
	}

	/**
	 * Compares two numbers by their numeric value, whatever their types (e.g. {@code 1} and
	 * {@code 1.0d} are equal).
	 *
	 * @param a the first number
	 * @param b the second number
	 * @return a negative value, zero or a positive value as {@code a} is less than, equal to or
	 *         greater than {@code b}
	 */
	public static int compareTo(final Number a, final Number b) {
		// Integer types compare exactly as longs; going through double would lose precision above
		// 2^53.
		if (isIntegral(a) && isIntegral(b)) {
			return Long.compare(a.longValue(), b.longValue());
		}
		final double da = a.doubleValue();
		final double db = b.doubleValue();
		// BigDecimal cannot hold NaN or infinities, so Double.compare decides here, which puts NaN
		// above positive infinity.
		if (Double.isNaN(da) || Double.isNaN(db) || Double.isInfinite(da) || Double.isInfinite(db)) {
			return Double.compare(da, db);
		}
		// BigDecimal.compareTo ignores scale, so 1 and 1.0 compare as equal.
		return toBigDecimal(a).compareTo(toBigDecimal(b));
	}

	private static boolean isIntegral(final Number number) {
		return number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte;
	}

	private static BigDecimal toBigDecimal(final Number number) {
		if (number instanceof BigDecimal) {
			return (BigDecimal) number;
		}
		if (number instanceof BigInteger) {
			return new BigDecimal((BigInteger) number);
		}
		if (isIntegral(number)) {
			return BigDecimal.valueOf(number.longValue());
		}
		// Goes through the shortest decimal text, so 0.1d becomes exactly 0.1 rather than its
		// binary expansion.
		return new BigDecimal(Double.toString(number.doubleValue()));
	}
}
