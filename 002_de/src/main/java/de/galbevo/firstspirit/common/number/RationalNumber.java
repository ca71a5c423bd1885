package de.galbevo.firstspirit.common.number;

/**
 * An immutable fraction {@code numerator/denominator}, as found in EXIF data.
 */
public final class RationalNumber extends Number {

	private static final long serialVersionUID = 1L;

	private final long _numerator;
	private final long _denominator;

	public RationalNumber(final long numerator, final long denominator) {
		_numerator = numerator;
		_denominator = denominator;
	}

	public long getNumerator() {
		return _numerator;
	}

	public long getDenominator() {
		return _denominator;
	}

	@Override
	public double doubleValue() {
		// A zero numerator gives 0.0 even for 0/0, not NaN; n/0 with n other than 0 gives an
		// infinity.
		return _numerator == 0 ? 0.0 : (double) _numerator / (double) _denominator;
	}

	@Override
	public float floatValue() {
		return (float) doubleValue();
	}

	@Override
	public int intValue() {
		// Truncates toward zero: 7/2 gives 3, -7/2 gives -3.
		return (int) doubleValue();
	}

	@Override
	public long longValue() {
		return (long) doubleValue();
	}

	/**
	 * Returns the fraction in its simplest form: a whole number if it is one, otherwise the
	 * reduced fraction, or - if {@code allowDecimal} and it is short - the decimal value.
	 * E.g. 10/2 gives "5", 2/8 gives "1/4" (or "0.25" with decimals allowed).
	 *
	 * @param allowDecimal whether a short decimal may be returned instead of a fraction
	 * @return the text
	 */
	public String toSimpleString(final boolean allowDecimal) {
		// A zero denominator cannot be reduced, so the raw text such as "3/0" is returned.
		if (_denominator == 0) {
			return toString();
		}
		final long gcd = gcd(Math.abs(_numerator), Math.abs(_denominator));
		long numerator = _numerator / gcd;
		long denominator = _denominator / gcd;
		// The sign moves to the numerator: 3/-6 reduces to 1/-2 and is written as -1/2.
		if (denominator < 0) {
			numerator = -numerator;
			denominator = -denominator;
		}
		if (denominator == 1) {
			return Long.toString(numerator);
		}
		if (allowDecimal) {
			final String decimal = Double.toString((double) numerator / (double) denominator);
			// Only decimals of at most four characters are used: 1/4 gives "0.25", but 1/8
			// ("0.125") stays "1/8".
			if (decimal.length() < 5) {
				return decimal;
			}
		}
		return numerator + "/" + denominator;
	}

	private static long gcd(final long a, final long b) {
		// Both values zero yield 1, so the divisions by the result never divide by zero.
		return b == 0 ? (a == 0 ? 1 : a) : gcd(b, a % b);
	}

	@Override
	public String toString() {
		return _numerator + "/" + _denominator;
	}
}
