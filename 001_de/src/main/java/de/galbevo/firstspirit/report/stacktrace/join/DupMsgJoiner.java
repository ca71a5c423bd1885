/*
 * Drops the second line of a trace when it looks like a qualified class name followed by a colon
 * and the first line does not, e.g. "msg\njava.io.IOException: msg\n\tat X" loses its second line;
 * traces starting with "FSVersion=" pass unchanged.
 */
package de.galbevo.firstspirit.report.stacktrace.join;

import de.galbevo.common.util.ArrayUtil;

public class DupMsgJoiner implements StackJoiner {
    public String join(final String stackTrace) {
        final String[] lines = stackTrace.split("\n");
        if (stackTrace.startsWith("FSVersion=")) {
            return stackTrace;
        }
        if (lines.length > 1 && lines[1].matches("^[\\w\\$]+(\\.[\\w\\$]+)+(:).*") && !lines[0].matches("^[\\w\\$]+(\\.[\\w\\$]+)+(:).*")) {
            return ArrayUtil.toString(ArrayUtil.remove(lines, 1), "\n")
                    .trim();
        }
        return stackTrace;
    }
}
