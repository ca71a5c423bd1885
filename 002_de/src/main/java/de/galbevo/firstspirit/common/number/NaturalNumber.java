package de.galbevo.firstspirit.common.number;

import de.galbevo.common.GomDoc;
import de.galbevo.common.util.IllegalValueArgumentException;

/**
 * Valid natural numbers.
 */
@GomDoc(description = "A natural number.", since = "2.0")
public class NaturalNumber extends AbstractNumberType<NaturalNumber> {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a valid natural number.
     */
    private NaturalNumber(final int integer) {
        // The super call must come first, so the value is wrapped before the range check; a
        // negative value still throws and the object is never returned.
        super(integer);
        // Zero is allowed here, which is what separates this type from PositiveInteger.
        if(integer < 0) {
            throw new IllegalValueArgumentException("Not a valid natural number: '" + integer + "'!", integer);
        }
    }

    /**
     * Compares two natural numbers.
     *
     * @param other The other natural number.
     * @return A negative integer, zero, or a positive integer as this natural number is less than, equal to, or greater than the specified natural number.
     * @see Integer#compareTo(Integer)
     */
    @Override
    public int compareTo(final NaturalNumber other) {
        // The cast holds because the constructor always wraps an Integer.
        return ((Integer) _number).compareTo((Integer) other._number);
    }

    /**
     * Returns an instance derived from the passed-in string.
     *
     * @param string The string to derive the natural number from.
     * @return <code>null</code> if the passed-in string is <code>null</code>, otherwise the natural number derived from the passed-in string.
     * @throws IllegalArgumentException if <code>string</code> is not a valid natural number.
     * @see #valueOf(int)
     * @see #valueOf(Number)
     * @see #valueOf(String)
     */
    public static NaturalNumber valueOf(final String string) {
        if(string == null) {
            return null;
        }
        try {
            // A string that parses but is negative fails in the constructor, while a non-numeric
            // or out-of-int-range string fails in parseInt; both surface as
            // IllegalValueArgumentException.
            return new NaturalNumber(Integer.parseInt(string));
        } catch(final NumberFormatException nfe) {
            // Only parse failures are caught here; the range failure from the constructor
            // propagates unchanged with its own message.
            throw new IllegalValueArgumentException("Not a valid number: '" + string + "'!", string);
        }
    }

    /**
     * Returns an instance wrapping the passed-in number.
     *
     * @param number the number to create a natural number from.
     * @return <code>null</code> if the passed-in number is <code>null</code>, otherwise the natural number wrapping the passed-in number.
     * @throws IllegalArgumentException if <code>number</code> is not a valid natural number.
     * @see #valueOf(int)
     * @see #valueOf(Number)
     * @see #valueOf(String)
     */
    public static NaturalNumber valueOf(final Number number) {
        if(number == null) {
            return null;
        }
        // intValue truncates and narrows without a range check, so 3.9 becomes 3 and a long of
        // 4294967297 becomes 1; only the resulting int is validated.
        return new NaturalNumber(number.intValue());
    }

    /**
     * Returns an instance wrapping the passed-in number.
     *
     * @param number the number to create a natural number from.
     * @return the natural number wrapping the passed-in number.
     * @throws IllegalArgumentException if <code>number</code> is not a valid natural number.
     * @see #valueOf(int)
     * @see #valueOf(Number)
     * @see #valueOf(String)
     */
    public static NaturalNumber valueOf(final int number) {
        return new NaturalNumber(number);
    }

}
