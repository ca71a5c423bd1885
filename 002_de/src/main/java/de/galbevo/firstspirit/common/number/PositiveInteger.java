package de.galbevo.firstspirit.common.number;

import de.galbevo.common.GomDoc;
import de.galbevo.common.util.IllegalValueArgumentException;

/**
 * Valid positive integers.
 */
@GomDoc(description = "A positive integer, i.e., a natural number greater than zero.", since = "2.0")
public class PositiveInteger extends AbstractNumberType<PositiveInteger> {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a positive integer.
     */
    private PositiveInteger(final int integer) {
        // The value is wrapped before validation because the super call must come first; a failing
        // check means the instance is never handed out.
        super(integer);
        // The lower bound is 1, so zero is rejected, unlike NaturalNumber.
        if(integer < 1) {
            throw new IllegalValueArgumentException("Not a valid positive integer: '" + integer + "'!", integer);
        }
    }

    /**
     * Compares two positive integers.
     *
     * @param other The other positive integer.
     * @return A negative integer, zero, or a positive integer as this positive integer is less than, equal to, or greater than the specified positive integer.
     * @see Integer#compareTo(Integer)
     */
    @Override
    public int compareTo(final PositiveInteger other) {
        // The cast holds because the constructor always wraps an Integer.
        return ((Integer) _number).compareTo((Integer) other._number);
    }

    /**
     * Returns an instance derived from the passed-in string.
     *
     * @param string the string to derive the positive integer from.
     * @return <code>null</code> if the passed-in string is <code>null</code>, otherwise the positive integer derived from the passed-in string.
     * @throws IllegalArgumentException if <code>string</code> is not a valid positive integer.
     * @see #valueOf(int)
     * @see #valueOf(Number)
     * @see #valueOf(String)
     */
    public static PositiveInteger valueOf(final String string) {
        if(string == null) {
            return null;
        }
        try {
            // Both a non-numeric string and a parsed value below 1 end in
            // IllegalValueArgumentException, but only the first is thrown from this catch.
            return new PositiveInteger(Integer.parseInt(string));
        } catch(final NumberFormatException nfe) {
            throw new IllegalValueArgumentException("Not a valid integer: '" + string + "'!", string);
        }
    }

    /**
     * Returns an instance wrapping the passed-in number.
     *
     * @param number the number to create a positive integer from.
     * @return <code>null</code> if the passed-in number is <code>null</code>, otherwise the positive integer wrapping the passed-in number.
     * @throws IllegalArgumentException if <code>number</code> is not a valid positive integer.
     * @see #valueOf(int)
     * @see #valueOf(Number)
     * @see #valueOf(String)
     */
    public static PositiveInteger valueOf(final Number number) {
        if(number == null) {
            return null;
        }
        // intValue narrows silently, so 0.5 becomes 0 and is then rejected, and a long of
        // 4294967297 becomes 1 and is accepted.
        return new PositiveInteger(number.intValue());
    }

    /**
     * Returns an instance wrapping the passed-in number.
     *
     * @param number the number to create a positive integer from.
     * @return the positive integer wrapping the passed-in number.
     * @throws IllegalArgumentException if <code>number</code> is not a valid positive integer.
     * @see #valueOf(int)
     * @see #valueOf(Number)
     * @see #valueOf(String)
     */
    public static PositiveInteger valueOf(final int number) {
        return new PositiveInteger(number);
    }

}
