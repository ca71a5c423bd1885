package de.galbevo.firstspirit.common.number;

import de.galbevo.common.MustImplementError;
import de.galbevo.common.text.ValueOfContractor;
import de.galbevo.common.util.IllegalValueArgumentException;

/**
 * Abstract supertype of all special number types.
 *
 * @param <T> The subtype.
 */
public abstract class AbstractNumberType<T extends AbstractNumberType<T>> extends Number
        implements ValueOfContractor, Comparable<T> {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The wrapped number. */
    protected final Number _number;

    /**
     * Creates a number.
     *
     * @param number The number to wrap.
     */
    protected AbstractNumberType(final Number number) {
        // The wrapped value is stored as given, with no null check, so a null here only fails
        // later when a delegating method or equals dereferences it.
        _number = number;
    }

    /**
     * Compares two numbers.
     *
     * @param other The other number.
     * @return A negative integer, zero, or a positive integer as this number is less than, equal to, or greater than the specified number.
     */
    @Override
    public abstract int compareTo(final T other);

    /**
     * Returns an instance derived from the passed-in string.
     * <p>
     * <em>Contract:</em> Must implement the static valueOf(String) method!
     * <p>
     *
     * @param string The string to derive the number from.
     * @return <code>null</code> if the passed-in string is <code>null</code>, otherwise the number derived from the passed-in string.
     * @throws IllegalArgumentException if <code>string</code> is not a valid number.
     */
    public static AbstractNumberType<?> valueOf(final String string) throws IllegalValueArgumentException {
        // Static methods are not inherited polymorphically, so this body only runs when a subtype
        // has no valueOf(String) of its own; it fails loudly instead of returning a wrong type.
        throw new MustImplementError("Must implement the static valueOf(String) method!");
    }

    /**
     * Returns the value of the specified number as a <code>double</code>.
     *
     * @return the numeric value represented by this object after conversion to type <code>double</code>.
     * @see java.lang.Number#doubleValue()
     * @see java.lang.Double#valueOf(double)
     */
    @Override
    public double doubleValue() {
        // Each conversion delegates to the wrapped number, so narrowing follows the rules of its
        // runtime type, e.g. a long identifier of 4294967297 gives intValue 1.
        return _number.doubleValue();
    }

    /**
     * Returns the value of the specified number as a <code>float</code>.
     *
     * @return the numeric value represented by this object after conversion to type <code>float</code>.
     * @see java.lang.Number#floatValue()
     * @see java.lang.Float#valueOf(float)
     */
    @Override
    public float floatValue() {
        return _number.floatValue();
    }

    /**
     * Returns the value of the specified number as a <code>int</code>.
     *
     * @return the numeric value represented by this object after conversion to type <code>int</code>.
     * @see java.lang.Number#intValue()
     * @see java.lang.Integer#valueOf(int)
     */
    @Override
    public int intValue() {
        return _number.intValue();
    }

    /**
     * Returns the value of the specified number as a <code>long</code>.
     *
     * @return the numeric value represented by this object after conversion to type <code>long</code>.
     * @see java.lang.Number#longValue()
     * @see java.lang.Long#valueOf(long)
     */
    @Override
    public long longValue() {
        return _number.longValue();
    }

    /**
     * Tests if two instances are equal.
     *
     * @param anObject The other instance.
     * @return <code>true</code> if both instances wrap the same number.
     * @see #hashCode()
     * @see java.lang.Comparable#compareTo(Object)
     */
    @Override
    public boolean equals(final Object anObject) {
        // A null argument is rejected before isInstance, which would otherwise return false
        // anyway, keeping the contract explicit.
        if(anObject == null) {
            return false;
        }
        if(this == anObject) {
            return true;
        }
        // Equality requires the argument to be an instance of this runtime class, so instances of
        // different subtypes wrapping the same value are never equal.
        if(getClass().isInstance(anObject)) {
            // Comparison uses the wrapped Number's equals, so an Integer 5 and a Long 5 are not
            // equal; hashCode uses the same object to stay consistent.
            return _number.equals(getClass().cast(anObject)._number);
        }
        return false;
    }

    /**
     * Returns a hash code for this instance.
     *
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode() {
        // Delegating to the wrapped number keeps equal instances at equal hash codes, matching
        // equals above.
        return _number.hashCode();
    }

    /**
     * Returns a string representation of this number.
     *
     * @return a string representation of this number.
     */
    @Override
    public String toString() {
        return _number.toString();
    }

}
