package de.galbevo.firstspirit.report.unscramble;

import de.galbevo.firstspirit.report.stacktrace.crc.NonAtLineCleanup;

import java.util.regex.Pattern;

/**
 * <b>Unscramble</b>
 * <p>
 * The main purpose of this class is parsing the given StacktraceText and validates the given input
 * to ensure a proper given Stacktrace format.
 */
public class Unscramble
{
	private static final Pattern EXCEPTION_MATCHING_PATTERN = Pattern.compile("^([\\S]*\\.)(.*)");

	public static final String AT = "\tat ";

	private Unscramble() {
		// hide utility class constructor
	}

	/**
	 * All relevant content Changes happens here.
	 *
	 * @param stackTrace
	 *           content
	 * @return the input normalized text
	 */
	public static String normalizeText(String stackTrace) {
		// Null, empty and the "No StackTrace found!" placeholder (any case) are returned
		// unchanged.
		if (stackTrace == null || stackTrace.isEmpty() || "No StackTrace found!".equalsIgnoreCase(stackTrace))
			return stackTrace;

		StringBuilder builder = new StringBuilder(stackTrace.length());

		// Re-splits a trace flattened onto one line by inserting a newline before each "at" that
		// follows a non-blank character and horizontal whitespace. "at line" and "at Line" are
		// left alone. For example, "Foo: x at a.B.c(B.java:1)" becomes "Foo: x" and "at
		// a.B.c(B.java:1)". The whitespace kept before the break is trimmed later by trimSuffix.
		stackTrace = stackTrace.replaceAll("(\\S[ \\t\\x0B\\f\\r]+)(at(?! [lL]ine)\\s+)", "$1\n$2");

		final String[] lines = stackTrace.split("\n");
		// A single line has nothing to rejoin, so it is returned as it came out of the split step,
		// without trimming.
		if (lines.length == 1)
			return stackTrace;
		boolean atLineFound = false;
		// While the builder holds no newline, this is the builder itself and not a snapshot, so it
		// also reflects later appends.
		CharSequence lastLine = null;
		boolean first = true;
		boolean inAuxInfo = false;
		for (String line : lines) {
			if (line.trim().startsWith("at"))
				atLineFound = true;

			// From the first "JNI global references" or "Heap" line on, every remaining line is
			// copied as is, only right-trimmed. A single blank line separates this section from
			// what comes before.
			if (!inAuxInfo && (line.startsWith("JNI global references") || "Heap".equals(line.trim()))) {
				builder.append('\n');
				inAuxInfo = true;
			}
			if (inAuxInfo) {
				builder.append(trimSuffix(line)).append('\n');
			}
			else {
				// A line that does not start a new entry is appended to the current output line
				// with no separator, which rejoins wrapped lines.
				if (!first && mustHaveNewLineBefore(line, String.valueOf(lastLine))) {
					builder.append('\n');
				}
				final int i = builder.lastIndexOf("\n");
				lastLine = i == -1 ? builder : builder.subSequence(i + 1, builder.length());
				// Rejoins an "at" that was split from its frame. For example, "\tat" followed by
				// "a.B.c(B.java:1)" becomes "\tat a.B.c(B.java:1)".
				if (lastLine.toString().matches("\\s*at") && !line.matches("\\s+.*")) {
					builder.append(' ');
				}
				builder.append(trimSuffix(line));
				if (mustHaveNewLineAfter(line)) {
					builder.append('\n');
				}
				first = false;
			}
		}
		// No line starts with "at", so the frames are taken to lack their prefix. They are rebuilt
		// with "\tat " and normalized again, and the first-pass result is discarded when any line
		// was rebuilt.
		if (!atLineFound) {
			StringBuilder result = new StringBuilder();
			boolean firstInResult = true;
			boolean rebuilt = false;
			for (String line : lines) {
				// The first line stays as the header. Lines that start an entry on their own, or
				// already carry "at" or "Caused by:", keep their text.
				if (!firstInResult && !mustHaveNewLineBefore(line, null) && !line.trim().startsWith("at") && !line.trim().startsWith("Caused by:")) {
					line = String.format("%s%s", AT, line.trim());
					rebuilt = true;
				}
				firstInResult = false;
				result.append(line).append('\n');
			}
			if (rebuilt) {
				builder.delete(0, builder.length());
				builder.append(normalizeText(result.toString()));
			}
		}

		return builder.toString();
	}

	/**
	 * Strips trailing characters <= ' ', which includes a CR left over from CRLF input. The same
	 * instance is returned when nothing is stripped.
	 */
	private static String trimSuffix(final String line) {
		int len = line.length();
		while (0 < len && line.charAt(len - 1) <= ' ') {
			len--;
		}
		return len < line.length() ? line.substring(0, len) : line;
	}

	/**
	 * Check the conditions, if the current line must be followed by a newline
	 *
	 * @param line Current line to compare
	 * @return TRUE, if this is the case
	 */
	private static boolean mustHaveNewLineAfter(String line) {
		// Leading spaces and tabs are ignored. An all-whitespace line is left untouched, because
		// shiftForward then returns its length.
		final int nonWs = shiftForward(line, 0, " \t");
		if (nonWs < line.length()) {
			line = line.substring(nonWs);
		}
		if (line.startsWith("FSVersion=") && !line.endsWith("\n")) {
			return true;
		}

		return false;
	}

	/**
	 * Check the conditions, if the current line must have a newline before
	 *
	 * @param line Current line to compare
	 * @return TRUE, if this is the case
	 */
	private static boolean mustHaveNewLineBefore(String line, final String lastLine) {
		final int nonWs = shiftForward(line, 0, " \t");
		if (nonWs < line.length()) {
			line = line.substring(nonWs);
		}


		// Two consecutive blank lines stay separated, and a line starting with a quote begins a
		// new entry. With a null lastLine, the blank-line rule never applies.
		if (line.isEmpty() && lastLine != null && lastLine.isEmpty() || line.startsWith("\"")) {
			return true;
		}

		// An FSVersion line is pushed onto its own line only when the previous line has text.
		if (line.startsWith("FSVersion=") && lastLine != null && !lastLine.isEmpty()) {
			return true;
		}

		if (line.startsWith("Client error:")) {
			return true;
		}

		// Matches the "... 12 more" trailer of a chained trace.
		if (line.matches("^\\s*... \\d+ more$")) {
			return true;
		}

		// After the leading whitespace is stripped, any line beginning with "at" starts a new
		// line.
		if (line.startsWith("at") || line.startsWith("\t") && !line.startsWith("at line") && !line.startsWith("at Line")) {
			return true;
		}
		if (line.startsWith("Caused")) {
			return true;
		}
		if (line.startsWith("- locked")) {
			return true;
		}
		if (line.startsWith("- waiting")) {
			return true;
		}
		if (line.startsWith("- parking to wait")) {
			return true;
		}
		if (line.startsWith("java.lang.Thread.State")) {
			return true;
		}
		if (line.startsWith("\"")) {
			return true;
		}

		return false;
	}

	/**
	 * Returns Offset of the first character which is not contained in 'chars' seen from left to right.
	 *
	 * @param buffer    StringBuilder/Buffer containing the characters
	 * @param offset    Offset in buffer where to start.
	 * @param chars     String containing the character set which shall be skipped.
	 * @return Offset    Offset of first character which is no whitespace.
	 * @see #shiftForward(CharSequence, int, int, String)
	 */
	private static int shiftForward(final CharSequence buffer, final int offset, final String chars) {
		return shiftForward(buffer, offset, buffer.length(), chars);
	}

	/**
	 * Returns Offset of the first character which is not contained in 'chars' seen from left to right.
	 *
	 * @param buffer      CharSequence containing the characters
	 * @param startOffset Offset in buffer where to start.
	 * @param endOffset   End offset (exclusive) when to stop the operation.
	 * @param chars       String containing the character set which shall be skipped.
	 * @return Offset    Offset of first character which is no whitespace, or endOffset if there is none.
	 */
	private static int shiftForward(final CharSequence buffer, final int startOffset, final int endOffset, final String chars) {
		// The scan is clamped to the buffer, but endOffset itself is returned when no character
		// outside chars is found. For example, ("  ab", 0, " \t") gives 2.
		final int limit = Math.min(endOffset, buffer.length());
		for (int offset = startOffset; offset < limit; ++offset) {
			final char c = buffer.charAt(offset);
			int i = 0;
			while (i < chars.length() && c != chars.charAt(i)) {
				++i;
			}
			if (i >= chars.length()) {
				return offset;
			}
		}
		return endOffset;
	}

	/**
	 * Validate the StackTrace.
	 *
	 * @param line The internalInputLine as trimmed inputText
	 * @return the exception class name, or null if the line is no valid exception line.
	 */
	private static String isValidExceptionLine(final String line) {
		int indexOf = findDelimiter(line);
		if (indexOf > -1) {
			String exceptionClassname = line.substring(0, indexOf);
			if (NonAtLineCleanup.isValidExceptionLine(exceptionClassname) && line.matches(EXCEPTION_MATCHING_PATTERN.pattern())) {
				return exceptionClassname;
			}
		}
		return null;
	}

	/**
	 * Cuts at the first ':', else at the first space, else at the end. For example,
	 * "java.io.IOException: x" gives 19.
	 */
	private static int findDelimiter(String line) {
		int i = line.indexOf(':');
		if (i == -1) {
			i = line.indexOf(' ');
		}
		if (i == -1) {
			i = line.length();
		}
		return i;
	}

}
