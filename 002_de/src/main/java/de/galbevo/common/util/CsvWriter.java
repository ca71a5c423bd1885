/*
 * Writes values as delimited text to a Writer, one row at a time. Each write call puts the
 * delimiter before its value unless the value starts a row, and writeNewLine ends the row. The
 * _newLine flag, shared by _write and writeNewLine, tracks whether the next value is the first on
 * its line. Dates default to dd.MM.yyyy, doubles use a comma as the decimal separator, strings are
 * always quoted with inner quotes doubled, and each write flushes the writer.
 */
package de.galbevo.common.util;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helferklasse um CSV Daten zu schreiben.
 */
public class CsvWriter {

    private final char _delim;
    private final Writer _writer;
    /**
     * True at construction and after each writeNewLine, so the next value is written without a
     * leading delimiter.
     */
    private boolean _newLine;
    /**
     * Created on the first write(Date) call and reused for later calls on this writer.
     */
    private SimpleDateFormat _dateFormatter;

    public CsvWriter(final Writer writer) {
        this(writer, ';');
    }

    public CsvWriter(final Writer writer, final char delim) {
        _writer = writer;
        _delim = delim;
        _newLine = true;
    }

    public void write(final Date date) throws IOException {
        if (_dateFormatter == null) {
            _dateFormatter = new SimpleDateFormat("dd.MM.yyyy");
        }
        write(date, _dateFormatter);
    }

    public void write(final Date date, final DateFormat dateFormatter) throws IOException {
        final String dateString = dateFormatter.format(date);
        _write(dateString);
    }

    public void write(final int integer) throws IOException {
        final String s = Integer.toString(integer);
        _write(s);
    }

    public void write(final double value) throws IOException {
        String newValue = Double.toString(value);
        // Dezimalpunkt durch Komma ersetzen
        newValue = newValue.replace('.', ',');
        // The comma that replaced the decimal point would clash with a ',' delimiter, so the value
        // is quoted: 1.5 becomes "1,5" including the quotes.
        if (_delim == ',') {
            newValue = '"' + newValue + '"';
        }
        _write(newValue);
    }

    /**
     * Example: a"b is written as "a""b". A null string fails at replaceAll with a
     * NullPointerException.
     */
    public void write(String string) throws IOException {
        // maskiere Anfuehrungszeichen
        string = string.replaceAll("\"", "\"\"");
        // Wert immer in Anfuehrungszeichen einschliessen
        _write('"' + string + '"');
    }

    private void _write(final String s) throws IOException {
        // Example with the default ';': write(1), write(2), writeNewLine() produce 1;2\r\n.
        if (!_newLine) {
            _writer.write(_delim);
        }
        _writer.write(s);
        _newLine = false;
        _writer.flush();
    }

    public void writeNewLine() throws IOException {
        writeNewLine("\r\n");
    }

    // Schreibt den gegebenen Zeilenumbruch, z.B. "\r\n", "\n" oder "\r".
    public void writeNewLine(final String newLine) throws IOException {
        _writer.write(newLine);
        _newLine = true;
        _writer.flush();
    }

    public void close() throws IOException {
        _writer.close();
    }
}
