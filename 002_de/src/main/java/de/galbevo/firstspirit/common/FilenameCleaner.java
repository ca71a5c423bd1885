package de.galbevo.firstspirit.common;

import de.galbevo.common.util.Pair;

import java.util.Locale;

/**
 * <p>
 * Static utility class to encode names, so they can be stored as files
 * or filename parts for example.
 * </p><p>
 * Also has methods to translate extensions (aka file postfix)
 * and extract postfix properly.
 * </p>
 *
 */
public class FilenameCleaner
{
	public static final String ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG" +
		"HIJKLMNOPQRSTUVWXYZ_";

	public static final String ALLOWED_CHARS_WITH_MINUS = ALLOWED_CHARS + '-';

	public static final String ALLOWED_CHARS_WITH_DOT_AND_MINUS = ALLOWED_CHARS + "-.";
	public static final String ALLOWED_CHARS_WITH_DOT = ALLOWED_CHARS + '.';

	public static final String ALLOWED_CHARS_WITH_DOT_AND_AT = ALLOWED_CHARS_WITH_DOT + '@';

	/**
	 * Converts the given string to a string with only letters, digits, underscores, minus and dot.
	 * All characters that are not allowed will be replaced by underscore.
	 * The result is converted to lower case (US-ASCII).
	 */
	public static String makeClean(String value) {
		return makeCleanWithoutCaseChange(value).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Converts the given string to a string with only letters, digits, underscores, minus and dot.
	 * All characters that are not allowed will be replaced by underscore.
	 */
	public static String makeCleanWithoutCaseChange(String value) {
		return makeCleanWithoutCaseChange(value, true);
	}

	/**
	 * Converts the given string to a string with only letters, digits, underscores, minus and dot.
	 * All characters that are not allowed will be replaced by underscore.
	 */
	public static String makeCleanWithoutCaseChange(String stringToClean, boolean stripPackagePrefix) {
		// Null yields an empty string instead of an exception; the other make* methods do not
		// guard against null here.
		if(stringToClean == null) return "";
		// Runs before the character loop, so the '@' is not turned into an underscore first and
		// the pool suffix can still be found and dropped.
		if(stripPackagePrefix) stringToClean = stripPackagePoolNames(stringToClean);
		StringBuilder output = new StringBuilder(stringToClean.length());
		for ( int i = 0; i < stringToClean.length(); i++ ) {
			char ch = stringToClean.charAt(i);
			// Only ASCII letters, digits, underscore, minus and dot pass, so "a b@c" with
			// stripping becomes "a_b"; without stripping it becomes "a_b_c".
			if ( ALLOWED_CHARS_WITH_DOT_AND_MINUS.indexOf(ch) >= 0 ) {
				output.append(ch);
			}
			else {
				output.append('_');
			}
		}
		return output.toString();
	}

	private static String stripPackagePoolNames(String value) {
		// Strip package pool name
		int atIndex = value.indexOf('@');
		// Cuts at the first '@', so "name@pool@x" becomes "name"; a leading '@' yields an empty
		// string.
		if (atIndex > -1) {
			return value.substring(0, atIndex);
		}
		return value;
	}

	/**
	 * Converts the given string to a basename of letters, digits, underscores, minus and dot.
	 */
	public static String makeBasename(String value) {
		value = stripPackagePoolNames(value);
		// Remove special chars
		value = StringUtil.removeSpecialChars(value);

		// Spaces become underscores before illegal characters are stripped, so words stay
		// separated instead of being joined.
		value = value.replace(' ', '_');

		// replace all illegal chars
		return StringUtil.stripIllegalChars(value, ALLOWED_CHARS_WITH_DOT_AND_MINUS);
	}

	/**
	 * Creates a "basename" of letters, digits, underscores and minus
	 * from the given value.
	 */
	public static String makeUidBasename(String value) {
		value = stripPackagePoolNames(value);
		// Remove special chars
		value = StringUtil.removeSpecialChars(value);

		value = value.replace(' ', '_');

		// replace all illegal chars
		return StringUtil.stripIllegalChars(value, ALLOWED_CHARS_WITH_MINUS);
	}

	/**
	 * Replaces umlauts and other special characters using {@link StringUtil#removeSpecialChars(String)}.
	 */
	public static String replaceUmlauts(String value) {
		return StringUtil.removeSpecialChars(value);
	}

	/**
	 * Replaces any unallowed character within the given string by an underscore.
	 */
	public static String cleanupSectionName(String source) {
		if (source == null) return "";
		StringBuilder builder = new StringBuilder(source.length());
		// Anything after the first '@' is kept unchanged
		String[] parts = source.split("@", 2);
		for (int i = 0; i < parts[0].length(); i++) {
			final char ch = parts[0].charAt(i);
			// The dot is not in this set, so "a.b" becomes "a_b".
			if (ALLOWED_CHARS_WITH_MINUS.indexOf(ch) >= 0) {
				builder.append(ch);
			}
			else {
				builder.append('_');
			}
		}
		if (parts.length == 2) {
			builder.append('@').append(parts[1]);
		}
		return builder.toString();
	}

	/**
	 * Converts a section name (aka uuid) into a legal filename.
	 */
	public static String makeFilename(String source) {
		// Drops the pool suffix first, so the '@' branch of cleanupSectionName never applies here.
		source = stripPackagePoolNames(source);
		return cleanupSectionName(source);
	}

	/**
	 * Translates a file extension (aka postfix) to an extension used
	 * for exchanging images: jpeg and jpg become jpg, tga stays tga,
	 * everything else becomes png.
	 */
	public static String getExtensionTranslated(String extension) {
		// A null extension is treated as jpg rather than falling through to png.
		if (extension == null) {
			return "jpg";
		}
		String ext = extension.toLowerCase(Locale.ENGLISH);
		if ("jpg".equals(ext) || "jpeg".equals(ext)) return "jpg";
		if ("tga".equals(ext)) return "tga";

		// use png for all other extensions
		return "png";
	}

	/**
	 * Extracts the name and the lower-cased extension of the given file name.
	 */
	public static Pair<String, String> calculateNameAndExtension(String fileName) {
		final int lastDot = fileName.lastIndexOf('.');
		// A dot at index 0 (".profile") or at the end ("a.") means there is no extension: the
		// whole name is returned with "". "A.JPG" gives ("A", "jpg"). A null file name throws.
		if (lastDot <= 0 || lastDot >= fileName.length() - 1) {
			return Pair.create(fileName, "");
		}
		String extension = fileName.substring(lastDot + 1).toLowerCase(Locale.ENGLISH);
		String name = fileName.substring(0, lastDot);
		return Pair.create(name, extension);
	}

	/**
	 * Reads the base and group name from the media name. The return value is
	 * a pair of base name and "package pool name".
	 * The media name has the following format:
	 * <i>mediabasename[_digits]][@poolname]</i>.
	 * The <i>[_digits]</i> part is removed from the name.
	 * <i>@poolname</i> is the optional package pool name.
	 */
	public static Pair<String, String> calculateBaseNameAndPostfix(String name) {
		int indexOfAt = name.indexOf('@');
		String baseName = name;
		String postFix = "";
		if (indexOfAt > -1) {
			// The postfix keeps the leading '@', so "img_3@pool" gives ("img", "@pool").
			postFix = name.substring(indexOfAt);
			baseName = name.substring(0, indexOfAt);
		}
		baseName = calculateBaseName(baseName);
		return Pair.create(baseName, postFix);
	}

	/**
	 * Read basename from name. Basename has the format <i>mediabasename[_digits]]</i>.
	 * The <i>[_digits]</i> part is removed from the name.
	 */
	private static String calculateBaseName(String name) {
		int index = name.lastIndexOf('_');
		// Only a trailing "_digits" part is removed: "img_12" becomes "img", while "img_1a" and
		// "img" are unchanged. "img_" becomes "img" too, because the loop has no digits to check.
		if (index < 0) return name;
		for (int i = index + 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < '0' || c > '9') return name;
		}
		return name.substring(0, index);
	}
}
