/*
 * Deletes the second line of a trace when that line looks like a qualified exception header
 * ("pkg.Type: ...") and the first line does not. Traces starting with "FSVersion=" and all other
 * traces come back unchanged.
 */
package de.galbevo.firstspirit.report.stacktrace.join;

import de.galbevo.common.util.ArrayUtil;

public class DupMsgJoiner implements StackJoiner {

    public String join(final String stackTrace) {
        final String[] lines = stackTrace.split("\n");
        if(stackTrace.startsWith("FSVersion=")) {
            return stackTrace;
        }
        if(lines.length > 1
                && lines[1].matches("^[\\w\\$]+(\\.[\\w\\$]+)+(:).*")
                && !lines[0].matches("^[\\w\\$]+(\\.[\\w\\$]+)+(:).*")) {
            return ArrayUtil.toString(ArrayUtil.remove(lines, 1), "\n").trim();
        } else {
            return stackTrace;
        }
    }
}
