/*
 * Formats integer-valued Exif tags for three kinds of target. Option-providing form elements get
 * an option built from the value's text. Number fields get the value through an
 * ExifNumberValueFormatter, and String fields get a locale-formatted number. One lazily created
 * default-locale NumberFormat is cached per instance and shared by the String branch and render.
 */
package de.galbevo.firstspirit.server.mediamanagement.exif.formatter;

import de.galbevo.firstspirit.access.editor.value.OptionFactoryProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifData;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifValue;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifValueFormatter;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Normalizes all values to the int Java internal data type.
 */
public class ExifFixedValueFormatter implements ExifValueFormatter.ComplexExifValueFormatter<Number, Object> {

    /**
     * Holds all supported exif tags.
     */
    private static final int[] TAGS = {
            274,
            296,
            41488
    };

    /**
     * Created on first use and reused afterwards, so it keeps the default locale that was in
     * effect at that moment.
     */
    private NumberFormat _formatter;

    /**
     * The delegation formatter for handling primitive types.
     */
    private final ExifNumberValueFormatter _valueFormatter = new ExifNumberValueFormatter();

    @SuppressWarnings("unchecked")
    @Override
    public Object format(final int tagHex, final ExifData exifData, final FormField<?> formField, final GomFormElement form) {
        if (exifData != null && formField != null) {

            // Checked first, so an option-providing form gets an option whatever its field type; a
            // null value is passed as the text "null".
            if (form instanceof OptionFactoryProvider) {
                final ExifValue value = exifData.getValue(tagHex);
                final Object o = value.get();
                return ((OptionFactoryProvider) form).getOptionFactory().create(String.valueOf(o));
            }

            // The delegate returns Integer, Long, Float and Double unchanged, turns a
            // RationalNumber into a double, and returns null for anything else. The stricter
            // Integer-only format below is not used on this path.
            if (formField.getType().isAssignableFrom(Number.class)) {
                final ExifValue value = exifData.getValue(tagHex);
                final Object o = value.get();
                return _valueFormatter.format(o, formField);
            }

            if (formField.getType().isAssignableFrom(String.class)) {
                final ExifValue value = exifData.getValue(tagHex);
                final Object o = value.get();
                if(_formatter == null) {
                    _formatter = NumberFormat.getInstance(Locale.getDefault());
                }
                // NumberFormat.format(Object) accepts only Number values and throws
                // IllegalArgumentException otherwise; 1234 becomes "1,234" in an English locale.
                return _formatter.format(o);
            }

        }
        return null;
    }

    @Override
    public Integer format(final Object value, final FormField<?> formField) {
        // Only Integer instances pass; Long, Short, Double or null all yield null.
        if (value instanceof Integer) {
            return (Integer) value;
        }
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
        // Same lazy creation as in the tag-based format; whichever runs first creates the shared
        // instance.
        if(_formatter == null) {
            _formatter = NumberFormat.getInstance(Locale.getDefault());
        }
        return _formatter.format(value);
    }
}
