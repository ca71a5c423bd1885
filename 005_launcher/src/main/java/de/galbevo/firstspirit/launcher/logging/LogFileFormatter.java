/*
 * Turns each log record into one text line: the level in brackets, the record time with
 * milliseconds, then the message with its parameters filled in.
 */
package de.galbevo.firstspirit.launcher.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.jetbrains.annotations.NotNull;

/**
 * This class {@code LogFileFormatter} format the logs.
 */
class LogFileFormatter extends Formatter {

    /**
     * The pattern writes the day first, then month and year, then time down to milliseconds.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
    /**
     * Every line ends with a space and a plain newline character, whatever the platform line
     * separator is.
     */
    private static final String LOG_FORMAT = "[ %s ] %s %s \n";

    @Override
    public String format(final LogRecord rec) {
        return String.format(LOG_FORMAT, rec.getLevel(), calculateDate(rec.getMillis()), formatMessage(rec));
    }

    @NotNull
    private static String calculateDate(final long time) {
        final Date date = new Date(time);
        return DATE_FORMAT.format(date);
    }
}
