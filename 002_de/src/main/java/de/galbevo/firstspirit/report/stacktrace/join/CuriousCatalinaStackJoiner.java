/*
 * At construction, finds the first line shaped "Stacktrace: pkg.Type: ..." and keeps "pkg.Type"
 * plus a newline. process puts that text in front of a trace starting with "at". Other traces, and
 * all traces when no such line was found, pass through unchanged.
 */
package de.galbevo.firstspirit.report.stacktrace.join;

import de.galbevo.common.io.IoUtil;

import java.util.Scanner;

public class CuriousCatalinaStackJoiner {

    private static final String STACKTRACE = "Stacktrace: ";
    private static final String PATTERN = "^" + STACKTRACE + "[\\w\\$]+(\\.[\\w\\$]+)+(:).*";

    private String _buffer;

    public CuriousCatalinaStackJoiner(String stackTrace) {
        final Scanner scanner = new Scanner(stackTrace);
        try {
            String line;
            do {
                // Running out of lines returns early and leaves _buffer null, which turns process
                // into a pass-through.
                if(!scanner.hasNextLine()) {
                    return;
                }
                line = scanner.nextLine();
            } while (!line.matches(PATTERN));

            final int beginIndex = line.indexOf(STACKTRACE) + STACKTRACE.length();
            // Example: "Stacktrace: java.io.IOException: closed" yields "java.io.IOException\n".
            _buffer = line.substring(beginIndex, line.indexOf(':', beginIndex)) + '\n';
        } finally {
            IoUtil.safeClose(scanner);
        }
    }

    public String process(String stackTrace) {
        if(_buffer == null) {
            return stackTrace;
        }

        if(stackTrace.startsWith(StackTraceJoiner.AT)) {
            return new StringBuilder(stackTrace).insert(0, _buffer).toString();
        }
        return stackTrace;
    }
}
