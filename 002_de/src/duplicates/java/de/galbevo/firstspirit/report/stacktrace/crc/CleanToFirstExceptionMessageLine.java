package de.galbevo.firstspirit.report.stacktrace.crc;

import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Drops everything before the first frame line except the most recent exception line found, so
 * that leading log noise does not affect the CRC.
 */
class CleanToFirstExceptionMessageLine implements StackTraceCleanup {

	private static final Pattern EXCEPTION_MATCHING_PATTERN = Pattern.compile( "^([\\S]*\\.)(.*)" );

	@Override
	public String cleanup( String stackTrace ) {
		// Retries at most once with message lines; each call starts again with the exception line
		// test.
		final String result = cleanup( stackTrace, false );
		return result != null ? result : cleanup( stackTrace, true );
	}

	/**
	 * @return the cleaned trace, or null if no exception line was found and messageLines is false
	 */
	private String cleanup( final String stackTrace, final boolean messageLines ) {
		final Scanner scanner = new Scanner( stackTrace );

		final StringBuilder stringBuilder = new StringBuilder();

		String exceptionLine = "";
		String lastLine = "";
		boolean atLineDetected = false;

		while ( scanner.hasNextLine() ) {
			final String line = scanner.nextLine();
			if ( !atLineDetected ) {
				// A frame line counts only after an exception line has been seen; before that,
				// "\tat" lines are passed to the line function instead.
				if ( line.startsWith( "\tat " ) && !exceptionLine.isEmpty() ) {
					// No line can start with both prefixes, so this condition is always true.
					if ( !line.startsWith( "\tat line" ) || !line.startsWith( "\tat Line" ) ) {
						atLineDetected = true;
						if ( !exceptionLine.isEmpty() ) {
							stringBuilder.append( exceptionLine ).append( '\n' );
						} else {
							stringBuilder.append( lastLine ).append( '\n' );
						}
						stringBuilder.append( line ).append( '\n' );
					}
				} else {
					final String validExceptionLine = messageLines ? isValidMessageLine( line ) : isValidExceptionLine( line );
					if ( validExceptionLine != null ) {
						exceptionLine = validExceptionLine;
					}
				}
			} else {
				stringBuilder.append( line ).append( '\n' );
			}
			lastLine = line;
		}
		// If no exception line was found, the caller scans the input once more with the lenient
		// rule: any non-empty line that is not a frame counts.
		if ( exceptionLine.isEmpty() && !messageLines ) {
			return null;
		}
		return stringBuilder.toString().trim();
	}

	private String isValidExceptionLine( final String line ) {
		final int indexOf = findDelimiter( line);
		if ( indexOf > -1 ) {
			final String exceptionClassname = line.substring( 0, indexOf );
			// The class name comes from the text before the first ':' or space. The line as a
			// whole must also contain a dot after a run of non-whitespace characters.
			if ( NonAtLineCleanup.isValidExceptionLine( exceptionClassname ) && line.matches( EXCEPTION_MATCHING_PATTERN.pattern() ) ) {
				return exceptionClassname;
			}
		}
		return null;
	}

	private int findDelimiter( final String line ) {
		int indexOf = line.indexOf( ':' );
		indexOf = ( indexOf == -1 ) ? line.indexOf( ' ' ) : indexOf;
		// With no delimiter, the whole line is treated as the class name.
		indexOf = ( indexOf == -1 ) ? line.length() : indexOf;
		return indexOf;
	}

	private String isValidMessageLine( final String line ) {
		if ( !line.startsWith( "at" ) && !line.startsWith( "\tat" ) && !line.isEmpty() ) {
			return line;
		}
		return null;
	}
}
