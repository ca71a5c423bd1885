/*
 * Drops a stack frame when its text contains "at Class_method_", built from the frame before it,
 * and keeps every other line.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes 'at' lines that contain the class and method signature of the preceding 'at' line.
 */
class MethodInvokerCleanup implements StackTraceCleanup {
	/**
	 * Requires exactly one whitespace character before "at". The lazy prefix picks the first
	 * Class.method pair followed by "(" or the line end, so "\tat com.x.Bar.run(Bar.java:5)" gives
	 * "Bar" and "run".
	 */
	private static final Pattern SIGNATURE = Pattern.compile( "^\\sat .*?([\\w\\d]+)\\.([\\w\\d\\$_]+)(\\(.*$|$)" );

	@Override
	public String cleanup( final String stackTrace ) {
		final StringBuilder buf = new StringBuilder();
		String signature = null;
		for ( String line : stackTrace.split( "\n" ) ) {
			if ( line.matches( "^\\s*at .*" ) ) {
				final String lastSignature = signature;
				final Matcher matcher = SIGNATURE.matcher( line );
				signature = null;
				if ( matcher.find() ) {
					signature = "at " + matcher.group( 1 ) + '_' + matcher.group( 2 ) + '_';
				}
				// E.g. after that frame, "\tat Bar_run_1.invoke(Unknown Source)" contains "at
				// Bar_run_" and is skipped.
				if ( ( lastSignature != null ) && line.contains( lastSignature ) ) {
					continue;
				}
			}
			buf.append( line ).append( '\n' );
		}
		return buf.toString();
	}
}
