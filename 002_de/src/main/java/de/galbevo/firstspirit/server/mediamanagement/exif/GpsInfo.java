package de.galbevo.firstspirit.server.mediamanagement.exif;

import de.galbevo.firstspirit.common.number.RationalNumber;

import java.text.DecimalFormat;

/**
 * Store and encapsulate information about the GPS data in the Exif metadata.
 */
public class GpsInfo {
    /**
     * The symbol appended as degree sign.
     */
    public static final String DEGREE_SIGN = "\u02da";

    // latitude
    private final String _latitudeRef;
    private final RationalNumber _latitudeDegrees;
    private final RationalNumber _latitudeMinutes;
    private final RationalNumber _latitudeSeconds;
    // longitude
    private final String _longitudeRef;
    private final RationalNumber _longitudeDegrees;
    private final RationalNumber _longitudeMinutes;
    private final RationalNumber _longitudeSeconds;
    // exif data
    private final ExifData _exifData;

    /**
     * Creates a new GpsInfo instance from the given data.
     *
     * @param exifData
     *            The exif data containing the GPS data.
     */
    private GpsInfo(final ExifData exifData) {
        // May be null only via the second factory; the description getters then return null
        // instead of reading tags.
        _exifData = exifData;
        // parse data from exif values (GPS tags 1/3: latitude/longitude ref, 2/4: latitude/longitude)
        _latitudeRef = (String) exifData.getValue(1).format(exifData, null, null);
        _longitudeRef = (String) exifData.getValue(3).format(exifData, null, null);
        // The value must be an array of at least three rationals in degree, minute, second order;
        // a shorter array throws ArrayIndexOutOfBoundsException here, and a missing tag fails on
        // the cast or call.
        final RationalNumber[] latitude = (RationalNumber[]) exifData.getValue(2).get();
        _latitudeDegrees = latitude[0];
        _latitudeMinutes = latitude[1];
        _latitudeSeconds = latitude[2];
        final RationalNumber[] longitude = (RationalNumber[]) exifData.getValue(4).get();
        _longitudeDegrees = longitude[0];
        _longitudeMinutes = longitude[1];
        _longitudeSeconds = longitude[2];
    }

    /**
     * Creates a new GpsInfo instance from the given data.
     *
     * @param latitude
     *            The latitude as three rational numbers (Degrees, Minutes, Seconds)
     * @param longitude
     *            The longitude as three rational numbers (Degrees, Minutes, Seconds)
     * @param latitudeRef
     *            The latitude reference (N or S)
     * @param longtitudeRef
     *            The longitude reference (E or W)
     * @param exifData
     *            The exif data containing the GPS data.
     */
    private GpsInfo(final RationalNumber[] latitude, final RationalNumber[] longitude, final String latitudeRef,
                    final String longtitudeRef, final ExifData exifData) {
        _exifData = exifData;
        // data from parameters
        _latitudeRef = latitudeRef;
        _longitudeRef = longtitudeRef;
        // The arrays are not copied, but their elements are read now, so later changes to the
        // arrays do not affect this instance.
        _latitudeDegrees = latitude[0];
        _latitudeMinutes = latitude[1];
        _latitudeSeconds = latitude[2];
        _longitudeDegrees = longitude[0];
        _longitudeMinutes = longitude[1];
        _longitudeSeconds = longitude[2];
    }

    /**
     * Returns a new instance of the encapsulating object parsed from the given metadata.
     *
     * @param exifData
     *            The exif data containing the GPS data.
     */
    public static GpsInfo from(final ExifData exifData) {
        return new GpsInfo(exifData);
    }

    /**
     * Returns a new instance of the encapsulating object from the given data.
     *
     * @param latitude
     *            The latitude as three rational numbers (Degrees, Minutes, Seconds)
     * @param longitude
     *            The longitude as three rational numbers (Degrees, Minutes, Seconds)
     * @param latitudeRef
     *            The latitude reference (N or S)
     * @param longtitudeRef
     *            The longitude reference (E or W)
     * @param exifData
     *            The exif data containing the GPS data.
     */
    public static GpsInfo from(final RationalNumber[] latitude, final RationalNumber[] longitude,
                               final String latitudeRef, final String longtitudeRef, final ExifData exifData) {
        return new GpsInfo(latitude, longitude, latitudeRef, longtitudeRef, exifData);
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("[GPS. ");
        result.append("Latitude: ").append(_latitudeDegrees.toSimpleString(true)).append(" degrees, ").append(_latitudeMinutes.toSimpleString(true)).append(" minutes, ").append(_latitudeSeconds.toSimpleString(true)).append(" seconds ").append(_latitudeRef);
        result.append(", Longitude: ").append(_longitudeDegrees.toSimpleString(true)).append(" degrees, ").append(_longitudeMinutes.toSimpleString(true)).append(" minutes, ").append(_longitudeSeconds.toSimpleString(true)).append(" seconds ").append(_longitudeRef);
        result.append(']');
        return result.toString();
    }

    /**
     * Returns the longitude in decimal degrees, using positive values for the East.
     *
     * @return the longitude in degrees east
     */
    public double getLongitudeAsDegreesEast() throws IllegalArgumentException {
        // Degrees plus minutes/60 plus seconds/3600; for example 12, 30, 36 gives 12 + 0.5 + 0.01
        // = 12.51, returned as -12.51 for "W".
        final double result = _longitudeDegrees.doubleValue() + _longitudeMinutes.doubleValue() / 60.0 + _longitudeSeconds.doubleValue() / 3600.0;
        // The ref is trimmed and compared without case, so " e" and "E" both count as east; any
        // other ref, including empty, throws.
        if ("e".equalsIgnoreCase(_longitudeRef.trim())) {
            return result;
        }
        if ("w".equalsIgnoreCase(_longitudeRef.trim())) {
            return -result;
        }
        throw new IllegalArgumentException("Unknown longitude ref: \"" + _longitudeRef + '"');
    }

    /**
     * Returns the longitude in degrees/minutes/seconds followed by the longitude reference.
     *
     * @return the longitude as a string (degrees, minutes and seconds).
     */
    public String getLongitudeDegreesEastAsString() {
        // Each part uses RationalNumber.toString, and the degree sign follows the seconds, not the
        // degrees.
        return _longitudeDegrees.toString() + ' ' + _longitudeMinutes.toString() + ' ' + _longitudeSeconds.toString() + DEGREE_SIGN + ' ' + _longitudeRef.trim();
    }

    /**
     * Returns the longitude in decimal degrees followed by the degree sign and the longitude reference.
     *
     * @return the longitude as a string.
     */
    public String getLongitudeDegreesEastAsDoubleString() {
        // Unlike getLongitudeAsDegreesEast, this never negates or checks the ref; the sign is
        // given only by the appended ref letter.
        return (_longitudeDegrees.doubleValue() + _longitudeMinutes.doubleValue() / 60.0 + _longitudeSeconds.doubleValue() / 3600.0) + DEGREE_SIGN + ' ' + _longitudeRef.trim();
    }

    /**
     * Returns the latitude in decimal degrees, using positive values for the North.
     *
     * @return the latitude in degrees north
     */
    public double getLatitudeAsDegreesNorth() {
        // Same sum as for longitude: 48, 7, 30 gives 48 + 0.1166... + 0.00833... = 48.125, negated
        // for "S".
        final double result = _latitudeDegrees.doubleValue() + _latitudeMinutes.doubleValue() / 60.0 + _latitudeSeconds.doubleValue() / 3600.0;
        if ("n".equalsIgnoreCase(_latitudeRef.trim())) {
            return result;
        }
        if ("s".equalsIgnoreCase(_latitudeRef.trim())) {
            return -result;
        }
        throw new IllegalArgumentException("Unknown latitude ref: \"" + _latitudeRef + '"');
    }

    /**
     * Returns the latitude in degrees/minutes/seconds followed by the latitude reference.
     *
     * @return the latitude as a string (degrees, minutes and seconds)
     */
    public String getLatitudeDegreesNorthAsString() {
        return _latitudeDegrees.toString() + ' ' + _latitudeMinutes.toString() + ' ' + _latitudeSeconds.toString() + DEGREE_SIGN + ' ' + _latitudeRef.trim();
    }

    /**
     * Returns the latitude in decimal degrees followed by the degree sign and the latitude reference.
     *
     * @return the latitude as a string
     */
    public String getLatitudeDegreesNorthAsDoubleString() {
        // The value is unsigned here; south is shown only by the trailing ref.
        return (_latitudeDegrees.doubleValue() + _latitudeMinutes.doubleValue() / 60.0 + _latitudeSeconds.doubleValue() / 3600.0) + DEGREE_SIGN + ' ' + _latitudeRef.trim();
    }

    @SuppressWarnings("RedundantIfStatement")
    public String getGpsTimeStampDescription() {
        if (_exifData == null) {
            return null;
        }
        // GPS tag 7: time stamp
        final int[] timeComponents = (int[]) _exifData.getValue(7).get();
        if (timeComponents == null) {
            return null;
        }
        final StringBuilder description = new StringBuilder();
        // Components are appended unpadded, so 9, 5, 0 renders as "9:5:0 UTC".
        description.append(timeComponents[0]);
        description.append(':');
        description.append(timeComponents[1]);
        description.append(':');
        description.append(timeComponents[2]);
        description.append(" UTC");
        return description.toString();
    }

    public String getGpsDestinationReferenceDescription() {
        if (_exifData == null) {
            return null;
        }
        // GPS tag 25: destination distance ref
        final String value = (String) _exifData.getValue(25).format(null, null, null);
        if (value == null) {
            return null;
        }
        final String distanceRef = value.trim();
        if ("K".equalsIgnoreCase(distanceRef)) {
            return "kilometers";
        } else if ("M".equalsIgnoreCase(distanceRef)) {
            return "miles";
        } else if ("N".equalsIgnoreCase(distanceRef)) {
            return "knots";
        } else {
            // Unrecognised refs are echoed back, trimmed, rather than rejected, so an empty ref
            // yields "Unknown ()".
            return "Unknown (" + distanceRef + ')';
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    public String getGpsDirectionDescription(final int tagType) {
        if (_exifData == null) {
            return null;
        }

        // Use the rational angle if present, otherwise fall back to the formatted value.
        final RationalNumber angle = (RationalNumber) _exifData.getValue(tagType).get();
        // "0.##" keeps at most two decimals and drops trailing zeros: 180.5 gives "180.5", 90.0
        // gives "90".
        final String value = angle != null ? new DecimalFormat("0.##").format(
                angle.doubleValue()) : (String) _exifData.getValue(tagType).format(null, null, null);
        // A blank formatted value counts as absent.
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        return value.trim() + " degrees";
    }

    /**
     * tagType selects which direction ref tag is read, so one method serves several ref tags.
     */
    public String getGpsDirectionReferenceDescription(final int tagType) {
        if (_exifData == null) {
            return null;
        }
        final String value = (String) _exifData.getValue(tagType).format(null, null, null);
        if (value == null) {
            return null;
        }
        final String gpsDistRef = value.trim();
        if ("T".equalsIgnoreCase(gpsDistRef)) {
            return "True direction";
        } else if ("M".equalsIgnoreCase(gpsDistRef)) {
            return "Magnetic direction";
        }
        return "Unknown (" + gpsDistRef + ')';
    }

    public String getGpsSpeedRefDescription() {
        if (_exifData == null) {
            return null;
        }
        // GPS tag 12: speed ref
        final String value = (String) _exifData.getValue(12).format(null, null, null);
        if (value == null) {
            return null;
        }
        final String gpsSpeedRef = value.trim();
        if ("K".equalsIgnoreCase(gpsSpeedRef)) {
            return "kph";
        } else if ("M".equalsIgnoreCase(gpsSpeedRef)) {
            return "mph";
        } else if ("N".equalsIgnoreCase(gpsSpeedRef)) {
            return "knots";
        }
        return "Unknown (" + gpsSpeedRef + ')';
    }

    public String getGpsMeasureModeDescription() {
        if (_exifData == null) {
            return null;
        }
        // GPS tag 10: measure mode
        final String value = (String) _exifData.getValue(10).format(null, null, null);
        if (value == null) {
            return null;
        }
        final String gpsSpeedMeasureMode = value.trim();
        // The mode is compared as text, so a value formatted as "2" or " 3 " matches after
        // trimming.
        if ("2".equalsIgnoreCase(gpsSpeedMeasureMode)) {
            return "2-dimensional measurement";
        } else if ("3".equalsIgnoreCase(gpsSpeedMeasureMode)) {
            return "3-dimensional measurement";
        }
        return "Unknown (" + gpsSpeedMeasureMode + ')';
    }

    public String getGpsStatusDescription() {
        if (_exifData == null) {
            return null;
        }
        // GPS tag 9: status
        final String value = (String) _exifData.getValue(9).format(null, null, null);
        if (value == null) {
            return null;
        }
        final String gpsStatus = value.trim();
        if ("A".equalsIgnoreCase(gpsStatus)) {
            return "Active (Measurement in progress)";
        } else if ("V".equalsIgnoreCase(gpsStatus)) {
            return "Void (Measurement Interoperability)";
        }
        return "Unknown (" + gpsStatus + ')';
    }

}
