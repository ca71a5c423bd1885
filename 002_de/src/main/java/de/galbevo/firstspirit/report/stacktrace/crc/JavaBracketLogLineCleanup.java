/*
 * Strips a leading "[java]" or "[JAVA]" marker from each line and trims the whole result.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

import java.util.Locale;

class JavaBracketLogLineCleanup implements StackTraceCleanup {
  private static final String JAVA = "[java]";

  @Override
  public String cleanup(String stackTrace) {
    final StringBuilder buffer = new StringBuilder();
    for (String line : stackTrace.split("\n")) {
      if (line.trim().startsWith(JAVA) || line.trim().startsWith(JAVA.toUpperCase(Locale.ENGLISH))) {
        line = line.trim();
        // The line is trimmed before the prefix is cut, so "  [java] \tat a.B.c()" becomes " \tat
        // a.B.c()". A mixed-case "[Java]" is left alone.
        buffer.append(line.substring(JAVA.length(), line.length())).append('\n');
      } else {
        buffer.append(line).append('\n');
      }
    }
    return buffer.toString().trim();
  }
}
