package de.galbevo.firstspirit.report.stacktrace.crc;

/**
 * Goes through all stack trace lines and removes the trailing digits from generated class names
 * like "GeneratedMethodAccessor12345" and "$Proxy12", and drops the proxy package prefix.
 * <p>
 * Additionally, numbers in strings like "class$123$456" are removed.
 */
public class ClassNameCleanup implements StackTraceCleanup {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String cleanup( String stackTrace ) {
		final StringBuilder buf = new StringBuilder();
		for ( String line : stackTrace.split( "\n" ) ) {
			// Remove generated accessor and proxy numbers
			if ( line.matches( "^\\s*at .*" ) ) {
				// For example "sun.reflect.GeneratedMethodAccessor12345" becomes
				// "sun.reflect.GeneratedMethodAccessor".
				line = line.replaceAll( "(\\ssun\\.reflect\\.Generated\\w*Accessor)\\d+", "$1" );
				line = line.replaceAll( "(\\$Proxy)\\d+", "$1" );
				// The proxy package is removed only when whitespace precedes it, so "at
				// com.sun.proxy.$Proxy" becomes "at $Proxy".
				line = line.replaceAll( "(\\s)(com\\.)?sun\\.proxy\\.(\\$Proxy)", "$1$3" );
				// Runs after the proxy rules and strips digits after every "$", for example
				// "class$123$456" becomes "class$$".
				line = line.replaceAll( "(\\$)\\d+", "$1" );
			}
			buf.append( line ).append( '\n' );
		}
		return buf.toString();
	}
}
