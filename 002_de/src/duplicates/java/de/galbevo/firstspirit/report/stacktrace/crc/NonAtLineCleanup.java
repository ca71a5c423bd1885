package de.galbevo.firstspirit.report.stacktrace.crc;

import java.util.regex.Pattern;

/**
 * Sorgt dafür, dass Zeichen außerhalb des regulären Stacktraces nicht mit angegeben werden.
 * Zb. HIBERNATE ERROR Fehlerzeilen usw.
 */
public class NonAtLineCleanup implements StackTraceCleanup {
    /**
     * Matches only a bare Derby error code such as "ERROR 42Y55" once a trailing colon is cut; any
     * message text after it fails the full match.
     */
    private static final Pattern DERBY_SQL_PATTERN = Pattern.compile("^ERROR \\p{Alnum}*");
    private static final String W_T_F = "W.T.F";

    @Override
    public String cleanup(final String stackTrace) {
        return cleanup(stackTrace, false);
    }

    /**
     * With messageLines set, the looser line test is used; this is the single retry of one
     * cleanup call.
     */
    private String cleanup(final String stackTrace, final boolean messageLines) {
        final StringBuilder buf = new StringBuilder();
        int i = 0;
        final String[] split = stackTrace.split("\n");
        // Marker for "no header line found yet"; it is also written out when a non-at line comes
        // before any valid header.
        String firstLine = W_T_F;
        boolean atMode = false;
        for (String line : split) {
            // Lines are trimmed here, but addNonAtLine checks the untrimmed array, so its tab
            // checks see the raw indentation.
            line = line.trim();
            if (messageLines ? isValidMessageLine(line) : isValidExceptionLine(line))
                firstLine = line;
            if (!line.isEmpty()) {
                // Header lines are written only before the first at-line; after that, only
                // at-lines are kept.
                if (!atMode && addNonAtLine(split, i)) {
                    buf.append(firstLine).append('\n');
                } else if (line.startsWith("\tat ") || line.startsWith("at ")) {
                    atMode = true;
                    buf.append('\t').append(line).append('\n');
                }
            }
            i++;
        }
        // With no header found, the cleanup runs once more and then accepts any line that does not
        // start with "at".
        if (W_T_F.equals(firstLine) && !messageLines) {
            return cleanup(stackTrace, true);
        }
        return buf.toString();
    }

    /**
     * Special part of a Derby message:
     *
     * ERROR 42Y55: Die Objektnummer '?' konnt nicht entfernt werden, weil sie in der Spalte 'AUTHID' aus '?' existiert.
     */
    private static boolean isValidDerbySqlErrorLine(String line) {
        // An empty or null line is never a Derby line; a trailing colon is cut before the pattern
        // match.
        if (line != null && !line.isEmpty()) {
            char lastChar = line.charAt(line.length() -1);
            if (lastChar == ':') {
                line = line.substring(0, line.length() -1);
            }
            if (DERBY_SQL_PATTERN.matcher(line).matches()) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * <p>Dies ist die gleiche Methode wie {@link #isValidMessageLine(String)} nur dass hier nicht alles als wahr angenommen wird sondern nur Zeilen, die wie der Anfang einer Exception aussehen.</p><br>
     *
     * <p>Es gibt drei unterschiedliche Arten von Strings, die ausgewertet werden können.</p>
     * <ol>
     *     <li>Reguläre Exception Ausgaben
     *     <ul>
     *         <li>at.evolvec.common.crc.sqlstmt.IObjectNumberConsumer.beginConsuming(IObjectNumberConsumer.java:63)</li>
     *         <li>at de.galbevo.firstspirit.util.CrcBuilderDelegate.addObjectNumberStatement(CrcBuilderDelegate.java:74)</li>
     *     </ul>
     * </li>
     * <li>Nicht gesammelte Zeilen, bei denen nicht vorgesehen ist, dass hier lange text steht.
     * <ul>
     *     <li>org.hibernate.exception.GenericJDBCException: could not execute query using native SQL</li>
     *     <li>Caused by: java.sql.SQLException: ORA-00001: Unique Constraint violated</li>
     * </ul>
     * </li>
     * <li>Derby sql messages.
    *   <li>ERROR 42Y55: Die Objektnummer '?' konnt nicht entfernt werden, weil sie in der Spalte 'AUTHID' aus '?' existiert.</li>
     *
     * </ol>
     */
    public static boolean isValidExceptionLine(final String line) {
        if (line != null && !line.isEmpty()) {
            char lastChar = line.charAt(line.length() -1);
            String newLine = line;
            if (lastChar == ':') {
                newLine = line.substring(0, line.length() -1);
            }
            try {
                // Loading the class may run its static initialiser, and it depends on what this
                // classloader can see.
                Class.forName(newLine);
                return true;
            } catch (ClassNotFoundException e) {
                return newLine.matches("^[a-zA-Z.]*(?!java)")
                        || isValidDerbySqlErrorLine(newLine);
            }
        } else {
            return false;
        }
    }

    /**
     * Liest hier nur alles aus, was dann irgendwie valide ist.
     */
    private static boolean addNonAtLine(final String[] stack, final int line) {
       final String currentLine = stack[line];
	    // The last line has no successor and is never treated as a header.
	    final String nextLine = line < stack.length -1 ? stack[line + 1] : null;
	    // The prevLine condition is never true for a valid index, so prevLine is always null here.
	    final String prevLine = line < 0 ? stack[line -1] : null;
        if (nextLine == null) {
            return false;
        }
        // A line counts as a header only if it is not an at-line itself, is not empty, and is
        // followed directly by an at-line.
        return !currentLine.startsWith("\tat ") && !currentLine.startsWith("at ")
                        && (nextLine.startsWith("\tat ") || nextLine.startsWith("at "))
                        && !currentLine.isEmpty() && !"\n".equals(currentLine)
                        && (prevLine == null  || !prevLine.startsWith("\tat ") || !prevLine.startsWith("at "));
    }

    /**
     * Looser retry test: any non-empty line that does not start with "at" passes, even
     * "attribute..." is rejected by the prefix.
     */
    private static boolean isValidMessageLine(String line) {
        return !line.startsWith("at") && !line.startsWith("\tat") && !line.isEmpty();
    }
}
