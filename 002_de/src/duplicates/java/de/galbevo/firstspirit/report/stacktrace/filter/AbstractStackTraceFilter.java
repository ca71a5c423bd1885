/*
 * Base for stack trace filters that read their settings as line lists from classpath resources
 * next to this class. Subclasses call loadConfig from static field initializers, so each class
 * reads its resource once, and which file is read depends on the call stack seen by
 * isReportingManagerContext.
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

	protected AbstractStackTraceFilter() {
	}

	/**
	 * @param configFile
	 *        the name of the config file
	 * @return filtered config
	 */
	protected static Collection<String> loadConfig(final String configFile) {
		String config = configFile;
		if (!isReportingManagerContext()) {
			// Outside that context the first "runtime" in the name becomes "compaction", so
			// "line_pattern_runtime_filter.conf" loads "line_pattern_compaction_filter.conf".
			config = configFile.replaceFirst("runtime", "compaction");
		}
		InputStream inputStream = null;
		try {
			inputStream = AbstractStackTraceFilter.class.getResourceAsStream(config);
			String content = IoUtil.streamToString(inputStream, EncodingUtil.getJavaFormat(CONFIG_FILE_ENCODING_ISO_8859_15));
			Logging.logInfo(" read config file: " + config, AbstractStackTraceFilter.class);
			// CRLF becomes LF, doubled newlines collapse in one pass, and text from any '#' to its
			// line end is removed before the split into one entry per line.
			return new ConcurrentLinkedList<String>(Arrays.asList(content.replaceAll("\r\n", "\n").replaceAll("\n\n", "\n").replaceAll("#.*\n", "").split("\n")));
		} catch (IOException e) {
			Logging.logError("could not read config file: " + config, e, AbstractStackTraceFilter.class);
		} finally {
			IoUtil.safeClose(inputStream);
		}
		Logging.logInfo("could not read config file: " + config, AbstractStackTraceFilter.class);
		return Collections.emptyList();
	}

	public static boolean isReportingManagerContext() {
		// Index 0 is getStackTrace itself, so this tests the frame six calls above; any change in
		// call depth between a filter's static initializer and this method changes the answer.
		final StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[6];
		return RUNTIME_FILTER_EXEC.equals(stackTraceElement.getClassName());
	}
}
