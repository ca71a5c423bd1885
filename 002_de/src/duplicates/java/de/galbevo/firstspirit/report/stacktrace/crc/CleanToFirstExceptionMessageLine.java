package de.galbevo.firstspirit.report.stacktrace.crc;

import de.galbevo.common.function.UnaryFunction;

import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Drops everything before the first frame line except the most recent exception line found, so
 * that leading log noise does not affect the CRC.
 */
class CleanToFirstExceptionMessageLine implements StackTraceCleanup {

	private static final Pattern EXCEPTION_MATCHING_PATTERN = Pattern.compile( "^([\\S]*\\.)(.*)" );

	private UnaryFunction<String, String> _validExceptionLineFunction = new UnaryFunction<String, String>() {
		@Override
		public String invoke( final String line ) {
			return isValidExceptionLine( line );
		}
	};
	/**
	 * Set during the retry and reset afterwards, so each call retries at most once and later
	 * calls start again with the exception line function.
	 */
	private boolean _alreadyRetried;

	@Override
	public String cleanup( String stackTrace ) {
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
					final String validExceptionLine = _validExceptionLineFunction.invoke( line );
					if ( validExceptionLine != null ) {
						exceptionLine = validExceptionLine;
					}
				}
			} else {
				stringBuilder.append( line ).append( '\n' );
			}
			lastLine = line;
		}
		// If no exception line was found, the input is scanned once more with the lenient rule:
		// any non-empty line that is not a frame counts.
		if ( exceptionLine.isEmpty() && !_alreadyRetried ) {
			_alreadyRetried = true;
			final UnaryFunction<String, String> exceptionLineFunction = _validExceptionLineFunction;
			// find a line without at and not empty
			_validExceptionLineFunction = new UnaryFunction<String, String>() {
				@Override
				public String invoke( final String line ) {
					return isValidMessageLine( line );
				}
			};
			final String result = cleanup( stackTrace );
			_validExceptionLineFunction = exceptionLineFunction;
			_alreadyRetried = false;
			return result;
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
