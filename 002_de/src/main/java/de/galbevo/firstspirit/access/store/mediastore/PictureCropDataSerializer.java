package de.galbevo.firstspirit.access.store.mediastore;

import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.json.JsonTokener;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.webedit.plugin.focus.FocusArea;
import de.galbevo.firstspirit.webedit.plugin.focus.FocusAreaBuilder;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

/**
 * Two formats exist: a JSON object, and a legacy comma-separated list of
 * x,y,w,h[,rotation,flipped].
 */
public class PictureCropDataSerializer {

	private static final String KEY_SELECTION = "selection";
	private static final String KEY_ROTATE = "rotate";
	private static final String KEY_FLIP = "flip";
	private static final String KEY_FOCUS = "focus";

	private static final String KEY_FOCUS_TITLE = "title";
	private static final String KEY_FOCUS_BOUNDS = "bounds";
	private static final String KEY_FOCUS_ORIENTATION_X = "ox";
	private static final String KEY_FOCUS_ORIENTATION_Y = "oy";

	private static final String KEY_RECT_X = "x";
	private static final String KEY_RECT_Y = "y";
	private static final String KEY_RECT_WIDTH = "w";
	private static final String KEY_RECT_HEIGHT = "h";

	/**
	 * Encodes the {@link PictureCropData} object as JSON String.
	 *
	 * @param data Crop data object to serialize
	 * @return JSON encoded crop data
	 */
	public static String serialize( final PictureCropData data ) throws RuntimeException {
        // Without a selection there is nothing to encode, so null is returned and rotation, flip
        // and focus are dropped.
        Rectangle2D selection = data.getSelection();
        if ( selection == null ) {
            return null;
        }

        try {
            final JsonObject values = new JsonObject();
            values.put(KEY_SELECTION, serializeRect( selection ));
	        values.put(KEY_ROTATE, data.getImageRotation());
	        values.put(KEY_FLIP, data.isImageFlipped());
	        // A null focus area makes the focus value null as well; deserialize only reads focus
	        // when the key is present.
	        values.put(KEY_FOCUS, serializeFocusArea( data.getFocus() ));
            // Encoding errors become unchecked exceptions, so callers never handle JsonException.
            return values.toString().trim();
        } catch (final JsonException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses a JSON encoded crop data object.
     *
     * @param cropData JSON representation of crop data
     * @return Deserialized crop data
     */
    public static PictureCropData deserialize( final String cropData ) throws RuntimeException {
        // Null and empty input both mean no crop data, not an error.
        if (cropData == null || cropData.isEmpty()) {
            return null;
        }

        try {
	        final JsonTokener tokener = new JsonTokener( cropData );
	        final Object object = tokener.nextValue();
	        if ( !( object instanceof JsonObject ) ) {
		        // Input such as a bare number or array is rejected; a literal null value would
		        // instead throw NullPointerException from getClass.
		        throw new IllegalStateException( "Expected JsonObject, got: " + object.getClass().getName() );
	        }

	        final PictureCropData result = new PictureCropData();
	        final JsonObject json = (JsonObject) object;
	        // Selection, rotate and flip are required; a missing key throws, wrapped as
	        // IllegalStateException.
	        result.setSelection( deserializeRect( json.getJSONObject( KEY_SELECTION ), new Rectangle2D.Double() ) );
	        result.setImageRotation( json.getInt( KEY_ROTATE ) );
	        result.setImageFlipped( json.getBoolean( KEY_FLIP ) );
	        if ( json.has( KEY_FOCUS ) ) {
		        result.setFocus( deserializeFocusArea( json.getJSONObject( KEY_FOCUS ) ) );
	        }
	        return result;

        } catch (final JsonException e) {
            throw new IllegalStateException( e );
        }
    }

	/**
	 * Returns a FocusArea object extracted from a given JSON object representing that object.
	 *
	 * @param focus
	 *            JSON object describing a FocusArea
	 * @return FocusArea extracted from the given JSON string
	 * @throws JsonException
	 *             if the JSON contains a syntax error preventing further parsing
	 */
	private static FocusArea deserializeFocusArea( final JsonObject focus ) throws JsonException {
		final FocusAreaBuilder builder = FocusArea.builder();
		if (focus.has(KEY_FOCUS_TITLE)) {
			builder.title(focus.getString(KEY_FOCUS_TITLE));
		}

		// Bounds are read into an integer Rectangle, so fractions are truncated by setRect, for
		// example x 10.7 becomes 10.
		builder.bounds(deserializeRect(focus.getJSONObject(KEY_FOCUS_BOUNDS), new Rectangle()));

		// the orientation is optional and only applied if both coordinates are present
		if ( focus.has( KEY_FOCUS_ORIENTATION_X ) && focus.has( KEY_FOCUS_ORIENTATION_Y )) {
			double ox = focus.getDouble( KEY_FOCUS_ORIENTATION_X );
			double oy = focus.getDouble( KEY_FOCUS_ORIENTATION_Y );

			builder.orientationFromRatio( new Point2D.Double( ox, oy ) );
		}

		return builder.create();
	}

	/**
	 * Returns a JSON object describing a given FocusArea.
	 *
	 * @param focusArea FocusArea
	 * @return JSON object
	 */
	private static JsonObject serializeFocusArea( final FocusArea focusArea ) throws JsonException {
		if (focusArea == null) {
			return null;
		}

		final JsonObject focus = new JsonObject();
		// The title is written even when null, while deserialize reads it only if the key exists.
		focus.put(KEY_FOCUS_TITLE, focusArea.getTitle());
		focus.put(KEY_FOCUS_BOUNDS, serializeRect(focusArea.getBounds()));

		// the orientation is only written if present
		final Point2D.Double ratio = focusArea.getOrientation();
		if (ratio != null) {
			focus.put(KEY_FOCUS_ORIENTATION_X, ratio.getX());
			focus.put(KEY_FOCUS_ORIENTATION_Y, ratio.getY());
		}

		return focus;
	}

	/**
	 * @param rect Rectangle to serialize into a JSON object
	 * @return JSON object
	 */
	private static JsonObject serializeRect( final Rectangle2D rect ) throws JsonException {
		final JsonObject values = new JsonObject();
		values.put(KEY_RECT_X, rect.getX());
		values.put(KEY_RECT_Y, rect.getY());
		values.put(KEY_RECT_WIDTH, rect.getWidth());
		values.put(KEY_RECT_HEIGHT, rect.getHeight());
		return values;
	}

	/**
	 * @param json Source JSON representation
	 * @param target Target object for the input
	 * @param <T> Type for the target
	 * @return Deserialized input JSON object
	 * @throws JsonException if a rectangle value is missing or invalid
	 */
	private static <T extends Rectangle2D> T deserializeRect( final JsonObject json, final T target ) throws JsonException {
		// Each of the four keys is required; the target is filled in place and returned so the
		// caller can choose the concrete rectangle type.
		final double x = json.getDouble(KEY_RECT_X);
		final double y = json.getDouble(KEY_RECT_Y);
		final double w = json.getDouble(KEY_RECT_WIDTH);
		final double h = json.getDouble(KEY_RECT_HEIGHT);
		target.setRect( x, y, w, h );
		return target;
	}

	/**
	 * Legacy format, encoding PictureCropData as comma separated list.
	 * @param cropData Crop data object to serialize
	 * @return comma separated crop data, null if no selection is set
	 */
	public static String serializeLegacy( final PictureCropData cropData ) {
		final Rectangle2D selection = cropData.getSelection();
		if ( selection == null ) {
			return null;
		}

		// Double.toString can produce forms like 1.0E10 and never uses commas, so the comma stays
		// a safe separator.
		final String x = Double.toString( selection.getX() );
		final String y = Double.toString( selection.getY() );
		final String width = Double.toString( selection.getWidth() );
		final String height = Double.toString( selection.getHeight() );
		final String degree = Integer.toString( cropData.getImageRotation() );
		final String flipped = Boolean.toString( cropData.isImageFlipped() );

		// The order is fixed and must match the indexes read by deserializeLegacy; focus is not
		// part of this format.
		final List<String> cropDataStrings = Arrays.asList( x, y, width, height, degree, flipped );
		return StringUtil.implode( cropDataStrings, "," );
	}

	/**
	 * Parses the legacy format, which is a list of comma separated values.
	 *
	 * @return CropData object, null if input is {@code null} or it does not contain data
	 */
	public static PictureCropData deserializeLegacy( final String cropData ) {
		if (cropData == null || cropData.isEmpty()) {
			return null;
		}

		final List<String> cropDataStrings = StringUtil.explode( cropData, "," );
		// Four values give only the selection; six add rotation and flip; five or more than six
		// keep only the selection.
		if ( cropDataStrings.size() >= 4 ) {
			final PictureCropData data = new PictureCropData();

			final Rectangle2D.Double selection = new Rectangle2D.Double();

			// A value that is not a number throws NumberFormatException, which is not caught here.
			final double x = Double.parseDouble( cropDataStrings.get( 0 ) );
			final double y = Double.parseDouble( cropDataStrings.get( 1 ) );
			final double width = Double.parseDouble( cropDataStrings.get( 2 ) );
			final double height = Double.parseDouble( cropDataStrings.get( 3 ) );

			selection.setRect( x, y, width, height );

			data.setSelection( selection );

			if ( cropDataStrings.size() == 6 ) {
				data.setImageRotation( Integer.parseInt( cropDataStrings.get( 4 ) ) );
				// Boolean.parseBoolean never throws and reads any text other than "true", ignoring
				// case, as false.
				data.setImageFlipped( Boolean.parseBoolean( cropDataStrings.get( 5 ) ) );
			}

			return data;
		} else {
			// Fewer than four values are rejected, and the parsed list is included in the message.
			throw new IllegalArgumentException( "Invalid PictureCropData data string: " + cropDataStrings );
		}
	}
}
