package de.galbevo.firstspirit.common.text;

import de.galbevo.common.MustImplementError;
import de.galbevo.common.text.ValueOfContractor;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Abstract supertype of all special text types.
 *
 * @param <T> The subtype.
 */
public abstract class AbstractTextType<T extends AbstractTextType<T>> implements CharSequence, Comparable<T>, Serializable, ValueOfContractor {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The wrapped text. */
    protected final String _text;

    /**
     * Creates a text.
     *
     * @param text The string to wrap.
     */
    protected AbstractTextType(final String text) {
        // Every delegating method below dereferences the text, so null is refused up front rather
        // than failing on first use.
        if(text == null) {
            throw new NullPointerException("Text must not be null!");
        }
        _text = text;
    }

    /**
     * Tests if a given string is equal to the text normalized for comparison.
     *
     * @param string The string to test for equality with normalized text.
     * @return <code>true</code> if the specified string is equal to the text ignoring case considerations, <code>false</code> otherwise
     */
    public boolean correlatesTo(final String string) {
        // Comparison is case-insensitive and a null argument yields false instead of throwing.
        return _text.equalsIgnoreCase(string);
    }

    /**
     * Compares two texts lexicographically.
     *
     * @param other The other text.
     * @return A negative integer, zero, or a positive integer as this text is less than, equal to, or greater than the specified text.
     * @see String#compareTo(String)
     */
    @Override
    public int compareTo(final T other) {
        // Ordering is by UTF-16 code units, case-sensitive, and consistent with equals only within
        // one subtype; a null other throws NullPointerException.
        return _text.compareTo(other._text);
    }

    /**
     * Returns an instance derived from the passed-in string.
     * <p>
     * <em>Contract:</em> Must implement the static valueOf(String) method!
     * <p>
     *
     * @param string The string to derive the text from.
     * @return <code>null</code> if the passed-in string is <code>null</code>, otherwise the text derived from the passed-in string.
     * @throws IllegalArgumentException if <code>string</code> is not a valid text.
     */
    public static AbstractTextType<?> valueOf(final String string) throws IllegalArgumentException {
        // Static methods are not inherited polymorphically, so this body only runs when a subtype
        // has no valueOf(String) of its own.
        throw new MustImplementError("Must implement the static valueOf(String) method!");
    }

    /**
     * Returns the <code>char</code> value at the specified index. An index ranges from <code>0</code> to <code>length() - 1</code>.
     * The first <code>char</code> value of the sequence is at index <code>0</code>, the next at index <code>1</code>, and so on,
     * as for array indexing.
     * <p>
     * If the {@code char} value specified by the index is a surrogate, the surrogate
     * value is returned.
     * </p>
     *
     * @param index the index of the <code>char</code> value.
     * @return the <code>char</code> value at the specified index of this text.
     * @throws IndexOutOfBoundsException if the <code>index</code> argument is negative or not less than
     *                                   the length of this text.
     * @see java.lang.CharSequence#charAt(int)
     */
    @Override
    public char charAt(final int index) {
        return _text.charAt(index);
    }

    /**
     * Returns the character (Unicode code point) at the specified index. The index refers to char values (Unicode code units)
     * and ranges from <code>0</code> to {@link #length()} - 1.
     * <p>
     * If the char value specified at the given index is in the high-surrogate range, the following index is less than the length
     * of this text, and the char value at the following index is in the low-surrogate range, then the supplementary code point
     * corresponding to this surrogate pair is returned. Otherwise, the char value at the given index is returned.
     * </p>
     *
     * @param index the index to the char values
     * @return the code point value of the character at the index.
     * @throws java.lang.IndexOutOfBoundsException if the <code>index</code> argument is negative or not less than the length of this text.
     * @see java.lang.String#codePointAt(int)
     */
    public int codePointAt(final int index) {
        return _text.codePointAt(index);
    }

    /**
     * Returns the character (Unicode code point) before the specified index.
     * The index refers to char values (Unicode code units) and ranges from <code>1</code> to {@link
     * #length()}.
     * <p>
     * If the char value at {@code (index - 1)} is in the low-surrogate range, {@code (index - 2)} is not negative, and the char value at
     * {@code (index - 2)} is in the high-surrogate range, then the supplementary code point value of the surrogate pair is returned.
     * If the char value at {@code index - 1} is an unpaired low-surrogate or a high-surrogate, the surrogate value is returned.
     * </p>
     *
     * @param index the index following the code point that should be returned.
     * @return the Unicode code point value before the given index.
     * @throws java.lang.IndexOutOfBoundsException if the <code>index</code> argument is less than 1 or greater than the length of this text.
     * @see java.lang.String#codePointBefore(int)
     */
    public int codePointBefore(final int index) {
        return _text.codePointBefore(index);
    }

    /**
     * Returns the number of Unicode code points in the specified text range of this text.
     * The text range begins at the specified {@code beginIndex} and extends to the {@code char} at
     * index {@code endIndex - 1}. Thus the length (in {@code char}s) of the text range is <code>endIndex-beginIndex</code>.
     * Unpaired surrogates within the text range count as one code point each.
     *
     * @param beginIndex the index (in {@code char}s) of the first {@code char} in the text range.
     * @param endIndex   the index (in {@code char}s) after the last {@code char} in the text range.
     * @return the number of Unicode code points in the specified text range
     * @throws java.lang.IndexOutOfBoundsException if the {@code beginIndex} or {@code endIndex} is negative, or <code>beginIndex</code> is greater than <code>endIndex</code>, or
     *                                             {@code endIndex} is larger than the length of this text.
     * @see java.lang.String#codePointCount(int, int)
     */
    public int codePointCount(final int beginIndex, final int endIndex) {
        return _text.codePointCount(beginIndex, endIndex);
    }

    /**
     * Compares this text and a string lexicographically.
     * The comparison is based on the Unicode value of each character in
     * the strings. The result is a negative integer if this text
     * lexicographically precedes the argument string, a positive integer
     * if this text lexicographically follows the argument string, and zero
     * if both are equal.
     * <blockquote>
     * <pre>
     * <code>
     * this.toString().compareTo(anotherString) &lt;op&gt; 0
     * </code>
     * </pre>
     * </blockquote>
     * <p>
     * where <code>&lt;op&gt;</code> is one of <code>&lt;</code>, <code>&gt;</code> or <code>==</code>.
     * The definition of "less than", "equal to", and "greater than" is the same
     * as for java.lang.String.
     *
     * @param anotherString the {@code String} to be compared.
     * @return the value {@code 0} if the argument string is equal to this string; a value less than {@code 0} if this string is lexicographically less than anotherString; and a value greater than
     * {@code 0} if this string is lexicographically greater than the string argument.
     */
    public int compareTo(final String anotherString) {
        // This compares against a plain String, so it works across types, unlike compareTo(T)
        // which requires the same subtype.
        return _text.compareTo(anotherString);
    }

    /**
     * Compares two strings lexicographically, ignoring case differences.
     *
     * @see #compareTo(String)
     */
    public int compareToIgnoreCase(final String str) {
        // Case is folded per character without a locale, so the result can differ from comparing
        // toLowerCase results.
        return _text.compareToIgnoreCase(str);
    }

    /**
     * Concatenates the specified string to the end of this text.
     * <ul>
     * <li>If the length of the argument string is {@code 0}, then the wrapped string is returned.
     * <li>Otherwise, a new {@code String} object is created, representing a sequence
     * of characters that is the concatenation of the character
     * sequence represented by this text object and the character
     * sequence represented by the argument string.
     * </ul>
     * Examples:
     * <blockquote>
     * <pre>
     * "cares".concat("s") returns "caress"
     * "to".concat("get").concat("her") returns "together"
     * </pre>
     * </blockquote>
     *
     * @param str the {@code String} that is concatenated to the end of this text.
     * @return a string that represents the concatenation of this text followed by the string argument.
     */
    public String concat(final String str) {
        // The result is a plain String, not an instance of the subtype, so no validation applies
        // to it.
        return _text.concat(str);
    }

    /**
     * Returns true if and only if this text contains the specified sequence of char values.
     *
     * @param s the sequence to search for
     * @return true if this contains {@code s}, false otherwise
     */
    public boolean contains(final CharSequence s) {
        return _text.contains(s);
    }

    /**
     * Returns true if and only if the character content of this text is equal to the specified character sequence.
     *
     * @param cs the sequence to compare this text against.
     * @return true if this text represents the same sequence of char values as the specified sequence, false otherwise.
     * @see java.lang.String#contentEquals(CharSequence)
     */
    public boolean contentEquals(final CharSequence cs) {
        return _text.contentEquals(cs);
    }

    /**
     * Returns true if and only if the character content of this text is equal to the character content of the specified string buffer.
     *
     * @param sb a string buffer containing the character content to be compared.
     * @return true if the character content of this text is equal to the character content of the specified string buffer
     * @see java.lang.String#contentEquals(StringBuffer)
     */
    public boolean contentEquals(final StringBuffer sb) {
        return _text.contentEquals(sb);
    }

    /**
     * Checks if this text ends with the specified suffix.
     *
     * @param suffix the suffix.
     * @return <code>true</code> if this text ends with the specified suffix.
     * @see java.lang.String#endsWith(String)
     */
    public boolean endsWith(final String suffix) {
        return _text.endsWith(suffix);
    }

    /**
     * Tests if two instances are equal.
     *
     * @param anObject The other instance.
     * @return <code>true</code> if both instances wrap the same text.
     * @see #hashCode()
     * @see java.lang.Comparable#compareTo(Object)
     */
    @findbugs.SuppressWarnings("BC_EQUALS_METHOD_SHOULD_WORK_FOR_ALL_OBJECTS")
    @Override
    public boolean equals(final Object anObject) {
        if(anObject == null) {
            return false;
        }
        if(this == anObject) {
            return true;
        }
        // Equality requires the argument to be an instance of this runtime class, so a Designator
        // and a Classname with the same text are not equal.
        if(getClass().isInstance(anObject)) {
            // The raw cast is needed to reach the protected text field through the generic
            // supertype; the isInstance check above guarantees it succeeds.
            return _text.equals(((AbstractTextType) anObject)._text);
        }
        return false;
    }

    /**
     * Compares this text to the specified text, ignoring case considerations.
     * Two texts are considered equal ignoring case if they are of the same length and corresponding characters in the two strings are equal ignoring case.
     *
     * @param anotherString the text to compare this text against.
     * @return true if the argument is not null and the text contents are equal, ignoring case; false otherwise.
     * @see java.lang.String#equalsIgnoreCase(String)
     */
    public boolean equalsIgnoreCase(final String anotherString) {
        return _text.equalsIgnoreCase(anotherString);
    }

    /**
     * Encodes this text into a sequence of bytes using the platform's default charset, storing the result into a new byte array.
     * The behavior of this method when this text cannot be encoded in the default charset is unspecified.
     * The CharsetEncoder class should be used when more control over the encoding process is required.
     *
     * @return The resultant byte array.
     * @see java.lang.String#getBytes()
     */
    public byte[] getBytes() {
        // The bytes depend on the platform default charset, so the result can differ between
        // machines; use the charset overload for a stable encoding.
        return _text.getBytes();
    }

    /**
     * Copies characters from this text into the destination byte array. Each byte receives the 8 low-order bits of the corresponding character. The eight high-order bits of each character are not copied
     * and do not participate in the transfer in any way.
     * The first character to be copied is at index srcBegin; the last character to be copied is at index srcEnd-1.
     * The total number of characters to be copied is srcEnd-srcBegin.
     * The characters, converted to bytes, are copied into the sub-array of dst starting at index dstBegin and ending at index: <code>dstBegin + srcEnd - srcBegin - 1</code>
     *
     * @param srcBegin index of the first character in the text to copy.
     * @param srcEnd   index after the last character in the text to copy.
     * @param dst      the destination array.
     * @param dstBegin the start offset in the destination array.
     * @throws IndexOutOfBoundsException if any of the indices is out of range.
     * @see java.lang.String#getBytes(int, int, byte[], int)
     */
    public void getBytes(final int srcBegin, final int srcEnd, final byte dst[], final int dstBegin) {
        _text.getBytes(srcBegin, srcEnd, dst, dstBegin);
    }

    /**
     * Encodes this text into a sequence of bytes using the named charset, storing the result into a new byte array.
     * <p>
     * The behavior of this method when this text cannot be encoded in the given charset is unspecified.
     * The CharsetEncoder class should be used when more control over the encoding process is required.
     * </p>
     *
     * @param charsetName The name of a supported {@linkplain java.nio.charset.Charset charset}
     * @return The resultant byte array
     * @throws java.io.UnsupportedEncodingException if the named charset is not supported
     * @see java.lang.String#getBytes(String)
     */
    public byte[] getBytes(final String charsetName) throws UnsupportedEncodingException {
        return _text.getBytes(charsetName);
    }

    /**
     * Copies characters from this text into the destination character array.
     * <p>
     * The first character to be copied is at index {@code srcBegin}; the last character to be copied is at index {@code srcEnd-1} (thus the total number of characters to be copied is {@code srcEnd-srcBegin}).
     * The characters are copied into the subarray of {@code dst} starting at index {@code dstBegin} and ending at index:
     * </p>
     * <blockquote>
     * <pre>
     *     dstBegin + (srcEnd-srcBegin) - 1
     * </pre>
     * </blockquote>
     *
     * @param srcBegin index of the first character in the string to copy.
     * @param srcEnd   index after the last character in the string to copy.
     * @param dst      the destination array.
     * @param dstBegin the start offset in the destination array.
     * @throws java.lang.IndexOutOfBoundsException - if any of the following is true:
     *                                             <ul>
     *                                             <li>{@code srcBegin} is negative
     *                                             <li>{@code srcBegin} is greater than {@code srcEnd}
     *                                             <li>{@code srcEnd} is greater than the length of this text
     *                                             <li>{@code dstBegin} is negative
     *                                             <li><code>dstBegin+(srcEnd-srcBegin)</code> is larger than <code>dst.length</code></ul>
     * @see java.lang.String#getChars(int, int, char[], int)
     */
    public void getChars(final int srcBegin, final int srcEnd, final char dst[], final int dstBegin) {
        _text.getChars(srcBegin, srcEnd, dst, dstBegin);
    }

    /**
     * Returns a hash code for this instance. The hash code for this AbstractTextType object is computed as
     * <blockquote>
     * <pre>
     * s[0]*31^(n-1) + s[1]*31^(n-2) + ... + s[n-1]
     * </pre>
     * </blockquote>
     * using {@code int} arithmetic, where {@code s[i]} is the <i>i</i>th character of the string, {@code n} is the length of the string, and {@code ^} indicates exponentiation. (The hash value of the
     * empty string is zero.)
     *
     * @return a hash code value for this object.
     * @see java.lang.String#hashCode()
     */
    @Override
    public int hashCode() {
        // Delegating to the string keeps equal instances at equal hash codes; instances of
        // different subtypes with the same text collide but are not equal.
        return _text.hashCode();
    }

    /**
     * Returns the index within this string of the first occurrence of the specified character, starting the search at the specified index.
     * <p>
     * If a character with value ch occurs in the character sequence represented by this text object at an index no smaller than fromIndex, then the index of the first such occurrence is returned.
     * For values of ch in the range from 0 to 0xFFFF (inclusive), this is the smallest value k such that:
     * </p>
     * <blockquote>
     * <pre>
     * this.charAt(k) == ch
     * </pre>
     * </blockquote>
     * <p>
     * is true. For other values of ch, it is the smallest value k such that:
     * </p>
     * <blockquote>
     * <pre>
     * this.codePointAt(k) == ch
     * </pre>
     * </blockquote>
     * <p>
     * is true. In either case, if no such character occurs in this text at or after position fromIndex, then -1 is returned.
     * </p>
     * <p>
     * All indices are specified in char values (Unicode code units).
     * </p>
     *
     * @param ch        a character (Unicode code point).
     * @param fromIndex the index to start the search from. If less than zero, the starting index is zero. If greater than the length of the string, the starting index is the length of the string.
     * @return the index of the first occurrence of the character in the character sequence represented by this text that is greater than or equal to fromIndex, or -1 if the character does not occur.
     * @see java.lang.String#indexOf(int, int)
     */
    public int indexOf(final int ch, final int fromIndex) {
        return _text.indexOf(ch, fromIndex);
    }

    /**
     * Returns the index within this string of the first occurrence of the specified character.
     * <p>
     * For values of ch in the range from 0 to 0xFFFF (inclusive), this is the smallest value k such that:
     * </p>
     * <blockquote>
     * <pre>
     * this.charAt(k) == ch
     * </pre>
     * </blockquote>
     * <p>
     * is true. For other values of ch, it is the smallest value k such that:
     * </p>
     * <blockquote>
     * <pre>
     * this.codePointAt(k) == ch
     * </pre>
     * </blockquote>
     * <p>
     * is true. In either case, if no such character occurs in this text, then -1 is returned.
     * </p>
     *
     * @param ch a character (Unicode code point).
     * @return the index of the first occurrence of the character in the character sequence represented by this text, or -1 if the character does not occur.
     * @see java.lang.String#indexOf(int)
     */
    public int indexOf(final int ch) {
        return _text.indexOf(ch);
    }

    /**
     * Returns the index within this string of the first occurrence of the specified substring, starting at the specified index.
     * <p>
     * The returned index is the smallest value k for which:
     * </p>
     * <blockquote>
     * <pre>
     * k >= Math.min(fromIndex, this.length()) && this.regionMatches(k, str, 0, str.length())
     * </pre>
     * </blockquote>
     * <p>
     * If no such value of k exists, then -1 is returned.
     * </p>
     *
     * @param str       the substring to search for.
     * @param fromIndex the index to start the search from.
     * @return the index of the first occurrence of the specified substring, starting at the specified index, or -1 if there is no such occurrence.
     * @see java.lang.String#indexOf(java.lang.String, int)
     */
    public int indexOf(final String str, final int fromIndex) {
        return _text.indexOf(str, fromIndex);
    }

    /**
     * Returns the index within this string of the first occurrence of the specified substring. The integer returned is the smallest value k for which:
     * <blockquote>
     * <pre>
     * this.startsWith(str, k)
     * </pre>
     * </blockquote>
     * If no such value of k exists, then -1 is returned.
     *
     * @param str any string.
     * @return the index of the first occurrence of the specified substring, or -1 if there is no such occurrence.
     * @see java.lang.String#indexOf(java.lang.String)
     */
    public int indexOf(final String str) {
        return _text.indexOf(str);
    }

    /**
     * Returns a canonical representation for the string object.
     * <p>
     * A pool of strings, initially empty, is maintained privately by the class String.
     * <p>
     * When the intern method is invoked, if the pool already contains a string equal to the wrapped string as determined by the {@link String#equals(Object)} method, then the string from the pool is returned.
     * Otherwise, the wrapped string is added to the pool and a reference to it is returned.
     * </p>
     * <p>
     * It follows that for any two strings s and t, s.intern() == t.intern() is true if and only if s.equals(t) is true.
     * </p>
     * <p>
     * All literal strings and string-valued constant expressions are interned.
     * </p>
     *
     * @return A canonical representation for the string object.
     * @see java.lang.String#intern()
     */
    public String intern() {
        return _text.intern();
    }

    /**
     * Returns the index within this string of the last occurrence of the specified character, searching backward starting at the specified index.
     * <p>
     * For values of ch in the range from 0 to 0xFFFF (inclusive), the index returned is the largest value k such that:
     * </p>
     * <blockquote>
     * <pre>
     *     this.charAt(k) == ch
     * </pre>
     * </blockquote>
     * <p>
     * is true. For other values of ch, it is the largest value k such that:
     * </p>
     * <blockquote>
     * <pre>
     *     this.codePointAt(k) == ch
     * </pre>
     * </blockquote>
     * <p>
     * is true. In either case, if no such character occurs at a position less than or equal to fromIndex within this string, then -1 is returned.
     * </p>
     * <p>
     * All indices are specified in char values (Unicode code units).
     * </p>
     *
     * @param ch        a character (Unicode code point).
     * @param fromIndex the index to start the search from. There is no restriction on the value of fromIndex. If it is greater than or equal to the length of this string, it has the same effect as if it
     *                  were equal to one less than the length of this string: this entire string may be searched. If it is negative, it has the same effect as if it were -1: -1 is returned.
     * @return If a character with value ch occurs in the character sequence represented by this AbstractTextType object at an index no larger than fromIndex, then the index of the last such occurrence is
     * returned. Otherwise, -1 is returned.
     * @see java.lang.String#lastIndexOf(int, int)
     */
    public int lastIndexOf(final int ch, final int fromIndex) {
        return _text.lastIndexOf(ch, fromIndex);
    }

    /**
     * Returns the index within this string of the last occurrence of the specified character.
     * <p>
     * For values of ch in the range from 0 to 0xFFFF (inclusive), the index (in Unicode code units) returned is the largest value k such that:
     * </p>
     * <blockquote>
     * <pre>
     * this.charAt(k) == ch
     * </pre>
     * </blockquote>
     * <p>
     * is true. For other values of ch, it is the largest value k such that:
     * </p>
     * <blockquote>
     * <pre>
     * this.codePointAt(k) == ch
     * </pre>
     * </blockquote>
     * <p>
     * is true. In either case, if no such character occurs in this text, then -1 is returned. The text is searched backwards starting at the last character.
     * </p>
     *
     * @param ch a character (Unicode code point).
     * @return If a character with value ch occurs in the character sequence represented by this AbstractTextType object, then the index of the last such occurrence is returned. Otherwise, -1 is returned.
     * @see java.lang.String#lastIndexOf(int)
     */
    public int lastIndexOf(final int ch) {
        return _text.lastIndexOf(ch);
    }

    /**
     * Returns the index within this string of the last occurrence of the specified substring, searching backward starting at the specified index.
     * <p>
     * The returned index is the largest value k for which:
     * </p>
     * <blockquote>
     * <pre>
     * k <= Math.min(fromIndex, this.length()) && this.regionMatches(k, str, 0, str.length())
     * </pre>
     * </blockquote>
     * <p>
     * If no such value of k exists, then -1 is returned.
     * </p>
     *
     * @param str       the substring to search for.
     * @param fromIndex the index to start the search from.
     * @return the index of the last occurrence of the specified substring, searching backward from the specified index, or -1 if there is no such occurrence.
     * @see java.lang.String#lastIndexOf(java.lang.String, int)
     */
    public int lastIndexOf(final String str, final int fromIndex) {
        return _text.lastIndexOf(str, fromIndex);
    }

    /**
     * Returns the index within this string of the last occurrence of the specified substring.
     *
     * @param str the substring to search for.
     * @return the index of the last occurrence of the specified substring, or -1 if there is no such occurrence.
     * @see java.lang.String#lastIndexOf(java.lang.String)
     */
    public int lastIndexOf(final String str) {
        return _text.lastIndexOf(str);
    }

    /**
     * Returns the length of this text. The length is equal to the number of Unicode code units in the text.
     *
     * @return the length of this text.
     * @see java.lang.String#length()
     */
    @Override
    public int length() {
        return _text.length();
    }

    /**
     * Tells whether or not this text matches the given regular expression.
     * An invocation of this method of the form <code>str.matches(regex)</code> yields exactly the same result as the expression <code>
     * {@link java.util.regex.Pattern#matches(String,CharSequence) Pattern.matches}(<i>regex</i>, <i>str</i>)</code>.
     *
     * @param regex the regular expression to which this string is to be matched.
     * @return true if, and only if, this text matches the given regular expression.
     * @throws java.util.regex.PatternSyntaxException if the regular expression's syntax is invalid.
     * @see java.lang.String#matches(String)
     */
    public boolean matches(final String regex) {
        return _text.matches(regex);
    }

    /**
     * Returns the index within this text that is offset from the given index by {@code codePointOffset} code points. Unpaired surrogates within the text range given by index and {@code
     * codePointOffset} count as one code point each.
     *
     * @param index           the index to be offset.
     * @param codePointOffset the offset in code points.
     * @return the index within this text.
     * @throws java.lang.IndexOutOfBoundsException if {@code index} is negative or larger then the length of this text, or if {@code codePointOffset} is positive and the subsequent index does not exist, or
     *                                             if {@code codePointOffset} is negative and the previous index does not exist.
     * @see java.lang.String#offsetByCodePoints(int, int)
     */
    public int offsetByCodePoints(final int index, final int codePointOffset) {
        return _text.offsetByCodePoints(index, codePointOffset);
    }

    /**
     * Tests if two string regions are equal.
     * <p>
     * A substring of this text object is compared to a substring of the argument other. The result is true if these substrings represent identical character sequences. The substring of this string object to
     * be compared begins at index toffset and has length len. The substring of other to be compared begins at index ooffset and has length len. The result is {@code false} if and only if at least one of
     * the following is true:
     * </p>
     * <ul>
     * <li>toffset is negative.
     * <li>ooffset is negative.
     * <li>toffset+len is greater than the length of this AbstractTextType object.
     * <li>ooffset+len is greater than the length of other.
     * <li>There is some value k such that:
     * <blockquote>
     * <pre>
     * k >= 0 && k < len && this.charAt(toffset + k) != other.charAt(ooffset + k)
     * </pre>
     * </blockquote>
     * </ul>
     * Note that the empty text ("") is considered to match at any point.
     *
     * @param ignoreCase if true, ignore case when comparing characters.
     * @param toffset    the starting offset of the subregion in this string.
     * @param other      the string argument.
     * @param ooffset    the starting offset of the subregion in the string argument.
     * @param len        the number of characters to compare.
     * @return true if the specified subregion of this string matches the specified subregion of the string argument; false otherwise. Whether the matching is exact or case insensitive depends on the
     * ignoreCase argument.
     * @see java.lang.String#regionMatches(boolean, int, String, int, int)
     */
    public boolean regionMatches(final boolean ignoreCase, final int toffset, final String other, final int ooffset, final int len) {
        return _text.regionMatches(ignoreCase, toffset, other, ooffset, len);
    }

    /**
     * Tests if two string regions are equal.
     *
     * @see #regionMatches(boolean, int, String, int, int)
     */
    public boolean regionMatches(final int toffset, final String other, final int ooffset, final int len) {
        return _text.regionMatches(toffset, other, ooffset, len);
    }

    /**
     * Returns a new string resulting from replacing all occurrences of oldChar in this text with newChar.
     * <p>
     * If the character oldChar does not occur in the character sequence represented by this text object, then the wrapped string is returned. Otherwise, a new String object is created
     * that represents a character sequence identical to the character sequence represented by this text, except that every occurrence of oldChar is replaced by an occurrence of newChar.
     * </p>
     * <p>
     * Examples:
     * </p>
     * <blockquote>
     * <pre>
     * "mesquite in your cellar".replace('e', 'o')
     *         returns "mosquito in your collar"
     * "the war of baronets".replace('r', 'y')
     *         returns "the way of bayonets"
     * "sparring with a purple porpoise".replace('p', 't')
     *         returns "starring with a turtle tortoise"
     * "JonL".replace('q', 'x') returns "JonL" (no change)
     * </pre>
     * </blockquote>
     *
     * @param oldChar the old character.
     * @param newChar the new character.
     * @return a string derived from this string by replacing every occurrence of oldChar with newChar.
     * @see java.lang.String#replace(char, char)
     */
    public String replace(final char oldChar, final char newChar) {
        return _text.replace(oldChar, newChar);
    }

    /**
     * Replaces each substring of this text that matches the literal target sequence with the specified literal replacement sequence.
     * The replacement proceeds from the beginning of the text to the end.
     *
     * @param target      The sequence of char values to be replaced.
     * @param replacement The replacement sequence of char values.
     * @return The resulting string.
     * @see java.lang.String#replace(CharSequence, CharSequence)
     */
    public String replace(final CharSequence target, final CharSequence replacement) {
        return _text.replace(target, replacement);
    }

    /**
     * Replaces each substring of this string that matches the given regular expression with the given replacement. An invocation of this method of the form <code>
     * str.replaceAll(<i>regex</i>, <i>repl</i>)</code> yields exactly the same result as the expression <code>
     * {@link java.util.regex.Pattern}.
     * {@link java.util.regex.Pattern#compile(String) compile}(<i>regex</i>).
     * {@link java.util.regex.Pattern#matcher(CharSequence) matcher}(<i>str</i>).
     * {@link java.util.regex.Matcher#replaceAll replaceAll}(<i>repl</i>)</code>
     * <p>
     * Note that backslashes ( \ ) and dollar signs ( $ ) in the replacement string may cause the results to be different than if it were being treated as a literal replacement string; see {@link
     * java.util.regex.Matcher#replaceAll Matcher.replaceAll}. Use {@link java.util.regex.Matcher#quoteReplacement quoteReplacement} to suppress the special meaning of these characters, if desired.
     * </p>
     *
     * @param regex       the regular expression to which this string is to be matched.
     * @param replacement the string to be substituted for each match.
     * @return The resulting string.
     * @throws java.util.regex.PatternSyntaxException if the regular expression syntax is invalid.
     * @see java.lang.String#replaceAll(String, String)
     */
    public String replaceAll(final String regex, final String replacement) {
        return _text.replaceAll(regex, replacement);
    }

    /**
     * Replaces the first substring of this string that matches the given regular expression with the given replacement.
     *
     * @param regex       the regular expression to which this string is to be matched.
     * @param replacement the string to be substituted for the first match.
     * @return The resulting string.
     * @throws java.util.regex.PatternSyntaxException if the regular expression syntax is invalid.
     * @see java.lang.String#replaceFirst(String, String)
     */
    public String replaceFirst(final String regex, final String replacement) {
        return _text.replaceFirst(regex, replacement);
    }

    /**
     * Splits this text around matches of the given regular expression.
     *
     * @param regex The delimiting regular expression.
     * @param limit The result threshold, as for {@link String#split(String, int)}.
     * @return The array of strings computed by splitting this text around matches of the given regular expression.
     * @throws java.util.regex.PatternSyntaxException if the regular expression syntax is invalid.
     * @see java.lang.String#split(String, int)
     */
    public String[] split(final String regex, final int limit) {
        return _text.split(regex, limit);
    }

    /**
     * Splits this text around matches of the given regular expression.
     *
     * @see #split(String, int)
     */
    public String[] split(final String regex) {
        return _text.split(regex);
    }

    /**
     * Tests if this text starts with the specified prefix beginning a specified index.
     *
     * @param prefix  the prefix.
     * @param toffset where to begin looking in this string.
     * @return true if the substring of this text beginning at the specified index starts with the specified prefix.
     * @see java.lang.String#startsWith(String, int)
     */
    public boolean startsWith(final String prefix, final int toffset) {
        return _text.startsWith(prefix, toffset);
    }

    /**
     * Tests if this text starts with the specified prefix.
     *
     * @see #startsWith(String, int)
     */
    public boolean startsWith(final String prefix) {
        return _text.startsWith(prefix);
    }

    /**
     * Returns a character sequence that is a subsequence of this sequence.
     * <p>
     * An invocation of this method of the form <code>
     * AbstractTextType.subSequence(beginIndex, endIndex)</code> behaves in exactly the same way as the invocation <code>
     * AbstractTextType.substring(beginIndex, endIndex)</code>.
     * </p>
     *
     * @param beginIndex the begin index, inclusive.
     * @param endIndex   the end index, exclusive.
     * @return the specified subsequence.
     * @throws IndexOutOfBoundsException if {@code beginIndex} or {@code endIndex} is negative, if {@code endIndex} is greater than {@code length()}, or {@code beginIndex} is greater than {@code endIndex}.
     * @see java.lang.String#subSequence(int, int)
     */
    @Override
    public CharSequence subSequence(final int beginIndex, final int endIndex) {
        return _text.subSequence(beginIndex, endIndex);
    }

    /**
     * Returns a string that is a substring of this text.
     * <p>
     * The substring begins at the specified beginIndex and extends to the character at index endIndex - 1. Thus the length of the substring is endIndex-beginIndex.
     * </p>
     * <p>
     * Examples:
     * </p>
     * <blockquote>
     * <pre>
     * "hamburger".substring(4, 8) returns "urge"
     * "smiles".substring(1, 5) returns "mile"
     * </pre>
     * </blockquote>
     *
     * @param beginIndex the begin index, inclusive.
     * @param endIndex   the end index, exclusive.
     * @return the specified substring.
     * @throws IndexOutOfBoundsException if {@code beginIndex} or {@code endIndex} is negative, if {@code endIndex} is greater than {@code length()}, or {@code beginIndex} is greater than {@code endIndex}.
     * @see java.lang.String#substring(int, int)
     */
    public String substring(final int beginIndex, final int endIndex) {
        return _text.substring(beginIndex, endIndex);
    }

    /**
     * Returns a string that is a substring of this text.
     * The substring begins with the character at the specified index and extends to the end of this text.
     * <p>
     * Examples:
     * </p>
     * <blockquote>
     * <pre>
     * "unhappy".substring(2) returns "happy"
     * "Harbison".substring(3) returns "bison"
     * "emptiness".substring(9) returns "" (an empty string)
     * </pre>
     * </blockquote>
     *
     * @param beginIndex the beginning index, inclusive.
     * @return the specified substring.
     * @throws IndexOutOfBoundsException if {@code beginIndex} is negative or larger than the length of this {@code AbstractTextType} object.
     * @see java.lang.String#substring(int)
     */
    public String substring(final int beginIndex) {
        return _text.substring(beginIndex);
    }

    /**
     * Converts this text to a new character array.
     *
     * @return a newly allocated character array whose length is the length of this text and whose contents are initialized to contain the character sequence represented by this text.
     * @see java.lang.String#toCharArray()
     */
    public char[] toCharArray() {
        return _text.toCharArray();
    }

    /**
     * Converts all of the characters in this text to lower case using the rules of the java.util.Locale.ENGLISH Locale.
     *
     * @return the text, converted to lowercase.
     * @see java.lang.String#toLowerCase(Locale)
     */
    public String toLowerCase() {
        // A fixed English locale keeps results independent of the default locale, e.g. "I" always
        // becomes "i" and never the dotless form.
        return _text.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Converts all of the characters in this text to lower case using the rules of the given Locale.
     * Case mapping is based on the Unicode Standard version specified by the java.lang.Character class. Since case mappings are not always 1:1 char mappings,
     * the resulting String may be a different length than the original.
     * <p>
     * Examples of lowercase mappings are in the following table:
     * </p>
     * <table border="1">
     * <tr>
     * <th>Language Code of Locale</th>
     * <th>Upper Case</th>
     * <th>Lower Case</th>
     * <th>Description</th>
     * </tr>
     * <tr>
     * <td>tr (Turkish)</td>
     * <td>&#92;u0130</td>
     * <td>&#92;u0069</td>
     * <td>capital letter I with dot above -&gt; small letter i</td>
     * </tr>
     * <tr>
     * <td>tr (Turkish)</td>
     * <td>&#92;u0049</td>
     * <td>&#92;u0131</td>
     * <td>capital letter I -&gt; small letter dotless i</td>
     * </tr>
     * <tr>
     * <td>(all)</td>
     * <td>French Fries</td>
     * <td>french fries</td>
     * <td>lowercased all chars in String</td>
     * </tr>
     * </table>
     *
     * @param locale use the case transformation rules for this locale.
     * @return the text, converted to lowercase.
     * @see java.lang.String#toLowerCase(Locale)
     */
    public String toLowerCase(final Locale locale) {
        return _text.toLowerCase(locale);
    }

    /**
     * Returns this text.
     *
     * @return This text.
     * @see java.lang.String#toString()
     */
    @Override
    public String toString() {
        // The wrapped string itself is returned, which is safe to hand out because strings are
        // immutable.
        return _text;
    }

    /**
     * Converts a the text to upper case using the rules of the java.util.Locale.ENGLISH Locale.
     *
     * @return The text, converted to upper case.
     * @see java.lang.String#toUpperCase(Locale)
     */
    public String toUpperCase() {
        // A fixed English locale keeps results independent of the default locale, e.g. "i" always
        // becomes "I" and never the dotted capital.
        return _text.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Converts a the text to upper case using the rules of the given Locale.
     *
     * @param locale use the case transformation rules for this locale.
     * @return The text, converted to upper case.
     * @see java.lang.String#toUpperCase(Locale)
     */
    public String toUpperCase(final Locale locale) {
        return _text.toUpperCase(locale);
    }

    /**
     * Returns a copy of this text with leading and trailing white space removed, or this text if it has no leading or trailing white space.
     *
     * @return a copy of this text with leading and trailing white space removed, or this text if it has no leading or trailing white space.
     * @see java.lang.String#trim()
     */
    public String trim() {
        return _text.trim();
    }

}
