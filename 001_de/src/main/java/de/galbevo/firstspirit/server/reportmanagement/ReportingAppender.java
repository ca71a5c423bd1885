/*
 * A base log4j appender whose single filter decides which logging events reach a subclass's
 * append. An event passes only when reporting is enabled and its level equals or is at least the
 * configured minimum. StackTraceAccepting must also accept its logger name or its message, and,
 * when a throwable is attached, its full stack trace. setLogLevel replaces the filter and uses
 * ERROR when the level is null. fromLogLevel maps the project's LogLevel values to log4j levels.
 */
package de.galbevo.firstspirit.server.reportmanagement;

import de.galbevo.common.LogLevel;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.report.ReportUtil;
import de.galbevo.firstspirit.report.stacktrace.filter.StackTraceAccepting;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.LevelMatchFilter;

/**
 * Appender for log4j configuration.
 */
abstract class ReportingAppender extends AppenderSkeleton {
    private static final Class<?> LOGGER = ReportingAppender.class;
    public static final String NAME = "ServerReportingAppender";
    private LevelMatchFilter _levelMatchFilter;

    ReportingAppender(LogLevel level) {
        setLogLevel(level);
        setName(NAME);
    }

    final void setLogLevel(LogLevel minLogLevel) {
        // getFilter is overridden to return _levelMatchFilter, so during construction it is null
        // and the clear is skipped; on later calls the old filter is removed so that only one
        // filter remains.
        if (getFilter() != null) {
            clearFilters();
        }

        // A null level falls back to ERROR, so only ERROR and FATAL events pass the level test.
        final Level level = minLogLevel == null ? fromLogLevel(LogLevel.ERROR) : fromLogLevel(minLogLevel);
        _levelMatchFilter = new ReportingAppenderFilter(level);
        Logging.logDebug("Setting reporting.level to '" + level + '\'', LOGGER);
        addFilter(_levelMatchFilter);
    }

    protected abstract void append(final LoggingEvent event);

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public Filter getFilter() {
        // Returns the current level filter instead of log4j's head of the filter chain.
        return _levelMatchFilter;
    }

    /**
     * Look for log level definition inside Event and pass decision to
     * {@link de.galbevo.firstspirit.report.stacktrace.filter.StackTraceAccepting#accept(String)} for Exceptions on appender level.
     */
    private static class ReportingAppenderFilter extends LevelMatchFilter {
        private final Level _level;

        private ReportingAppenderFilter(final Level level) {
            _level = level;
            // The base filter accepts on an exact level match; higher levels are admitted by the
            // comparison in decide.
            setAcceptOnMatch(true);
            setLevelToMatch(level.toString());
        }

        @Override
        public int decide(final LoggingEvent event) {
            // The global reporting switch is checked first and overrides every level and content
            // rule.
            if (!ReportUtil.shouldReport()) {
                return DENY;
            }

            final int decide = super.decide(event);
            // log4j's LevelMatchFilter gives ACCEPT only on an exact match, so the integer
            // comparison admits higher levels; for example, with WARN (30000), ERROR (40000)
            // passes and INFO (20000) is denied.
            if (decide == ACCEPT || event.getLevel().toInt() >= _level.toInt()) {
                // The message is checked only when the logger name is not accepted.
                boolean accept = StackTraceAccepting.accept(event.getLoggerName());
                if (!accept) {
                    accept = StackTraceAccepting.accept(String.valueOf(event.getMessage()));
                }

                // Even after the name or message is accepted, a rejected stack trace turns the
                // decision into DENY.
                if (accept && event.getThrowableInformation() != null) {
                    final String fullStackTrace = StringUtil.stackTraceToString(event.getThrowableInformation()
                            .getThrowable());
                    accept = StackTraceAccepting.accept(fullStackTrace);
                }

                return accept ? ACCEPT : DENY;
            }

            return DENY;
        }
    }

    public static Level fromLogLevel(final LogLevel logLevel) {
        switch (logLevel) {
            case TRACE:
                return Level.TRACE;
            case INFO:
                return Level.INFO;
            case WARN:
                return Level.WARN;
            case ERROR:
                return Level.ERROR;
            case FATAL:
                return Level.FATAL;
            case DEBUG:
                return Level.DEBUG;
            default:
                // Reached only for a LogLevel constant not handled above.
                throw new IllegalArgumentException("Unknown LogLevel=" + logLevel + '!');
        }
    }
}
