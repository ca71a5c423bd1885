/*
 * Removes stack frames whose text starts with a listed package prefix, but keeps at least one
 * frame per block, so each header line stays followed by a frame.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

import java.util.List;

class RemovingPackagesCleanup implements StackTraceCleanup {

    private final List<String> _packages;
    private final int _startAtLine;

    RemovingPackagesCleanup(final List<String> packages, final int startAtLine) {
        _packages = packages;
        _startAtLine = startAtLine;
    }

    @Override
    public String cleanup(final String stackTrace) {
        final StringBuilder buf = new StringBuilder();
        boolean empty = true;
        String firstLine = null;
        int lineNumber = 0;
        for (final String line : stackTrace.split("\n")) {
            // Only tab-indented "at " lines past index _startAtLine count as frames; earlier lines
            // and every other line pass unchanged and end the current block.
            if (line.startsWith("\tat ") && lineNumber > _startAtLine) {
                if (firstLine == null) {
                    firstLine = line;
                }
                if (accept(line)) {
                    empty = false;
                    buf.append(line).append('\n');
                }
            } else {
                // If every frame of the ended block was dropped, its first frame is restored ahead
                // of the ending line; with package "java.", two java. frames shrink to the first.
                if (empty && firstLine != null) {
                    buf.append(firstLine).append('\n');
                }
                empty = true;
                firstLine = null;
                buf.append(line).append('\n');
            }
            lineNumber++;
        }
        if (empty && firstLine != null) {
            buf.append(firstLine).append('\n');
        }
        return buf.toString().trim();
    }

    private boolean accept(final String line) {
        for (final String pkg : _packages) {
            if (line.startsWith("\tat " + pkg)) {
                return false;
            }
        }
        return true;
    }
}
