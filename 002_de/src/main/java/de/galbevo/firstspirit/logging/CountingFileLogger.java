/*
 * Counts fatal, error and warning messages before handing each one to FileLogger, which writes it.
 * Three getters expose the totals. The increment methods let callers add counts that did not pass
 * through this logger.
 */
package de.galbevo.firstspirit.logging;

import de.galbevo.common.LogLevel;

import java.io.File;
import java.io.Writer;

/**
 * File logger that counts the fatal, error and warning messages it receives.
 */
public class CountingFileLogger extends FileLogger {

    private int _fatal;
    private int _error;
    private int _warn;

    public CountingFileLogger(String fileName) {
        super(fileName);
    }

    public CountingFileLogger(File file) {
        super(file);
    }

    public CountingFileLogger(Writer writer) {
        super(writer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addLogText(LogLevel level, String moduleName, String text, String[] parameters) {
        // A message is counted before it is delegated. It therefore counts even when FileLogger
        // drops it, either because the logger was closed or because the write failed.
        switch (level) {
            case FATAL:
                _fatal++;
                break;
            case ERROR:
                _error++;
                break;
            case WARN:
                _warn++;
                break;
            default:
                // Other levels are intentionally not counted
                break;
        }
        // call super-method to log
        super.addLogText(level, moduleName, text, parameters);
    }

    public int getFatal() {
        return _fatal;
    }

    /**
     * Adds the amount as given, so a negative amount lowers the count.
     */
    public void incrementFatalErrorCount(final int amount) {
        _fatal += amount;
    }

    public int getError() {
        return _error;
    }

    public void incrementErrorCount(final int amount) {
        _error += amount;
    }

    public int getWarn() {
        return _warn;
    }

    public void incrementWarningCount(final int amount) {
        _warn += amount;
    }

}
