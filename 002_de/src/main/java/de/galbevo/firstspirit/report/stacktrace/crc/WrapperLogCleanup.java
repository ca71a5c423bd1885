/*
 * Strips service wrapper log prefixes from a trace, then drops lines starting with STATUS or INFO
 * and trims the result.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WrapperLogCleanup implements StackTraceCleanup {

	private static final String STATUS = "STATUS";
    /**
     * The lazy ".*?" belongs only to the first alternative, so it deletes line text up to and
     * including "WrapperManager Word: "; the other two remove level, jvm number and timestamp
     * columns.
     */
    private static final Pattern PATTERN= Pattern.compile(".*?(WrapperManager [a-zA-Z]*: )|(((INFO)|(DEBUG)|(WARN)|(ERROR)) *\\| *jvm [0-9]* *\\| [0-9/]* [0-9:]* \\|)|(jvm [0-9]* *\\|[0-9/ ]* [0-9: ]*)");
	public static final String INFO = "INFO";

	@Override
    public String cleanup(String stackTrace) {
        Matcher matcher = PATTERN.matcher(stackTrace);
        stackTrace = matcher.replaceAll("");
        StringBuilder buffer = new StringBuilder();
        for (final String line : stackTrace.split("\n")) {
            if (!(line.startsWith(STATUS) || line.startsWith(INFO))) {
                buffer.append(line).append('\n');
            }
        }
        return buffer.toString().trim();
	}
}
