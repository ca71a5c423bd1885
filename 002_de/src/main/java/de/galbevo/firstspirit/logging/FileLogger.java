/*
 * Writes each log message to a writer that it either opens on a file or receives from the caller.
 * The first line holds the level, the date, any MDC pairs in braces, the module name and the text.
 * Each parameter follows on a line of its own. Every message is flushed at once. After close the
 * writer is dropped, and later messages are ignored. Write failures go to Logging, and only the
 * first one includes the exception.
 */
package de.galbevo.firstspirit.logging;

import de.galbevo.common.LogLevel;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.MappedDiagnosticContext;
import de.galbevo.common.io.IoUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * Log listener that writes the log messages to a file or writer.
 */
public class FileLogger implements LogListener, Closeable {

    private Writer _out;
    private final String _path;
    /**
     * Stays true until the first IOException is reported. Later failures are logged without the
     * exception object.
     */
    private boolean _firstError;

    public FileLogger(String fileName) {
        this(new File(fileName));
    }

    public FileLogger(File file) {
        this(createWriter(file), file.getAbsolutePath());
    }

    /**
     * Creates any missing parent directories first. A bare file name has a null parent and skips
     * this step. FileOutputStream replaces existing file content, and the writer uses the
     * platform's default charset.
     */
    private static Writer createWriter(final File file) {
        final File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IllegalStateException("cannot create dir " + dir);
            }
        }
        try {
            return new OutputStreamWriter(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            // file is created automatically if missing
            throw new IllegalStateException(e);
        }
    }

    public FileLogger(Writer out) {
        // The path only appears in error messages, so a failure on a caller-supplied writer names
        // an empty path.
        this(out, "");
    }

    public FileLogger(Writer out, String path) {
        _out = out;
        _path = path;
        _firstError = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        IoUtil.safeClose(_out);
        // Setting the field to null makes later addLogText calls return without writing anything.
        _out = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addLogText(LogLevel level, String moduleName, String text, String[] parameters) {
        if (_out == null) {
            return;
        }

        try {
            _out.write(level.getLogName());
            _out.write(' ');
            _out.write(StringUtil.getDateString());
            final MappedDiagnosticContext mdc = Logging.getMappedDiagnosticContext();
            // For example, entries user=a and proj=b are written as {user=a,proj=b}. A comma is
            // written only when another entry follows. Nothing is written when the MDC is empty.
            final Iterator<Map.Entry<String, String>> iterator = mdc.iterator();
            if (iterator.hasNext()) {
                _out.write('{');
                for (; ; ) {
                    Map.Entry<String, String> entry = iterator.next();
                    _out.write(entry.getKey());
                    _out.write('=');
                    _out.write(entry.getValue());
                    if (!iterator.hasNext()) {
                        break;
                    } else {
                        _out.write(',');
                    }
                }
                _out.write('}');
            }

            _out.write(" (");
            _out.write(moduleName);
            _out.write("): ");
            _out.write(text);
            _out.write("\n");
            if (parameters != null) {
                for (String paramText : parameters) {
                    _out.write(paramText);
                    _out.write('\n');
                }
            }

            // Flushing after each message keeps the file current even if close is never called.
            _out.flush();
        } catch (InterruptedIOException e) {
            // ignore this error
        } catch (IOException e) {
            // InterruptedIOException is a subclass of IOException, so it is caught by the earlier
            // clause and dropped without a report. Every other IOException reaches this point.
            if (_firstError) {
                Logging.logError("cannot append to log file " + _path + ": " + e, e, FileLogger.class);
                _firstError = false;
            } else {
                Logging.logError("cannot append to log file " + _path + ": " + e, FileLogger.class);
            }
        }
    }

}
