/*
 * One text-to-text step applied to a stack trace string.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

public interface StackTraceCleanup {
    String cleanup(final String stackTrace);
}
