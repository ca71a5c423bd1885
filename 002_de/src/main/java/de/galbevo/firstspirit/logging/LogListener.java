package de.galbevo.firstspirit.logging;

import de.galbevo.common.LogLevel;

/**
 * A log listener is used for receiving log messages.
 *
 */
public interface LogListener {
    /**
     * Bit-style severity values; TRACE is 0 and so has no bit set.
     */
    int SYSTEM = 32;
    int FATAL_ERROR = 16;
    int ERROR = 8;
    int WARNING = 4;
    int INFO = 2;
    int DEBUG = 1;
    int TRACE = 0;

    /**
     * Add the given message as log entry to the underlying log mechanism.
     *
     * @param level log level of the log entry
     * @param moduleName name of the module generating the log message
     * @param text log message text
     * @param stackTrace exception stack trace for the log message
     */
    void addLogText(LogLevel level, String moduleName, String text, String[] stackTrace);
}
