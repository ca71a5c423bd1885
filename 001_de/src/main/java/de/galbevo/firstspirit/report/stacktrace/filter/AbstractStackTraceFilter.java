/*
 * Loads filter configuration resources as lists of lines for subclasses. The path depends on the
 * calling context: when isReportingManagerContext finds the reporting appender filter on the
 * stack, the given path is used; otherwise the first "runtime" in it becomes "compaction". A read
 * failure is logged and yields an empty list.
 */
package de.galbevo.firstspirit.report.stacktrace.filter;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.ConcurrentLinkedList;
import de.galbevo.common.util.EncodingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

abstract class AbstractStackTraceFilter implements StackTraceFilter {

    private static final String RUNTIME_FILTER_EXEC = "de.galbevo.firstspirit.server.reportmanagement.ReportingAppender$ReportingAppenderFilter";


    private static final String CONFIG_FILE_ENCODING_ISO_8859_15 = "ISO-8859-15";

    protected AbstractStackTraceFilter() {}

    protected static Collection<String> loadConfig(final String configFile) {
        String config = configFile;
        if (!isReportingManagerContext()) {
            config = configFile.replaceFirst("runtime", "compaction");
        }
        InputStream inputStream = null;
        try {
            // Class.getResourceAsStream resolves a path not starting with '/' relative to this
            // class's package.
            inputStream = AbstractStackTraceFilter.class.getResourceAsStream(config);
            //latin 9/15 charset
            final String string = IoUtil.streamToString(inputStream, EncodingUtil.getJavaFormat(CONFIG_FILE_ENCODING_ISO_8859_15));
            Logging.logInfo(" read config file: " + config, AbstractStackTraceFilter.class);
            // Turns CRLF into LF, collapses pairs of line breaks, removes text from each '#'
            // through its line break, then splits; e.g. "a\r\n#x\r\nb" becomes ["a", "b"].
            return new ConcurrentLinkedList<>(Arrays.asList(string.replaceAll("\r\n", "\n")
                    .replaceAll("\n\n", "\n")
                    .replaceAll("#.*\n", "")
                    .split("\n")));
        } catch (final IOException e) {
            Logging.logError("could not read config file: " + config, e, AbstractStackTraceFilter.class);
        } finally {
            IoUtil.safeClose(inputStream);
        }
        // Reached only after an IOException, since a successful read returns inside the try.
        Logging.logInfo("could not read config file: " + config, AbstractStackTraceFilter.class);
        return Collections.emptyList();
    }

    /**
     * Checks frame six of the current thread's stack, so the result depends on the exact call
     * depth between this method and the appender filter; adding or removing a call in between
     * changes which frame is tested.
     */
    public static boolean isReportingManagerContext() {
        final StackTraceElement stackTraceElement = Thread.currentThread()
                .getStackTrace()[6];
        return RUNTIME_FILTER_EXEC.equals(stackTraceElement.getClassName());
    }

}
