/*
 * Converts Exif date values into a Date, epoch milliseconds or a date string, depending on the
 * type the target form field accepts. The tag-based format reads the raw value from the ExifData
 * and passes it to the value-based format. That method turns the value into text and hands it to
 * Dates.parseDate together with the pattern list. A parse failure is logged at debug level and
 * returns null, so callers get null rather than an exception.
 */
package de.galbevo.firstspirit.server.mediamanagement.exif.formatter;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Dates;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifData;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifValue;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifValueFormatter;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

/**
 * Normalizes all date values to the {@link java.util.Date} object.
 */
public class ExifDateValueFormatter implements ExifValueFormatter.ComplexExifValueFormatter<Date, Object> {

    /**
     * Holds all supported exif tags.
     */
    private static final int[] TAGS = {
            36867,
            306,
            36868,
            29,
            28
    };

    /**
     * Supported date patterns, passed to {@link Dates#parseDate(String, String...)}.
     */
    private static final String[] _dateParsers = new String[]{
            "yyyy:MM:dd HH:mm:ss",
            "dd.MM.yyyy h:mm:ss",
            "dd.MM.yyyy h:mm:ss a",
            "MMM d, yyyy h:mm:ss a"
    };

    @Override
    public Object format(final int tagHex, final ExifData exifData, final FormField<?> formField, final GomFormElement form) {
        // A null exifData or formField returns null, and so does a field type that matches none of
        // the three checks below.
        if (exifData != null && formField != null) {

            // isAssignableFrom is true for Date and any supertype of it, so a field typed Object
            // also lands here. It gets a Date back before the Number and String checks are
            // reached.
            if (formField.getType().isAssignableFrom(Date.class)) {
                final ExifValue value = exifData.getValue(tagHex);
                final Object o = value.get();
                return format(o, formField);
            }

            // Returns getTime(), boxed as a Long of milliseconds since the epoch. If parsing
            // fails, control falls through to the String check, which a Number-typed field does
            // not pass, so the result is null.
            if (formField.getType().isAssignableFrom(Number.class)) {
                final ExifValue value = exifData.getValue(tagHex);
                final Object o = value.get();
                final Date format = format(o, formField);
                if (format != null) {
                    return format.getTime();
                }
            }

            // The text comes from Date.toString, which renders in the JVM's default time zone, not
            // in the pattern the value was read with.
            if (formField.getType().isAssignableFrom(String.class)) {
                final ExifValue value = exifData.getValue(tagHex);
                final Object o = value.get();
                final Date format = format(o, formField);
                if (format != null) {
                    return format.toString();
                }
            }
        }

        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Date format(final Object value, final FormField<?> formField) {
        try {
            // A null value becomes the text "null", which none of the patterns describe.
            return Dates.parseDate(String.valueOf(value), _dateParsers);
        } catch (ParseException e) {
            Logging.logDebug("Exif value date parsing failed. value="+value+" parsers="+ Arrays.toString(_dateParsers), e, ExifDateValueFormatter.class);
            return null;
        }
    }

    @Override
    public Class<Date> getValueType() {
        return Date.class;
    }

    @Override
    @findbugs.SuppressWarnings("EI_EXPOSE_REP")
    public int[] getSupportedTags() {
        // The shared static array is returned without a copy, so callers must not modify it.
        return TAGS;
    }

    @Override
    public String render(final Object value) {
        // Returns the value's plain text, and "null" for null, with no date formatting.
        return String.valueOf(value);
    }
}
