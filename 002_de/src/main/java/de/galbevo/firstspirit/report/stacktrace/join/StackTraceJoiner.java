/*
 * Runs the joining steps over a trace in a fixed order, each step getting the previous step's
 * output, and finishes with the Catalina header step. A null input returns null.
 */
package de.galbevo.firstspirit.report.stacktrace.join;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.report.stacktrace.crc.StackTraceCleanup;

import java.util.Arrays;
import java.util.List;

public class StackTraceJoiner implements StackTraceCleanup {

    public static final String CAUSED_BY = "Caused by:";
    public static final String AT = "at";

    public String join(final String stackTrace) {
        if(stackTrace == null) {
            return null;
        }

        // Built from the raw input before any step runs, so it finds the header line even if a
        // later step removes it.
        final CuriousCatalinaStackJoiner catalinaStackJoiner = new CuriousCatalinaStackJoiner(stackTrace);
        final List<StackJoiner> stackJoiners;

        // CausedByJoiner is added only when "Caused by:" occurs, ignoring case. It runs between
        // the line filter and the duplicate-message step.
        if(!StringUtil.containsIgnoreCase(stackTrace, CAUSED_BY)) {
            stackJoiners = Arrays.asList(
                    new BeanShellJoiner(),
                    new DupMsgJoiner());
        } else {
            stackJoiners = Arrays.asList(
                    new BeanShellJoiner(),
                    new CausedByJoiner(),
                    new DupMsgJoiner());
        }

        String result = stackTrace;

        for (StackJoiner stackJoiner : stackJoiners) {
            result = stackJoiner.join(result);
        }

        return catalinaStackJoiner.process(result);
    }

    public String cleanup(String crcCandidate) {
        return join(crcCandidate);
    }
}
