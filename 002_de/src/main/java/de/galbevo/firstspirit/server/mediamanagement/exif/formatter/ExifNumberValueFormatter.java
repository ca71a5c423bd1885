/*
 * Converts raw Exif numbers into Number objects. Integer, Long, Float and Double pass through
 * unchanged, a RationalNumber becomes its double value, and any other type yields null. It
 * declares no supported tags; ExifFixedValueFormatter uses it as a delegate. render formats
 * numbers with a lazily cached default-locale NumberFormat.
 */
package de.galbevo.firstspirit.server.mediamanagement.exif.formatter;

import de.galbevo.common.util.ArrayUtil;
import de.galbevo.firstspirit.common.number.RationalNumber;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifValueFormatter;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Normalizes all values to their primitive number representation.
 */
public class ExifNumberValueFormatter implements ExifValueFormatter<Number> {

    /**
     * Holds all supported exif tags.
     */
    private static final int[] TAGS = ArrayUtil.EMPTY_INT_ARRAY;

    private NumberFormat _formatter;

    @Override
    public Number format(final Object value, final FormField<?> formField) {
        if(_formatter == null) {
            _formatter = NumberFormat.getInstance(Locale.getDefault());
        }

        // value.getClass() means a null value throws NullPointerException; callers must pass a
        // non-null value.
        if (Integer.class.isAssignableFrom(value.getClass())) {
            return (Integer) value;
        }

        if (Long.class.isAssignableFrom(value.getClass())) {
            return (Long) value;
        }

        if (RationalNumber.class.isAssignableFrom(value.getClass())) {
            final RationalNumber rational = (RationalNumber) value;
            // The fraction is flattened to a double; for example, 1/3 becomes 0.333…
            return rational.doubleValue();
        }

        if (Float.class.isAssignableFrom(value.getClass())) {
            return (Float) value;
        }

        if (Double.class.isAssignableFrom(value.getClass())) {
            return (Double) value;
        }

        // Types not listed above, such as Short, arrays or strings, return null.
        return null;
    }

    @Override
    public Class<Number> getValueType() {
        return Number.class;
    }

    @Override
    @findbugs.SuppressWarnings("EI_EXPOSE_REP")
    public int[] getSupportedTags() {
        return TAGS;
    }


    @Override
    public String render(final Object value) {
        if(_formatter == null) {
            _formatter = NumberFormat.getInstance(Locale.getDefault());
        }
        // Only Number values are accepted by NumberFormat.format; other types throw
        // IllegalArgumentException.
        return _formatter.format(value);
    }
}
