package de.galbevo.firstspirit.logging;

import de.galbevo.common.StringUtil;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Formatter for java logging package, that uses an similar format as the loggings used by the FirstSpirit Server.
 *
 *
 */
public class FsLogFormatter extends Formatter {

    /**
     * Each level text is six characters wide, padded with trailing spaces, so the date always
     * starts in the same column.
     */
    private static final String DEBUG_LEVEL_TEXT = "DEBUG ";
    private static final String INFO_LEVEL_TEXT = "INFO  ";
    private static final String WARN_LEVEL_TEXT = "WARN  ";
    private static final String ERROR_LEVEL_TEXT = "ERROR ";
    private final boolean _appendLineBreak;

    /**
     * Instantiates a new log formatter and sets appendLineBreak to true.
     */
    public FsLogFormatter() {
        this(true);
    }

    /**
     * Instantiates a new log formatter.
     * @param appendLineBreak if a line break shall be appended after the stacktrace or not.
     */
    public FsLogFormatter(boolean appendLineBreak) {
        _appendLineBreak = appendLineBreak;
    }

    /** {@inheritDoc} */
    @Override
    public String format(final LogRecord record) {
        StringBuilder output = new StringBuilder();

        // Append type and date
        if (record.getLevel().equals(Level.INFO)) {
            output.append(INFO_LEVEL_TEXT);
        } else if (record.getLevel().equals(Level.WARNING)) {
            output.append(WARN_LEVEL_TEXT);
        } else if (record.getLevel().equals(Level.SEVERE)) {
            output.append(ERROR_LEVEL_TEXT);
        } else {
            // FINE, CONFIG and every other unmapped level are all shown as DEBUG.
            output.append(DEBUG_LEVEL_TEXT);
        }
        // The date gets a trailing space here, so the module name follows as "... (logger):
        // message".
        output.append(StringUtil.getDateString()).append(' ');

        // Append module name
        output.append('(').append(record.getLoggerName()).append("): ");

        // Append message
        output.append(record.getMessage()).append(StringUtil.LINE_BREAK);

        // Append stackTrace
        if (record.getThrown() != null) {
            output.append(StringUtil.stackTraceToStringWithVersionInfo(record.getThrown()));
            // When appendLineBreak is false, the record ends right after the stack trace text.
            if (_appendLineBreak) {
                output.append(StringUtil.LINE_BREAK);
            }
        }

        return output.toString();
    }

}
