/*
 * Removes a "[junit]" or "[JUNIT]" prefix from every line that has one after leading whitespace,
 * leaves other lines unchanged, and trims the result.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

import java.util.Locale;

class JunitBracketLogLineCleanup implements StackTraceCleanup {
  private static final String JUNIT = "[junit]";

  @Override
  public String cleanup(String stackTrace) {
    final StringBuilder buffer = new StringBuilder();
    for (String line : stackTrace.split("\n")) {
      if (line.trim().startsWith(JUNIT) || line.trim().startsWith(JUNIT.toUpperCase(Locale.ENGLISH))) {
        line = line.trim();
        // The cut length is that of "[junit]", which the upper-case form shares, e.g. "[JUNIT]
        // Caused by: X" gives " Caused by: X".
        buffer.append(line.substring(JUNIT.length(), line.length())).append('\n');
      } else {
        buffer.append(line).append('\n');
      }
    }
    return buffer.toString().trim();
  }
}
