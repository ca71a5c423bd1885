/*
 * Turns a raw stack trace into a checksum. cleanup picks an ordered chain of StackTraceCleanup
 * steps for the ComputingType and runs them, then crc hashes the first getCrcLines lines of the
 * result with CRC32. The SIMILARITY types add steps that drop frames, including packages read once
 * from a resource file. A per-thread flag shared by compute and cleanup allows a single fallback
 * pass. cleanup retries on normalized text when everything was removed, and compute hashes the raw
 * trace when the cleaned one hashes to 0.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.EncodingUtil;
import de.galbevo.firstspirit.report.stacktrace.join.StackTraceJoiner;
import de.galbevo.firstspirit.report.unscramble.Unscramble;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * Utility class for computing the CRC checksum of an exception's stack trace.
 */
public class CrcComputing {
    private static final String PACKAGES_TO_REMOVE_FROM_TRACE_CONF = "packages_to_remove_from_trace.conf";
    /**
     * Per-thread guard against repeated fallback passes. compareAndSet(0, 1) succeeds only for the
     * outermost check, and each method resets the flag to 0 before returning. The static block
     * fills it only for the thread that loads the class, so other threads get theirs in the null
     * checks below.
     */
    private static final ThreadLocal<AtomicInteger> ENDLESS_CLEANUP_LOOP_DETECTION = new ThreadLocal<AtomicInteger>();

    static {
        ENDLESS_CLEANUP_LOOP_DETECTION.set( new AtomicInteger( 0 ) );
    }

    private static final Class<?> LOGGER = CrcComputing.class;
    /**
     * Package entries for RemovingPackagesCleanup; the list stays null if reading the resource
     * throws an IOException.
     */
    private static List<String> PACKAGES_TO_REMOVE_FROM_TRACE;

    static {
        InputStream inputStream = null;
        try {
            inputStream = CrcComputing.class.getResourceAsStream( PACKAGES_TO_REMOVE_FROM_TRACE_CONF );
            final String string = IoUtil.streamToString( inputStream, EncodingUtil.getJavaFormat( "ISO-8859-15" ) );
            // Double line breaks are collapsed and each '#' through the end of its line is
            // removed, then the text is split into one entry per line, e.g. "# core\ncom.x\n"
            // gives [com.x].
            PACKAGES_TO_REMOVE_FROM_TRACE = Arrays.asList( string.replaceAll( "\n\n", "\n" ).replaceAll( "#.*\n", "" ).split( "\n" ) );
        } catch ( IOException e ) {
            Logging.logWarning( "could not read config file: packages_to_remove_from_trace.conf", e, LOGGER );
        } finally {
            IoUtil.safeClose( inputStream );
        }
    }

    /**
     * Computes the CRC of given stack trace. <code>ComputingType</code> set to {@link ComputingType#IDENTITY}.
     *
     * @param stackTrace The stack trace.
     * @return The CRC of stack trace, or 0 for a null stack trace or on failure.
     */
    public static long compute( final String stackTrace ) {
        return compute( stackTrace, ComputingType.IDENTITY );
    }

    /**
     * Computes the CRC of given stack trace with the given <code>ComputingType</code>.
     *
     * @param stackTrace The stack trace.
     * @param type       The type of crc computing.
     * @return The CRC of stack trace, or 0 for a null stack trace or on failure.
     */
    public static long compute( final String stackTrace, ComputingType type ) {
        String stackTraceResult = stackTrace;
        try {
            if ( stackTraceResult == null ) {
                return 0;
            }
            stackTraceResult = cleanup( stackTraceResult, type );
            long crc = crc( stackTraceResult, type );
            if( ENDLESS_CLEANUP_LOOP_DETECTION.get() == null ) {
                ENDLESS_CLEANUP_LOOP_DETECTION.set( new AtomicInteger( 0 ) );
            }
            // compareAndSet runs first, so the flag is set even when no retry follows. An empty
            // cleaned trace hashes to 0 under CRC32, and in that case the raw input is hashed
            // instead, so an erased trace still gets a value from its own text.
            if ( ENDLESS_CLEANUP_LOOP_DETECTION.get().compareAndSet( 0, 1 ) && crc == 0L ) {
                crc = crc( stackTrace, type );
            }
            // Reset so the next compute on this thread can use its fallback again.
            ENDLESS_CLEANUP_LOOP_DETECTION.get().set( 0 );
            return crc;
        } catch ( Exception e ) {
            // make sure it fails in a graceful way
            Logging.logWarning( "Failed to compute CRC: " + e, e, CrcComputing.class );
            // This includes the NullPointerException that a null type raises in the switch of
            // cleanup.
            return 0L;
        }
    }

    /**
     * Do the cleanup of stackTrace based on computing type.
     *
     * @param stackTrace the exception for which to calculate the CRC value
     * @param type       the type of cleanup that should be done
     * @return the cleaned up stack trace
     */
    public static String cleanup( final String stackTrace, ComputingType type ) {
        String stackTraceResult = stackTrace;
        final Collection<StackTraceCleanup> cleanups = new ArrayList<StackTraceCleanup>();
        // Order matters, because each step receives the previous step's output.
        switch ( type ) {
            case UNTOUCHED:
                // UNTOUCHED skips every step, the final trim and the fallback pass, so the input
                // comes back exactly as given.
                return stackTraceResult;
            case IDENTITY:
                cleanups.add( new LastLineCleaner() );
                cleanups.add( new WrapperLogCleanup() );
                cleanups.add( new JavaBracketLogLineCleanup() );
                cleanups.add( new JunitBracketLogLineCleanup() );
                cleanups.add( new StackTraceJoiner() );
                cleanups.add( new WhitespaceCleanup() );
                cleanups.add( new CleanToFirstExceptionMessageLine() );
                cleanups.add( new SourceDetailCleanup( true ) );
                cleanups.add( new ClassNameCleanup() );
                break;
            // SIMILARITY runs the IDENTITY chain and then seven more steps, among them the
            // frame-dropping ConsecutiveMethodCallsCleanup and MethodInvokerCleanup.
            case SIMILARITY:
                cleanups.add( new LastLineCleaner() );
                cleanups.add( new WrapperLogCleanup() );
                cleanups.add( new JavaBracketLogLineCleanup() );
                cleanups.add( new JunitBracketLogLineCleanup() );
                cleanups.add( new StackTraceJoiner() );
                cleanups.add( new WhitespaceCleanup() );
                cleanups.add( new CleanToFirstExceptionMessageLine() );
                cleanups.add( new SourceDetailCleanup( true ) );
                cleanups.add( new ClassNameCleanup() );
                cleanups.add( new MoreCleanup() );
                cleanups.add( new ConsecutiveMethodCallsCleanup() );
                cleanups.add( new CallerStackCleanup() );
                cleanups.add( new MethodInvokerCleanup() );
                cleanups.add( new SourceDetailCleanup( false ) );
                cleanups.add( new RemovingPackagesCleanup( PACKAGES_TO_REMOVE_FROM_TRACE, type.getCleanupStartingLine() ) );
                cleanups.add( new StackoverflowCleanup() );
                break;
            case SIMILARITY_1:
            case SIMILARITY_2:
            case SIMILARITY_3:
            case SIMILARITY_4:
            case SIMILARITY_5:
            case SIMILARITY_10:
                cleanups.add( new LastLineCleaner() );
                cleanups.add( new WrapperLogCleanup() );
                cleanups.add( new JavaBracketLogLineCleanup() );
                cleanups.add( new JunitBracketLogLineCleanup() );
                cleanups.add( new CallerStackCleanup() );
                cleanups.add( new StackTraceJoiner() );
                cleanups.add( new WhitespaceCleanup() );
                cleanups.add( new CleanToFirstExceptionMessageLine() );
                cleanups.add( new SourceDetailCleanup( true ) );
                cleanups.add( new ClassNameCleanup() );
                cleanups.add( new MoreCleanup() );
                cleanups.add( new ConsecutiveMethodCallsCleanup() );
                cleanups.add( new MethodInvokerCleanup() );
                cleanups.add( new SourceDetailCleanup( false ) );
                cleanups.add( new RemovingPackagesCleanup( PACKAGES_TO_REMOVE_FROM_TRACE, type.getCleanupStartingLine() ) );
                cleanups.add( new StackoverflowCleanup() );
                break;
            default:
                throw new IllegalArgumentException( "Unknown ComputingType. type=" + type );
        }
        cleanups.add( new NonAtLineCleanup() );
        try {
            // If a step throws, the warning is logged and the result stays the unmodified input,
            // not a partly cleaned one.
            stackTraceResult = cleanup( stackTraceResult, cleanups );
        } catch ( Exception e ) {
            // make sure it fails in a graceful way
            Logging.logWarning( "Failed to cleanup stacktrace: " + e, e, CrcComputing.class );
        }
        if( ENDLESS_CLEANUP_LOOP_DETECTION.get() == null ) {
            ENDLESS_CLEANUP_LOOP_DETECTION.set( new AtomicInteger( 0 ) );
        }
        // Fallback pass: when a non-empty input was cleaned down to "", the whole chain reruns
        // once on Unscramble.normalizeText of the original. The nested call finds the flag at 1,
        // so it cannot retry again.
        if ( ENDLESS_CLEANUP_LOOP_DETECTION.get().compareAndSet( 0, 1 ) && stackTrace != null && !stackTrace.isEmpty() && stackTraceResult != null && stackTraceResult.isEmpty() ) {
            // unscramble only when the cleanup left nothing
            stackTraceResult = cleanup( Unscramble.normalizeText( stackTrace ), type );
        }
        // Reset on every exit that reaches here, including after the nested call has already reset
        // it.
        ENDLESS_CLEANUP_LOOP_DETECTION.get().set( 0 );
        return stackTraceResult;
    }

    /**
     * Returns the first numLines lines joined by '\n' and trimmed. Blank lines count toward the
     * limit before the trim, e.g. "\nA\nB" with 2 gives "A". A numLines of 0 or less gives "".
     */
    static String getNumberOfLines( final String stackTraceResult, final int numLines ) {
        final StringBuilder first_n_lines = new StringBuilder();
        String line;
        int lineCounter = 1;
        final BufferedReader bufferedReader = new BufferedReader( new StringReader( stackTraceResult ) );
        try {
            while ( ( line = bufferedReader.readLine() ) != null && lineCounter <= numLines ) {
                first_n_lines.append( line ).append( '\n' );
                lineCounter++;
            }
        } catch ( IOException e ) {
            Logging.logWarning( "Failed to read stacktrace: " + e, e, CrcComputing.class );
        }
        return first_n_lines.toString().trim();
    }

    @findbugs.SuppressWarnings( "DM_DEFAULT_ENCODING" )
    public static long crc( final String string, final ComputingType type ) {
        if ( string != null ) {
            final CRC32 crc32 = new CRC32();
            try {
                // Only the first getCrcLines lines are hashed, so SIMILARITY_1 on "E\n\tat
                // a.B.c(B.java)" hashes just "E".
                final String numberOfLines = getNumberOfLines( string, type.getCrcLines() );
                final byte[] bytes = numberOfLines.getBytes( "UTF-8" );
                crc32.update( bytes );
            } catch ( final UnsupportedEncodingException ignore ) {
                final byte[] bytes = string.getBytes();
                crc32.update( bytes );
            }
            return crc32.getValue();
        } else {
            return 0;
        }
    }

    /**
     * Runs the steps in iteration order, feeding each result into the next, then trims. A null
     * trace skips all steps and stays null.
     */
    private static String cleanup( final String stackTrace, final Iterable<StackTraceCleanup> cleanup ) {
        String stackTraceResult = stackTrace;
        if ( stackTraceResult != null ) {
            for ( final StackTraceCleanup entry : cleanup ) {
                stackTraceResult = entry.cleanup( stackTraceResult );
            }
            stackTraceResult = stackTraceResult.trim();
        }
        return stackTraceResult;
    }
}
