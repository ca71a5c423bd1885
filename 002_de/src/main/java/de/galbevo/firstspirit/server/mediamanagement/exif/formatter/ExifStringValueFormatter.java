/*
 * Turns any raw Exif value into text. format tests the value's type in a fixed order: String,
 * metadata-extractor StringValue, Integer, Long, RationalNumber, Float, Double, int arrays,
 * RationalNumber arrays and byte arrays. Any other type falls back to toString with a debug log
 * entry. render is format with no form field, which format ignores.
 */
package de.galbevo.firstspirit.server.mediamanagement.exif.formatter;

import com.drew.metadata.StringValue;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.number.RationalNumber;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifValueFormatter;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Normalizes all values to their text representation.
 */
public class ExifStringValueFormatter implements ExifValueFormatter<String> {

    /**
     * The class object serves as the logging key for the debug check and message.
     */
    private static final Class<?> LOGGER = ExifStringValueFormatter.class;

    /**
     * Holds all supported exif tags.
     */
    private static final int[] TAGS = ArrayUtil.EMPTY_INT_ARRAY;

    @Override
    public String format(final Object value, final FormField<?> formField) {

        // Note: Dont Change the sequence of the if's here!!!
        if (value instanceof String) {
            // Only String input and byte-array input go through XmlUtilities.normalizeText; the
            // other branches return their text as is.
            return XmlUtilities.normalizeText(value.toString());
        }

        if (value instanceof StringValue) {
            // decode as UTF-8 unless that is already the default charset
            if (Charset.defaultCharset().equals(StandardCharsets.UTF_8)) {
                return value.toString();
            }
            return ((StringValue) value).toString(StandardCharsets.UTF_8);
        }

        // The instanceof tests above are false for null, so a null value reaches this getClass
        // call and throws NullPointerException.
        if (Integer.class.isAssignableFrom(value.getClass())) {
            final Integer integer = (Integer) value;
            return integer.toString();
        }

        if (Long.class.isAssignableFrom(value.getClass())) {
            final Long aLong = (Long) value;
            return aLong.toString();
        }

        if (RationalNumber.class.isAssignableFrom(value.getClass())) {
            final RationalNumber rational = (RationalNumber) value;
            return rational.toSimpleString(true);
        }

        if (Float.class.isAssignableFrom(value.getClass())) {
            final Float aFloat = (Float) value;
            return aFloat.toString();
        }

        if (Double.class.isAssignableFrom(value.getClass())) {
            final Double aDouble = (Double) value;
            return aDouble.toString();
        }

        if (int[].class.isAssignableFrom(value.getClass())) {
            // int arrays are rendered by ArrayUtil.toString.
            return ArrayUtil.toString((int[]) value);
        }

        // Elements are joined with commas inside braces, so three values a, b and c give "{a,b,c}"
        // and an empty array gives "{}". The builder's initial capacity is only a size hint.
        if (RationalNumber[].class.isAssignableFrom(value.getClass())) {
            final RationalNumber[] rationals = (RationalNumber[]) value;
            final StringBuilder result = new StringBuilder(rationals.length);
            result.append('{');
            final int rationalsLength = rationals.length;
            for (int i = 0; i < rationalsLength; i++) {
                final RationalNumber rationalNumber = rationals[i];
                result.append(rationalNumber.toSimpleString(true));
                if (i < (rationalsLength - 1)) {
                    result.append(',');
                }
            }
            result.append('}');
            return result.toString();
        }

        // raw bytes are decoded as UTF-8 text
        if (byte[].class.isAssignableFrom(value.getClass())) {
            final byte[] bytes = (byte[]) value;
            try {
                // Every Java platform supports UTF-8, so the catch branch only turns the checked
                // exception into an unchecked one.
                return XmlUtilities.normalizeText(new String(bytes, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        // The debug check avoids building the message when debug logging is off.
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Unknown value type=" + value.getClass(), LOGGER);
        }

        // toString as last chance...
        return value.toString();
    }

    @Override
    public Class<String> getValueType() {
        return String.class;
    }

    @Override
    @findbugs.SuppressWarnings("EI_EXPOSE_REP")
    public int[] getSupportedTags() {
        return TAGS;
    }

    @Override
    public String render(final Object value) {
        // A null form field is harmless because format never reads it.
        return format(value, null);
    }

}
