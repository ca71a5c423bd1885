/*
 * Produces signed decimal degrees for a GPS latitude or longitude. Whatever tag is requested, the
 * tag-based format reads and checks all four GPS tags: latitude ref (1), longitude ref (3),
 * latitude (2) and longitude (4). It then builds a GpsInfo from them and asks it for degrees north
 * or east. Malformed refs or coordinate types raise NumberFormatException, and requests for tags 1
 * or 3 pass the checks but return null. The value-based format is not supported.
 */
package de.galbevo.firstspirit.server.mediamanagement.exif.formatter;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.common.number.RationalNumber;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifData;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifUtil;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifValue;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifValueFormatter;
import de.galbevo.firstspirit.server.mediamanagement.exif.GpsInfo;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Normalizes all GPS values to the double - representation.
 */
public class ExifGpsValueFormatter implements ExifValueFormatter.ComplexExifValueFormatter<Double, Double> {

    /**
     * Holds all supported exif tags (GPS latitude ref, longitude ref, latitude, longitude).
     */
    private static final int[] TAGS = {
            1,
            3,
            2,
            4
    };

    /**
     * Lazily created default-locale formatter, used only by render.
     */
    private NumberFormat _formatter;

    @Override
    public Double format(final int tagHex, final ExifData exifData, final FormField<?> formField, final GomFormElement form) {
        // Without Exif data nothing is read and null is returned.
        if (exifData == null) return null;

        final ExifValue latRefValue = exifData.getValue(1);
        final String latRefString = String.valueOf(latRefValue.get());
        // The first-character check runs only for a non-String value or for text longer than one
        // character. For example, "N" skips it, "North" passes it, and "1.5" throws. The message
        // names the requested tag, not tag 1.
        if (!(latRefValue.get() instanceof String) || latRefString.length() > 1) {
            final CharSequence longRefChar = latRefString.substring(0, 1);
            if (!Character.isLetter(longRefChar.charAt(0))) {
                throw new NumberFormatException("TagHex=" + ExifUtil.getTagHex(tagHex) + " does not contain values of type String (N, S). value was '" + latRefValue.get() + '\'');
            }
        }
        // The ref passed on is the output of the value's own format call, not the raw text checked
        // above. A null result throws, and the message then shows 'null'.
        final String latRef = (String) latRefValue.format(null, formField, form);
        if (latRef == null) {
            throw new NumberFormatException("TagHex=" + ExifUtil.getTagHex(tagHex) + " does not contain values of type String (N, S). value was '" + latRef + '\'');
        }

        final ExifValue longRefValue = exifData.getValue(3);
        final String longRefString = String.valueOf(longRefValue.get());
        // Same first-character rule as the latitude ref, applied to tag 3.
        if (!(longRefValue.get() instanceof String) || longRefString.length() > 1) {
            final CharSequence longRefChar = longRefString.substring(0, 1);
            if (!Character.isLetter(longRefChar.charAt(0))) {
                throw new NumberFormatException("TagHex=" + ExifUtil.getTagHex(tagHex) + " does not contain values of type String (N, S). value was '" + longRefValue.get() + '\'');
            }
        }
        final String longRef = (String) longRefValue.format(null, formField, form);
        if (longRef == null) {
            throw new NumberFormatException("TagHex=" + ExifUtil.getTagHex(tagHex) + " does not contain values of type String (E, W). value was '" + longRef + '\'');
        }

        final Object lat = exifData.getValue(2).get();
        // The raw latitude must be a RationalNumber array; GpsInfo then reads indexes 0 to 2 as
        // degrees, minutes and seconds.
        if (!(lat instanceof RationalNumber[])) {
            throw new NumberFormatException("TagHex=" + ExifUtil.getTagHex(tagHex) + " does not contain values of type RationalNumber. value was '" + lat + "' type=" + lat.getClass());
        }

        final Object lon = exifData.getValue(4).get();
        if (!(lon instanceof RationalNumber[])) {
            throw new NumberFormatException("TagHex=" + ExifUtil.getTagHex(tagHex) + " does not contain values of type RationalNumber. value was '" + lon + "' type=" + lon.getClass());
        }

        // Both arrays need at least three entries, or GpsInfo.from throws
        // ArrayIndexOutOfBoundsException.
        final RationalNumber[] latitude = (RationalNumber[]) lat;
        final RationalNumber[] longitude = (RationalNumber[]) lon;

        final GpsInfo gpsInfo = GpsInfo.from(latitude, longitude, latRef, longRef, exifData);
        // GpsInfo sums degrees + minutes/60 + seconds/3600. For example, {48, 8, 6} gives 48 +
        // 0.1333 + 0.0017 = 48.135. A ref of "S" negates this to -48.135, and a ref other than N
        // or S makes GpsInfo throw IllegalArgumentException; longitude works the same with E and
        // W.
        if (tagHex == 2) {
            return gpsInfo.getLatitudeAsDegreesNorth();
        } else if (tagHex == 4) {
            return gpsInfo.getLongitudeAsDegreesEast();
        }

        // Reached for the ref tags 1 and 3, and for any other tag, after all four values have
        // passed the checks.
        return null;
    }

    @Override
    public Double format(final Object value, final FormField<?> formField) {
        // Always throws; GPS values can only be computed from the whole ExifData, never from a
        // single raw value.
        throw new UnsupportedOperationException();
    }

    @Override
    public Class<Double> getValueType() {
        return Double.class;
    }

    @Override
    @findbugs.SuppressWarnings("EI_EXPOSE_REP")
    public int[] getSupportedTags() {
        return TAGS;
    }

    @Override
    public String render(final Object value) {

        // Rational values are rendered through their simple string form. Anything else goes to the
        // NumberFormat, which throws IllegalArgumentException for values that are not Numbers.
        if (value instanceof RationalNumber) {
            RationalNumber rationalNumber = (RationalNumber) value;
            return rationalNumber.toSimpleString(true);
        }

        if (_formatter == null) {
            _formatter = NumberFormat.getInstance(Locale.getDefault());
        }
        return _formatter.format(value);
    }
}
