package de.galbevo.common.util;

import de.galbevo.common.HideJavaDoc;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Ein Reader der eine Liste von Token liefert, die den Inhalt einer CSV (comma separated values) Datei darstellt. Ein
 * Token (Ressourcen schonend) repräsentiert ein Wort ("Value") aus einer CSV Datei.
 * <pre>
 * CsvReader csvReader = new CsvReader(reader);
 * CsvToken csvToken = null;
 * while (true) {
 * 		csvToken = csvReader.read();
 * 		if (csvToken.getType() == CsvToken.EOF) {
 * 			break;
 *        }
 * 		String token = csvToken.getValue();
 *    do something with token
 * }
 * </pre>
 */
@SuppressWarnings("UtilityClassCanBeEnum")
public class CsvReader {

    /**
     * Repräsentiert ein Token einer CSV Datei.
     */
    public final static class CsvToken {

        /**
         * Ein Wert wie er im Text zu finden war.
         * Dieser kann leer ('') sein.
         */
        public static final int VALUE = 1;
        /**
         * Ein Zeilenumbruch.
         */
        public static final int NEW_LINE = 0;
        /**
         * Ende der Datei erreicht.
         */
        public static final int EOF = -1;

        private final int _type;
        private final String _value;


        /**
         * Only the three shared constants and the values built by _read and readQuotedText are
         * created, so type and value always match.
         */
        private CsvToken(final int type, final String value) {
            _type = type;
            _value = value;
        }

        /**
         * @return String, null bei Types EOF und NEW_LINE
         */
        public final String getValue() {
            return _value;
        }

        /**
         * @return Der Tokentyp
         */
        public final int getType() {
            return _type;
        }
    }

    /**
     * Shared immutable tokens, handed out again on every call, so callers compare them by type
     * rather than by identity.
     */
    private final static CsvToken EOF_TOKEN = new CsvToken(CsvToken.EOF, null);
    private final static CsvToken NEWLINE_TOKEN = new CsvToken(CsvToken.NEW_LINE, null);
    private final static CsvToken EMPTY_TOKEN = new CsvToken(CsvToken.VALUE, "");

    @HideJavaDoc
    /* package */ static final int CHAR_CACHE_SIZE = 16;

    private final Reader _reader;
    private final char[] _cache = new char[CHAR_CACHE_SIZE];
    /**
     * Starting at the array length makes the first getNextChar call fill the cache before any
     * character is returned.
     */
    private int _cacheIndex = _cache.length;
    /**
     * Upper bound for _cacheIndex; after each refill it holds the count returned by the Reader, or
     * -1 at end of input.
     */
    private int _lastIndex = _cache.length - 1;
    /**
     * One-token pushback, set when a delimiter ends a line, so that the empty value after it comes
     * out before the newline.
     */
    private CsvToken _nextToken;

    private final char _delim;

    /**
     * Erzeugt einen CsvReader, der die Token aus dem gegebenen Reader liest.
     * @param reader zu analysierendes Reader Objekt
     * @param delim Trennzeichen zwischen den Werten
     */
    public CsvReader(final Reader reader, final char delim) {
        _reader = reader;
        _delim = delim;
    }

    /**
     * Erzeugt einen CsvReader, der die Token aus dem gegebenen Reader liest; Trennzeichen ist ';'.
     * @param reader zu analysierendes Reader Objekt
     */
    public CsvReader(final Reader reader) {
        this(reader, ';');
    }


    /**
     * Read the next token.
     * @return das nächste CSV token
     * @throws IOException
     */
    public CsvToken read() throws IOException {
        // A pending pushback token always comes before any further input is read.
        if (_nextToken != null) {
            final CsvToken result = _nextToken;
            _nextToken = null;
            return result;
        }
        return _read();
    }

    /**
     * Parst einen Reader und erzeugt eine zweidimensionale Liste.<br> Mehrere Einträge in einer Zeile werden
     * nacheinander gespeichert. Leere Einträge ("a;;c") erhalten den leeren String.<br> <b>Achtung:</b> Newline ('\n')
     * sowie Carriage Return ('\r') werden <em>nicht</em> gespeichert.
     * @param reader das zu parsende Reader Objekt
     * @return Liste der Zeilen mit ihren Werten
     */
    @SuppressWarnings({"ChainOfInstanceofChecks"})
    public static List<List<String>> parseCsvToList(final Reader reader, char delim) {
        // Rows are added in input order; a NEW_LINE token closes the current row even when it
        // holds no values.
        final List<List<String>> result = new LinkedList<>();
        List<String> line = new LinkedList<>();
        boolean lastNewLineToken = false;
        final CsvReader csvReader = new CsvReader(reader, delim);

        int row = 0;
        int col = 0;

        // maxCol and maxRow are updated below but never read afterwards.
        int maxCol = 0;
        int maxRow = 0;

        //noinspection InfiniteLoopStatement
        while (true) {
            try {
                CsvToken csvToken = csvReader.read();
                switch (csvToken.getType()) {
                    case CsvToken.EOF:
                        // A trailing line break adds no extra empty row, so "a\n" and "a" both
                        // give one row.
                        if (!lastNewLineToken) {
                            result.add(line);
                        }
                        return result;
                    case CsvToken.NEW_LINE:
                        result.add(line);
                        line = new LinkedList<>();
                        row++;
                        col = 0;
                        lastNewLineToken = true;
                        break;
                    case CsvToken.VALUE:
                        if (maxCol < col) {
                            maxCol = col;
                        }
                        if (maxRow < row) {
                            maxRow = row;
                        }
                        String token = csvToken.getValue();
                        line.add(token);

                        col++;
                        lastNewLineToken = false;
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static String[][] parseCsvToStringArray(final Reader reader, final char delim) {
        final List<List<String>> csvList = parseCsvToList(reader, delim);
        final int rows = csvList.size();
        int cols = 0;
        // The column count comes from the longest row.
        for (List<String> aCsvList : csvList) {
            if (aCsvList.size() > cols) {
                cols = aCsvList.size();
            }
        }
        // Cells of shorter rows stay null.
        String[][] result = new String[rows][cols];
        for (int i = 0; i < csvList.size(); i++) {
            final List<String> line = csvList.get(i);
            for (int j = 0; j < line.size(); j++) {
                result[i][j] = line.get(j);
            }
        }
        return result;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private CsvToken _read() throws IOException {
        char c;

        c = lookAhead();
        switch (c) {
            case '\n':
                consume(); // '\n'
                return NEWLINE_TOKEN;
            case '\r':
                consume(); // '\r'
                c = lookAhead();
                if (c == '\n') {
                    consume(); // '\n'
                }
                return NEWLINE_TOKEN;
            // getNextChar returns 0 at end of input, so a literal NUL character in the data also
            // ends the parse.
            case '\0':
                return EOF_TOKEN;
            case '"':
                consume(); // leading "
                return readQuotedText();
            default: {
                final StringBuffer buffer = new StringBuffer();
                while (true) {
                    // The delimiter is consumed together with the value before it; "a;b" gives "a"
                    // and then "b".
                    if (c == _delim) {
                        consume();
                        c = lookAhead();
                        // A delimiter right before a line end or end of input means one more empty
                        // value, so "a;\n" gives "a", "", NEW_LINE.
                        if (c == '\r' || c == '\n' || c == 0) {
                            _nextToken = EMPTY_TOKEN;
                        }
                        break;
                    }
                    if (c == '\r' || c == '\n' || c == '\0') {
                        break;
                    }
                    buffer.append(consume());
                    c = lookAhead();
                }
                // A leading delimiter, as in ";b", gives the shared empty token.
                if (buffer.length() == 0) {
                    return EMPTY_TOKEN;
                }

                return new CsvToken(CsvToken.VALUE, buffer.toString());
            }
        }
    }

    private CsvToken readQuotedText() throws IOException {
        final StringBuffer buffer = new StringBuffer();
        while (true) {
            char c = consume();
            // An unterminated quote ends the value at end of input and returns what has been read
            // so far.
            if (c == '\0') {
                // end of input inside an unterminated quoted value
                return new CsvToken(CsvToken.VALUE, buffer.toString());
            }
            if (c == '"') {
                c = lookAhead();
                // A doubled quote inside quotes stands for one literal quote: "a""b" gives a"b.
                if ('"' == c) {
                    consume(); // second "
                    buffer.append('"');
                } else {
                    // Characters between the closing quote and the next delimiter are not
                    // consumed, so the next read returns them as a separate value.
                    if (c == _delim) {
                        consume();
                        c = lookAhead();
                        if (c == '\r' || c == '\n' || c == 0) {
                            _nextToken = EMPTY_TOKEN;
                        }
                    }
                    return new CsvToken(CsvToken.VALUE, buffer.toString());
                }
            } else {
                buffer.append(c);
            }
        }
    }

    private char consume() throws IOException {
        return getNextChar(true);
    }

    private char lookAhead() throws IOException {
        return getNextChar(false);
    }

    private char getNextChar(final boolean advancePointer) throws IOException {
        // The cache is refilled once the index reaches the count of the last read; the Reader may
        // return fewer than 16 characters.
        if (_cacheIndex >= _lastIndex) {
            _cacheIndex = 0;
            final int read = _reader.read(_cache);
            _lastIndex = read;
            // At end of input _lastIndex becomes -1, so every later call tries to read again and
            // returns 0.
            if (read == -1) {
                return 0;
            }
        }
        final char c = _cache[_cacheIndex];
        if (advancePointer) {
            _cacheIndex++;
        }
        return c;
    }
}
