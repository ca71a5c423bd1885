package de.galbevo.firstspirit.server.mediamanagement.exif.formatter;

import com.google.common.base.CharMatcher;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifValueFormatter;

import java.io.UnsupportedEncodingException;

/**
 * Extracts the UserComment field from the EXIF section of a file. The embedded bytes will be converted into a string.
 */
public class ExifUserCommentValueFormatter implements ExifValueFormatter<String> {
	private static final Class<?> LOGGER = ExifUserCommentValueFormatter.class;
	// EXIF tag 0x9286: UserComment
	private static final int[] TAGS = new int[]{
			37510
	};

	@Override
	public String format(final Object rawValue, final FormField<?> formField) {
		// A String value is only normalized, never split into an 8 byte header and content.
		if (rawValue instanceof String) {
			final String stringValue = rawValue.toString();
			return XmlUtilities.normalizeText(stringValue);
		}

		// A null rawValue throws a NullPointerException here, since the String check above lets
		// null through.
		if (byte[].class.isAssignableFrom(rawValue.getClass())) {
			final byte[] bytes = (byte[]) rawValue;
			try {
				return getEncodedString(bytes);
			} catch (UnsupportedEncodingException e) {
				// The names in UserCommentEncoding are passed straight to new String, so an
				// unknown charset name ends up here as an unchecked exception.
				throw new RuntimeException(e);
			}
		}

		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("Unknown value type=" + rawValue.getClass(), LOGGER);
		}

		// Any other type falls back to its toString without normalization.
		return rawValue.toString();
	}

	@Override
	public String render(final Object formatted) {
		// A value that has already been formatted is passed through format again, with no form
		// field.
		return format(formatted, null);
	}

	@Override
	public Class<String> getValueType() {
		return String.class;
	}

	@findbugs.SuppressWarnings("EI_EXPOSE_REP")
	@Override
	public int[] getSupportedTags() {
		// The shared array is returned without copying, so callers must not modify it.
		return TAGS;
	}

	/**
	 * Takes an 8 byte encoding header followed by the comment text. Example: 12 bytes give an 8
	 * byte header and a 4 byte text decoded with the charset the header names.
	 */
	public static String getEncodedString(final byte[] exifRawBytes) throws UnsupportedEncodingException {
		String userComment;

		// Inputs of 1 to 8 bytes have no room for both a header and content, so they are decoded
		// as UTF-8 in full.
		if (exifRawBytes.length == 0) {
			// Valid case: if exif user comment is present, but empty
			userComment = "";
		} else if (exifRawBytes.length < 9) {
			// Pretty malformed exif comment, since it needs at least a 8 byte encoding definition and its content.
			userComment = new String(exifRawBytes, "UTF-8");
			userComment = XmlUtilities.normalizeText(userComment);
		} else {
			// Valid exif comment must have given 8 byte encoding definition
			final String exifEncodingDefinition = new String(exifRawBytes, 0, 8, UserCommentEncoding.US_ASCII.encoding());
			final UserCommentEncoding userCommentEncoding = UserCommentEncoding.encoding(exifEncodingDefinition);
			final byte[] userCommentRawBytes = ArrayUtil.copyOfRange(exifRawBytes, 8, exifRawBytes.length);

			userComment = new String(userCommentRawBytes, userCommentEncoding.encoding());
			userComment = XmlUtilities.normalizeText(userComment);
		}

		return userComment;
	}

	private enum UserCommentEncoding {
		US_ASCII("US-ASCII"),
		ASCII("ASCII"),
		JIS("JIS"),
		UNICODE("UNICODE"),
		UNDEFINED("UTF-8"),
		UNDEFINED_TEXT("UndefinedText");

		private final String _encoding;

		UserCommentEncoding(final String encoding) {
			_encoding = encoding;
		}

		String encoding() {
			return _encoding;
		}

		/**
		 * Maps the exif encoding definition to a {@link UserCommentEncoding}. If the exif has an undefined encoding
		 * identifier, it returns the {@link UserCommentEncoding#UNDEFINED} encoding.
		 * @param exifEncoding exif encoding definition according to the specification
		 * @return a valid java encoding
		 */
		static UserCommentEncoding encoding(final CharSequence exifEncoding) {
			if (exifEncoding != null) {
				for (final UserCommentEncoding userCommentEncoding : values()) {
					// Control characters such as trailing NULs in the header are trimmed before
					// comparing, and the comparison ignores case.
					final String cleanEncodingId = CharMatcher.javaIsoControl().trimFrom(exifEncoding);
					if (userCommentEncoding.encoding().equalsIgnoreCase(cleanEncodingId)) {
						return userCommentEncoding;
					}
				}
			}
			// A null header or an unknown one falls back to UTF-8.
			return UNDEFINED;
		}

		@Override
		public String toString() {
			return "UserCommentEncoding{" +
			       "_encoding='" + _encoding + '\'' +
			       "} " + super.toString();
		}
	}
}
