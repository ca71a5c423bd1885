package de.galbevo.firstspirit.common.number;

import de.galbevo.common.GomDoc;

/**
 * Valid FIRSTspirit identifier.
 */
@GomDoc(description = "A valid FIRSTspirit identifier.", since = "4.0")
public class Identifier extends AbstractNumberType<Identifier> {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a valid FIRSTspirit identifier.
     */
    private Identifier(final long aLong) {
        // The long is autoboxed to a Long, which compareTo relies on when it casts the wrapped
        // number back.
        super(aLong);
    }

    /**
     * Compares two identifier.
     *
     * @param other The other identifier.
     * @return A negative integer, zero, or a positive integer as this identifier is less than, equal to, or greater than the specified identifier.
     * @see Long#compareTo(Long)
     */
    @Override
    public int compareTo(final Identifier other) {
        // The cast holds because every constructor path wraps a Long; comparing against a null
        // identifier throws NullPointerException.
        return ((Long) _number).compareTo((Long) other._number);
    }

    /**
     * Returns an instance derived from the passed-in string.
     *
     * @param string The string to derive the identifier from.
     * @return <code>null</code> if the passed-in string is <code>null</code>, otherwise the identifier derived from the passed-in string.
     * @throws IllegalArgumentException if <code>string</code> is not a valid identifier.
     * @see #valueOf(long)
     * @see #valueOf(Long)
     * @see #valueOf(String)
     */
    public static Identifier valueOf(final String string) {
        // A null string maps to null rather than an exception, matching the other valueOf
        // overloads.
        if(string == null) {
            return null;
        }
        // Unlike the other number types, a malformed string surfaces as a NumberFormatException
        // from Long.parseLong, not an IllegalValueArgumentException; any long value, including
        // zero and negatives, is accepted.
        return new Identifier(Long.parseLong(string));
    }

    /**
     * Returns an instance wrapping the passed-in number.
     *
     * @param number The number to create an identifier from.
     * @return <code>null</code> if the passed-in number is <code>null</code>, otherwise the identifier wrapping the passed-in number.
     * @see #valueOf(long)
     * @see #valueOf(Long)
     * @see #valueOf(String)
     */
    public static Identifier valueOf(final Long number) {
        if(number == null) {
            return null;
        }
        return new Identifier(number);
    }

    /**
     * Returns an instance wrapping the passed-in number.
     *
     * @param number The number to create an identifier from.
     * @return The identifier wrapping the passed-in number.
     * @see #valueOf(long)
     * @see #valueOf(Long)
     * @see #valueOf(String)
     */
    public static Identifier valueOf(final long number) {
        // No range check applies, so every long value yields an identifier.
        return new Identifier(number);
    }

}
