/*
 * Drops every line that holds only optional leading whitespace plus "at line N" or "at Line N",
 * then returns the remaining lines joined by newlines and trimmed.
 */
package de.galbevo.firstspirit.report.stacktrace.join;

import de.galbevo.common.io.IoUtil;

import java.util.Scanner;
import java.util.regex.Pattern;

public class BeanShellJoiner implements StackJoiner {

    private static final Pattern PATTERN = Pattern.compile("^\\s*at [lL]ine \\d+");

    public String join(final String stackTrace) {
        final StringBuilder buffer = new StringBuilder();

        final Scanner scanner = new Scanner(stackTrace);
        try {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();

                if (!PATTERN.matcher(line).matches()) {
                    buffer.append(line).append('\n');
                }
            }
        } finally {
            IoUtil.safeClose(scanner);
        }
        return buffer.toString().trim();
    }
}
