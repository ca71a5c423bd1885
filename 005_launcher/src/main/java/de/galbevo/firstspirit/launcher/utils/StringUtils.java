package de.galbevo.firstspirit.launcher.utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common string utils for the launcher.
 *
 */
public class StringUtils {

	/**
	 * Escapes a string for use in HTML.
	 *
	 * @param string the string to escape
	 * @return an escaped string
	 */
	@NotNull
	public static String escapeHTML(@NotNull final String string) {
		// Every character above U+007F, along with the characters " < > &, is written as a decimal
		// entity, for example 'é' becomes "&#233;"; the single quote is not escaped.
		final StringBuilder sb = new StringBuilder(Math.max(16, string.length()));
		for (int i = 0; i < string.length(); i++) {
			final char c = string.charAt(i);
			if (c > '\u007f' || c == '"' || c == '<' || c == '>' || c == '&') {
				sb.append("&#").append((int) c).append(';');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@NotNull
	public static String getFormattedSize(final long size) {
		final int unit = 1024;
		// Negative sizes take this branch and are printed as they are, in bytes.
		if (size < unit) {
			return size + " B";
		}
		// The exponent is taken from the logarithm in base 1024, for example 1536 gives exp 1 and
		// a value of 1.5, formatted as "1.50 kB".
		final int exp = (int) (Math.log(size) / Math.log(unit));
		final String pre = "kMGTPE".charAt(exp - 1) + "";
		final double value = size / Math.pow(unit, exp);
		final long testValue = (long) value;
		// Whole values are printed without decimals, so 2048 becomes "2 kB".
		if (testValue == value) {
			return String.format("%.0f %sB", value, pre);
		}
		return String.format("%.2f %sB", value, pre);
	}

	@Nullable
	public static String notEmpty(@Nullable final String string) {
		return (string == null || string.isEmpty()) ? null : string;
	}

	@NotNull
	public static String truncate(@NotNull String text, int maxLength) {
		// The "..." is added after the cut, so the result can be up to three characters longer
		// than maxLength.
		if (text.length() > maxLength) {
			text = text.substring(0, Math.min(text.length(), maxLength));
			text += "...";
		}
		return text;
	}

}
