/*
 * Installs a LoggerAdapter into Logging so that every enabled check and log call goes to the log4j
 * logger for the given class. Levels are translated by mapLevel on each call.
 */
package de.galbevo.firstspirit.server.logging;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.LoggerAdapter;
import de.galbevo.common.base.Logging;
import de.galbevo.common.bootstrap.LoggingSetup;

import org.apache.log4j.Level;

public class Log4jLoggingSetup implements LoggingSetup {

    @Override
    public void setupLogging() {
        Logging.init(new LoggerAdapter() {

            @Override
            protected boolean isEnabled(Class<?> logger, Logger.LogLevel level) {
                return getLogger(logger).isEnabledFor(mapLevel(level));
            }

            @Override
            protected void log(Class<?> logger, Logger.LogLevel level, String message, Throwable cause) {
                getLogger(logger).log(mapLevel(level), message, cause);
            }

        });

    }

    /**
     * log4j keys loggers by the class's name, so each class gets its own category.
     */
    private static org.apache.log4j.Logger getLogger(Class<?> logger) {
        return org.apache.log4j.Logger.getLogger(logger);
    }

    /**
     * Maps each of the six levels one to one; any other value maps to Level.OFF.
     */
    private static Level mapLevel(Logger.LogLevel level) {
        switch (level) {
            case TRACE:
                return Level.TRACE;
            case DEBUG:
                return Level.DEBUG;
            case INFO:
                return Level.INFO;
            case WARN:
                return Level.WARN;
            case ERROR:
                return Level.ERROR;
            case FATAL:
                return Level.FATAL;
            default:
                return Level.OFF;
        }
    }

}
