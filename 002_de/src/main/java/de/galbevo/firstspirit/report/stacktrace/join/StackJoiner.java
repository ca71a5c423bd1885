/*
 * A single text-to-text rewriting step that StackTraceJoiner chains over a trace.
 */
package de.galbevo.firstspirit.report.stacktrace.join;

interface StackJoiner {

    String join(final String stackTrace);

}
