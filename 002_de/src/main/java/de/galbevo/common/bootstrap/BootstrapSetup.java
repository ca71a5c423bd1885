package de.galbevo.common.bootstrap;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Base64;
import de.galbevo.common.io.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

/**
 * Separated and enhanced command line handling to allow parsing of application parameters.
 * The methods in this class contain the logic to encode and compress parameters into a
 * single String value.
 */
public class BootstrapSetup {
	/**
	 * Argument followed by zero or more key-value pairs to be set as system properties.
	 * Parameter pairs must be encoded with {@link #parameters2String} first and
	 * can be decoded back into a map with {@link #string2Parameters}.
	 */
	public static final String ARGUMENT_SYSTEM_PROPERTIES = "--system-properties";

	/**
	 * Marks a compressed value; string2Parameters inflates only input that starts with it.
	 */
	private static final String COMPRESSED_ARGUMENTS_PREFIX = "FS-";
	private static final String ENCODING = "UTF-8";
	private static final char QUOTE_MARKER = '\\';
	private static final char ARGUMENTS_SEPARATOR = ';';
	private static final char KEY_VALUE_SEPARATOR = '=';

	// minimum length of the serialized parameters before compression is applied
	private static final int COMPRESSION_LIMIT = 60;

	/**
	 * Applies system properties encoded in leading arguments and sets up the bootstrap.
	 *
	 * @param args  command line arguments
	 * @return the loaded bootstrap
	 */
	public static Bootstrap setup(final String[] args) {
		// Only a leading pair of the option and a value is recognised; the option anywhere else
		// counts as a resource name.
		String[] arguments = args;

		// automatically apply system properties encoded in extra arguments
		if (arguments.length >= 2 && ARGUMENT_SYSTEM_PROPERTIES.equals(arguments[0])) {
			final String encoded = arguments[1];
			// Both consumed arguments are dropped so they are not treated as resource names.
			arguments = Arrays.copyOfRange(arguments, 2, arguments.length);

			applySystemProperties(encoded);
		}
		return Bootstrap.setup(arguments);
	}

	/**
	 * This decodes the given parameters and sets them as system properties.
	 *
	 * @param encoded the encoded parameters
	 */
	private static void applySystemProperties(final String encoded) {
		try {
			final Map<String, String> parameters = string2Parameters(encoded);
			for (final Map.Entry<String, String> property : parameters.entrySet()) {
				System.setProperty(property.getKey(), property.getValue());
			}
		} catch (final Exception e) {
			// A badly encoded value only logs a warning and startup goes on; properties already
			// set by then stay set.
			Logging.logWarning("Wrong encoded value '" + encoded + "' for argument " + ARGUMENT_SYSTEM_PROPERTIES + ": " + e, e, BootstrapSetup.class);
		}
	}

	/**
	 * This serializes the parameter key/value pairs to a string.
	 *
	 * @param parameters parameter to compress
	 * @param compress whether to compress as well
	 * @return the compressed parameter string
	 */
	public static String parameters2String(final Map<String, String> parameters, final boolean compress) throws IllegalStateException {
		// Serialize...
		final StringBuilder sb = new StringBuilder();
		// Keys are sorted so the same map always serializes to the same string.
		final Set<String> keys = new TreeSet<>(parameters.keySet());
		for (final String key : keys) {
			// Blank keys are dropped; a null value fails in quote.
			if (key.trim().isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(ARGUMENTS_SEPARATOR);
			}
			sb.append(quote(key));
			sb.append(KEY_VALUE_SEPARATOR);
			sb.append(quote(parameters.get(key)));
		}

		// ... and compress, _if_ we wanted to and if there is anything worth compressing
		if (compress && sb.length() > COMPRESSION_LIMIT) {
			DeflaterOutputStream dOut = null;
			try {
				final ByteArrayOutputStream bout = new ByteArrayOutputStream();
				dOut = new DeflaterOutputStream(bout);
				dOut.write(sb.toString().getBytes(ENCODING));
				// Closed before reading the buffer so the deflater writes its final block.
				dOut.close();

				return COMPRESSED_ARGUMENTS_PREFIX + Base64.encode(bout.toByteArray(), false);
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			} finally {
				IoUtil.safeClose(dOut);
			}
		} else {
			return sb.toString();
		}
	}

	/**
	 * This deserializes the parameter key/value pairs from a string.
	 *
	 * @param string the encoded string
	 * @return a map of key/value parameter pairs
	 */
	public static Map<String, String> string2Parameters(String string) {
		// A plain value that happens to begin with this prefix is wrongly taken as compressed.
		if (string.startsWith(COMPRESSED_ARGUMENTS_PREFIX)) {
			InflaterOutputStream iOut = null;
			try {
				final ByteArrayOutputStream bout = new ByteArrayOutputStream();
				iOut = new InflaterOutputStream(bout);
				iOut.write(Base64.decode(string.substring(COMPRESSED_ARGUMENTS_PREFIX.length())));
				iOut.close();

				string = new String(bout.toByteArray(), ENCODING);
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			} finally {
				IoUtil.safeClose(iOut);
			}
		}

		// Deserialize...
		final Map<String, String> result = new HashMap<>();
		for (final String arg : explode(string, ARGUMENTS_SEPARATOR)) {
			final List<String> keyValue = explode(arg, KEY_VALUE_SEPARATOR);
			// Segments without exactly one unquoted '=' are dropped silently, such as "a" or
			// "a=b=c".
			if (keyValue.size() == 2) {
				result.put(unquote(keyValue.get(0)), unquote(keyValue.get(1)));
			}
		}
		return result;
	}

	/**
	 * Adds QUOTE_MARKER before
	 * (a) any ARGUMENTS_SEPARATOR
	 * (b) any KEY_VALUE_SEPARATOR
	 * (c) any QUOTE_MARKER
	 *
	 * @param string - value to quote
	 * @return quoted string
	 */
	private static String quote(final String string) {
		final StringBuilder sb = new StringBuilder(string);
		for (int i = 0; i < sb.length(); i++) {
			final char c = sb.charAt(i);
			switch (c) {
				case ARGUMENTS_SEPARATOR:
				case KEY_VALUE_SEPARATOR:
				case QUOTE_MARKER:
					sb.insert(i, QUOTE_MARKER);
					// Skips the original character so it is not quoted a second time; "a=b"
					// becomes "a\=b".
					i += 1;
					break;
				default:
					// keep everything else as is...
			}
		}
		return sb.toString();
	}

	/**
	 * Removes QUOTE_MARKER before
	 * (a) any ARGUMENTS_SEPARATOR
	 * (b) any KEY_VALUE_SEPARATOR
	 * (c) any QUOTE_MARKER
	 *
	 * @param string - quoted value
	 * @return unquoted string
	 */
	private static String unquote(final String string) {
		final StringBuilder sb = new StringBuilder(string);
		for (int i = 0; i < sb.length(); i++) {
			final char c2 = sb.charAt(i);
			if (i > 0) {
				switch (c2) {
					case ARGUMENTS_SEPARATOR:
					case KEY_VALUE_SEPARATOR:
					case QUOTE_MARKER:
						// ...to check if the marker we got was a QUOTE_MARKER inserted during quoting
						// or an original marker. If it was a QUOTE_MARKER insertion, remove it.
						final char c1 = sb.charAt(i - 1);
						if (c1 == QUOTE_MARKER) {
							// After deleting, the escaped character moves to index i, so the next
							// step compares it with its successor. A pair of backslashes thus
							// becomes a single one, and the character after it is left alone.
							sb.deleteCharAt(i - 1);
						}
						break;
					default:
						// keep everything else as is...
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Splits a string on the given separator character whilst taking QUOTE_MARKER
	 * into account: separators quoted by a QUOTE_MARKER do not split.
	 *
	 * @param string let's explode
	 * @param separator split at
	 * @return list of segments
	 */
	private static List<String> explode(final String string, final char separator) {
		final List<String> result = new ArrayList<>();
		int lastPos = -1;
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) == separator) {
				// count the QUOTE_MARKERs directly before the separator; an odd count quotes it
				int markers = 0;
				// Counts consecutive backslashes; an even run escapes itself, so ";" preceded by
				// two backslashes still splits.
				while (i - markers > 0 && string.charAt(i - markers - 1) == QUOTE_MARKER) {
					markers++;
				}
				if (markers % 2 == 1) {
					// character sequence: <a> \ <sep>
					// ignore this separator...
					continue;
				} else {
					result.add(string.substring(lastPos + 1, i));
					lastPos = i;
				}
			}
		}
		// The last segment is always added, so an empty input gives one empty segment.
		result.add(string.substring(lastPos + 1));
		return result;
	}
}
