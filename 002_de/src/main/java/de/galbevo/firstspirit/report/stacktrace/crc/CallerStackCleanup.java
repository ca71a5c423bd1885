package de.galbevo.firstspirit.report.stacktrace.crc;

import de.galbevo.common.StringUtil;

import java.util.Locale;
import java.util.Scanner;

/**
 * Removes the caller stack trace if there is a additional cause in the trace.
 */
public class CallerStackCleanup implements StackTraceCleanup {

	private static final String CALLER_STACK = "de.galbevo.common.base.control.CallerStack";


	@Override
	public String cleanup( String stackTrace ) {
		final Scanner scanner = new Scanner( stackTrace );

		final StringBuilder cleanStackTrace = new StringBuilder();
		// Once a CallerStack line is seen, every line is skipped until the next "Caused by:" line
		// that does not mention CallerStack.
		Boolean hasCallerStack = false;
		while ( scanner.hasNextLine() ) {
			String line = scanner.nextLine();
			if ( line.contains( CALLER_STACK ) ) {
				hasCallerStack = true;
			}

			if( hasCallerStack ) {
				if ( StringUtil.containsIgnoreCase( line, "Caused by:" ) && !line.contains( CALLER_STACK ) ) {
					cleanStackTrace.append( line );
					// A "Caused by:" line carrying a cause throws away everything collected so far. The
					// output then restarts with the text left after the prefix; a bare prefix line is
					// kept as it is.
					if(line.equalsIgnoreCase( "Caused by:" ) ) {
						cleanStackTrace.append( '\n' );
					} else {
						// we must replace the caused by
						cleanStackTrace.delete( 0, cleanStackTrace.length() );
						line = line.replace( "Caused by:", "" ).trim();
						line = line.replace( "Caused by:".toLowerCase(Locale.ENGLISH), "" ).trim();
						cleanStackTrace.append( line ).append( '\n' );
					}
					hasCallerStack = false;
				}
			}else {
				cleanStackTrace.append( line ).append( '\n' );
			}
		}
		// The trim removes the trailing newline that the append loop leaves behind.
		return cleanStackTrace.toString().trim();
	}
}
