package de.galbevo.firstspirit.common.text;

/**
 * Wrapper for an arbitrary string which is taken literally.
 */
public final class PlainString implements CharSequence {
    /**
     * Unlike the text types, this wrapper does no validation and no caching.
     */
    private final String _value;

    /**
     * Creates a new plain string with the given value.
     *
     * @param value Value to wrap
     * @throws NullPointerException if <code>value</code> is null
     */
    public PlainString(final String value) {
        // Every method delegates to the value, so null is refused up front rather than failing on
        // first use.
        if(value == null) {
            throw new NullPointerException("value must not be null!");
        }

        _value = value;
    }

    @Override
    public int length() {
        return _value.length();
    }

    @Override
    public char charAt(final int index) {
        return _value.charAt(index);
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        return _value.subSequence(start, end);
    }

    /**
     * Returns string wrapped by this instance.
     *
     * @return string wrapped by this instance
     */
    @Override
    public String toString() {
        return _value;
    }

    @Override
    public int hashCode() {
        // The asterisk is mixed in so this hash differs from the plain string's hash for the same
        // text.
        return '*' ^ _value.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // Only another PlainString can be equal, so comparing with a String of the same text gives
        // false.
        return obj instanceof PlainString && _value.equals(obj.toString());
    }
}
