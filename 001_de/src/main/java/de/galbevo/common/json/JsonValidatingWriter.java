/*
 * Validates a stream of characters as JSON while forwarding them to another Writer, dropping
 * whitespace between tokens and optionally re-indenting the output. Each character goes through
 * handle() to the CharHandler on top of a stack. That handler may pop itself, push the handlers
 * for what must follow, or pass the character on to the handler beneath, and its boolean result
 * decides whether write() forwards the character. On invalid input the offending character is
 * written, a resume handler is pushed and the error signaler is called; the default signaler
 * throws, which turns the writer into unvalidated pass-through. close() feeds EOF through the
 * stack to check that the document is complete.
 */
package de.galbevo.common.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ListIterator;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Writer that validates the written characters as JSON and passes them on, optionally pretty printed.
 */
public class JsonValidatingWriter extends Writer {

    /**
     * close() feeds this sentinel through handle() to mark end of input, so a written NUL
     * character is handled exactly like end of input.
     */
    public static final int EOF = 0;

    public final static Class<JsonValidatingWriter> LOGGER = JsonValidatingWriter.class;

    /**
     * Receives the forwarded output and is closed by close().
     */
    private final Writer _out;

    /**
     * Holds the parser state: the top handler consumes the next character, and the bottom entry is
     * the initial state pushed by a factory.
     */
    private final Stack<CharHandler> _stack;

    /**
     * Queried for every character, so pretty printing can be switched on or off while writing; it
     * defaults to off.
     */
    private Supplier<Boolean> _prettyPrint;

    /**
     * Stays true until the first non-whitespace character reaches the initial state; after that,
     * another top-level value is reported as 'write past object'.
     */
    private boolean _empty;

    /**
     * Set when a signaled IllegalStateException passes through handle(); from then on every
     * character is forwarded without validation and close() skips the EOF check.
     */
    private boolean _error;

    /**
     * Called with the message after the resume handler has been pushed; if it returns instead of
     * throwing, parsing continues through that resume handler and _error stays false.
     */
    @SuppressWarnings("CodeBlock2Expr") private Consumer<String> _errorSignaler;

    /**
     * Accepts exactly one top-level object or array. The WHITESPACE pushed last skips leading
     * blanks before the first character reaches the initial state. Closing without writing
     * anything passes the EOF check, because the initial state then sees only itself on the stack.
     */
    public static JsonValidatingWriter expectJsonRootObject( final Writer out, final Supplier<Boolean> prettyPrint ) {
        final JsonValidatingWriter validatingWriter = new JsonValidatingWriter(out);
        validatingWriter._prettyPrint = prettyPrint;
        validatingWriter
                .push(JsonState.INIT_FOR_ROOT_OBJECT)
                .push(JsonState.WHITESPACE);
        return validatingWriter;
    }

    /**
     * Works like expectJsonRootObject, but the top-level value may be any JSON value, including
     * strings, numbers and the literals true, false and null; empty input fails the EOF check.
     */
    static JsonValidatingWriter expectAnyJsonObject( final Writer out, final Supplier<Boolean> prettyPrint ) {
        final JsonValidatingWriter validatingWriter = new JsonValidatingWriter(out);
        validatingWriter._prettyPrint = prettyPrint;
        validatingWriter
                .push(JsonState.INIT_FOR_ANY_OBJECT)
                .push(JsonState.WHITESPACE);
        return validatingWriter;
    }

    private JsonValidatingWriter( final Writer out ) {
        super();
        _out = out;
        _empty = true;
        _prettyPrint = () -> false;
        _stack = new Stack<>();
        // Standard: Fehler als IllegalStateException melden
        _errorSignaler = ( message ) -> {
            throw new IllegalStateException(message);
        };
    }

    /**
     * Writes the marker plus a newline straight to the underlying writer, bypassing validation and
     * pretty printing; an IOException is swallowed.
     */
    public void writeErrorMarker( String s ) {
        try {
            _out.write(s);
            _out.write('\n');
        } catch ( final IOException ignore ) {
            // nothing we can do about it
        }
    }

    /**
     * Builds a one-shot handler for one character of a literal. It pops itself first, so on a
     * match the following character goes to the handler beneath. On a mismatch the error path has
     * already written the character, so false keeps write() from writing it again.
     */
    private static CharHandler expect( final char expected ) {
        return ( c, writer ) -> {
            writer.pop();
            if ( c != expected ) {
                writer.signalInvalidJson(
                        c,
                        "INVALID JSON: unkown constant value, allowed constant values are 'true', 'false' and 'null'",
                        JsonState.ERROR_RESUME
                                        );
                return false;
            }
            return true;
        };
    }

    @Override
    public void write( final char[] cbuf, final int off, final int len ) throws IOException {
        // Each character is validated on its own, so a document may be split across any number of
        // write calls.
        for ( int i = off; i < off + len; i++ ) {
            write(cbuf[i]);
        }
    }

    @Override
    public void write( final int c )
            throws IOException {
        // handle() returns false for dropped blanks, for EOF and for characters the error path has
        // already written.
        if ( handle(c) ) {
            // falls das Prettyprinting aktiv ist
            if ( isPrettyPrint() ) {
                // nur bei strukturellen Zeichen (nicht innerhalb von Strings oder Zahlen) einrücken
                final boolean doIndent = top() == JsonState.WHITESPACE;
                // top() is read after handle(), so it reflects the state after c. A closing
                // bracket is indented before it is written, and because its OBJECT or ARRAY has
                // already been popped, the bracket lands at the parent's depth.
                if ( doIndent && (c == '}' || c == ']') ) {
                    indent();
                }
                _out.write(c);
                if ( doIndent ) {
                    // Tracing {"a":[1]}: '{' then a newline and three spaces, then "a": [ with a
                    // newline and six spaces, then 1, a newline and three spaces, ], a newline and
                    // }.
                    switch ( c ) {
                    case '{':
                    case ',':
                    case '[':
                        indent();
                        break;
                    case ':':
                        // After a key's colon a single space is written instead of a newline.
                        _out.write(' ');
                        break;
                    default:
                    }
                }
            } else {
                _out.write(c);
            }
        }
    }

    private boolean isPrettyPrint() {
        return _prettyPrint.get();
    }

    /**
     * Writes a newline and then three spaces for every OBJECT or ARRAY on the stack; only the
     * count of open containers matters.
     */
    private void indent() throws IOException {
        _out.write('\n');
        for ( final CharHandler handler : _stack ) {
            if ( handler == JsonState.OBJECT || handler == JsonState.ARRAY ) {
                _out.write("   ");
            }
        }
    }

    @Override
    public void flush() throws IOException {
        _out.flush();
    }

    /**
     * Closes this Writer and the underlying writer; unless an error occurred before, checks whether the JSON is complete.
     *
     * @throws IOException if there an error occured while closing underlying Writer.
     */
    @Override
    public void close() throws IOException {
        // After a thrown error the EOF completeness check is skipped, and the underlying writer is
        // closed in either case.
        if ( !_error ) {
            handle(EOF);
        }
        _out.close();
    }

    /**
     * Returns a new handler for each number, with its own buffer seeded by the sign or digit that
     * VALUE saw. The handler accepts any run of digits, signs, dots and exponent letters, then
     * checks the whole run against the JSON number grammar on the first other character. For
     * example, '-0.5e3' passes, while '01', '1.' and '-' fail.
     */
    private static CharHandler handleNumber( final int first ) {
        final StringBuilder sb = new StringBuilder();
        sb.append((char) first);
        return ( c, writer ) -> {
            if ( (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.' || c == 'e' || c == 'E' ) {
                sb.append((char) c);
                return true;
            } else {
                final String number = sb.toString();
                writer.pop();
                if ( !number.matches("-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?") ) {
                    writer.signalInvalidJson("INVALID JSON: invalid number format '" + number + '\'', JsonState.ERROR_RESUME);
                }
                // The terminating character is not part of the number. WHITESPACE skips blanks
                // after the number; for a non-blank c it pops at once and passes c on, so the
                // enclosing array, object or initial state receives it.
                writer.push(JsonState.WHITESPACE);
                return JsonState.WHITESPACE.handle(c, writer);
            }
        };
    }

    /**
     * Returns this so pushes can be chained; the last handler pushed is the first to see the next
     * character.
     */
    private JsonValidatingWriter push( final CharHandler handler ) {
        _stack.push(handler);
        return this;
    }

    /**
     * Returns null on an empty stack instead of throwing; the indentation check and the unwinding
     * in DOUBLECOLON rely on this.
     */
    private CharHandler top() {
        if ( _stack.isEmpty() ) {
            return null;
        }
        return _stack.peek();
    }

    private JsonValidatingWriter pop() {
        _stack.pop();
        return this;
    }

    /**
     * Passes c to the top handler. The IllegalStateException thrown by the default signaler is
     * recorded in _error and rethrown; once _error is set, every character reports true and is
     * forwarded unchecked.
     */
    private boolean handle( final int c ) {
        if ( !_error ) {
            try {
                final CharHandler handler = _stack.peek();
                return handler.handle(c, this);
            } catch ( final IllegalStateException e ) {
                _error = true;
                throw e;
            }
        }
        return true;
    }

    /**
     * Returns a readable representation of the given character to be used within a error message.
     *
     * @param c the character
     * @return the readable representation
     */
    private static String translateForErrorMessage( final int c ) {
        // Values up to 20 are shown by name or as hex, so control characters stay readable in
        // messages; for example, 1 becomes "0x1" and EOF becomes <EOF>.
        if ( c <= 20 ) {
            switch ( c ) {
            case 0x00:
                return "<EOF>";
            case '\n':
                return "<newline>";
            case '\r':
                return "<carriage return>";
            case '\t':
                return "<tab>";
            default:
                return "0x" + Integer.toHexString(c);
            }
        }
        return Character.toString((char) c);
    }

    private String getLastType() {
        // Searches from the top of the stack downward for the innermost open ARRAY or OBJECT to
        // name it in 'not closed' messages, and falls back to "object" when neither is open.
        ListIterator<CharHandler> iterator = _stack.listIterator(_stack.size());
        while ( iterator.hasPrevious() ) {
            CharHandler handler = iterator.previous();
            if ( handler == JsonState.ARRAY ) {
                return "array";
            } else if ( handler == JsonState.OBJECT ) {
                return "object";
            }
        }
        return "object";
    }

    /**
     * Writes the offending character before signaling so the output shows where validation
     * stopped; EOF is not a real character and is never written.
     */
    private void signalInvalidJson( final int c, final String message, final CharHandler resumeHandler ) {
        try {
            if ( c != EOF ) {
                _out.write(c);
            }
        } catch ( final IOException ignore ) {
        }
        signalInvalidJson(message, resumeHandler);
    }

    private boolean signalInvalidJson( final String message, final CharHandler resumeHandler ) {
        // The resume handler is pushed before the signaler runs, so a signaler that returns leaves
        // the parser ready to resynchronize; null means the caller repairs the stack itself. The
        // result true lets callers return it so the current character gets forwarded.
        if ( resumeHandler != null ) {
            push(resumeHandler);
        }
        _errorSignaler.accept(message);
        return true;
    }

    /**
     * Replaces the default throwing behavior; a signaler that returns makes the writer report each
     * error and keep validating.
     */
    public void setErrorSignaler( final Consumer<String> errorSignaler ) {
        _errorSignaler = errorSignaler;
    }

    /**
     * Returns true when write() should forward c, and false when c was dropped or has already been
     * written.
     */
    interface CharHandler {
        boolean handle( int c, JsonValidatingWriter writer );
    }

    /**
     * Parser states. Each state pops itself once its part is done and pushes the states that must
     * follow. When a state cannot decide on c, it changes the stack and passes c on again with
     * writer.handle(c).
     */
    private enum JsonState implements CharHandler {
        INIT_FOR_ROOT_OBJECT {
            @Override
            public boolean handle( final int c, final JsonValidatingWriter writer ) {
                // A stack larger than one at EOF means a state above this one is still waiting for
                // input; with only itself left, the document ended cleanly or was empty.
                if ( c == EOF ) {
                    if ( writer._stack.size() > 1 ) {
                        return writer.signalInvalidJson("INVALID JSON: unexpected EOF", ERROR_RESUME);
                    }
                    return false;
                }
                // This state is reached again only after the top-level value has closed and left
                // it on top.
                if ( !writer._empty ) {
                    return writer.signalInvalidJson("INVALID JSON: write past object", ERROR_RESUME);
                }
                writer._empty = false;
                switch ( c ) {
                case '{':
                    // States are pushed in reverse of the expected order: blanks first, then an
                    // optional key so that '}' can close an empty object, then OBJECT to read ','
                    // or '}' after each member.
                    writer.push(OBJECT).push(OPTIONAL_KEY).push(WHITESPACE);
                    return true;
                case '[':
                    writer.push(ARRAY).push(OPTIONAL_VALUE).push(WHITESPACE);
                    return true;
                default:
                    writer.signalInvalidJson(
                            c,
                            "INVALID JSON: expected '[' or '{' - got '" +
                                    translateForErrorMessage(c) + '\'',
                            ERROR_RESUME
                                            );
                    return false;
                }

            }
        },
        INIT_FOR_ANY_OBJECT {
            @Override
            public boolean handle( final int c, final JsonValidatingWriter writer ) {
                if ( c == EOF ) {
                    if ( writer._stack.size() > 1 ) {
                        return writer.signalInvalidJson(
                                "INVALID JSON: unexpected EOF",
                                ERROR_RESUME
                        );
                    }
                    // es wurde gar kein Wert geschrieben
                    if ( writer._empty ) {
                        return writer.signalInvalidJson(
                                "INVALID JSON: unexpected EOF",
                                ERROR_RESUME
                        );
                    }
                    return false;
                } else {
                    if ( !writer._empty ) {
                        writer.signalInvalidJson("INVALID JSON: write past object", ERROR_RESUME);
                    }
                    writer._empty = false;
                    // The pushed WHITESPACE pops at once because c is not blank, so VALUE handles
                    // c as the first character of a value.
                    return writer.push(VALUE).push(WHITESPACE).handle(c);
                }

            }

        },
        /**
         * Drops blanks between tokens by returning false, so the caller's whitespace never reaches
         * the output; pretty printing adds its own.
         */
        WHITESPACE {
            @Override
            public boolean handle( final int c, final JsonValidatingWriter writer ) {
                switch ( c ) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    return false; // ignore
                default:
                    // kein Whitespace: an den nächsten Handler weitergeben
                    return writer.pop().handle(c);
                }
            }
        },
        /**
         * Stays on the stack for the whole object and sees only the character after each member
         * value: ',' queues another key and '}' closes the object. The WHITESPACE pushed on close
         * skips blanks before the parent's next delimiter.
         */
        OBJECT {
            @Override
            public boolean handle( final int c, final JsonValidatingWriter writer ) {
                switch ( c ) {
                case '}':
                    writer.pop();
                    writer.push(WHITESPACE);
                    return true;
                case ',':
                    writer.push(KEY);
                    writer.push(WHITESPACE);
                    return true;
                default:
                    writer.signalInvalidJson(
                            c,
                            "INVALID JSON: expected ',' or '}' - got '" +
                                    translateForErrorMessage(c) + '\'',
                            ERROR_RESUME
                                            );
                    // Reached only if the signaler returns; ERROR_RESUME below then waits for the
                    // next delimiter.
                    writer.push(WHITESPACE);
                    return false;

                }
            }
        },
        /**
         * Array counterpart of OBJECT. After ',' a mandatory VALUE is queued, so a trailing comma
         * as in [1,] is reported by VALUE as 'array not closed'.
         */
        ARRAY {
            @Override
            public boolean handle( final int c, final JsonValidatingWriter writer ) {
                switch ( c ) {
                case ']':
                    writer.pop();
                    writer.push(WHITESPACE);
                    return true;
                case ',':
                    writer.push(VALUE);
                    writer.push(WHITESPACE);
                    return true;
                default:
                    // fehlendes Komma: Zeichen als Beginn eines neuen Werts behandeln
                    writer.signalInvalidJson(
                            c,
                            "INVALID JSON: expected ',' or ']' - got '" +
                                    translateForErrorMessage(c) + '\'',
                            null
                                            );
                    // The error path has already written c, so re-dispatching it only updates the
                    // state, and false avoids writing it twice.
                    writer.push(OPTIONAL_VALUE);
                    writer.handle(c);
                    return false;
                }
            }
        },
        /**
         * Sits after '{' so that an empty object closes at once; for any other character it turns
         * into a mandatory KEY.
         */
        OPTIONAL_KEY {
            @Override public boolean handle( final int c, final JsonValidatingWriter writer ) {
                if ( c == '}' ) { // object war scheinbar leer,
                    return writer.pop().handle(c);
                }
                writer.pop();
                writer.push(KEY);
                return KEY.handle(c, writer);
            }
        },
        /**
         * Pops itself and requires the opening quote of a key; DOUBLECOLON is pushed under STRING,
         * so the colon is checked once the key string closes. A trailing comma as in {"a":1,}
         * arrives here with '}' and is reported as 'object not closed'.
         */
        KEY {
            @Override
            public boolean handle( final int c, final JsonValidatingWriter writer ) {
                writer.pop();
                if ( c == '"' ) {
                    writer.push(DOUBLECOLON).push(STRING);
                    return true;
                }
                writer.signalInvalidJson(c, "INVALID JSON: object not closed", ERROR_RESUME);
                // Re-dispatching hands c to ERROR_RESUME, which lets '}', ']' or ',' through to
                // the enclosing state.
                writer.handle(c);
                return false;
            }
        },
        /**
         * Waits for the colon after a key; blanks before it are skipped by the WHITESPACE that the
         * closed key string pushed.
         */
        DOUBLECOLON {
            @Override public boolean handle( final int c, final JsonValidatingWriter writer ) {
                if ( c == ':' ) { // key war richtig
                    writer.pop();
                    writer.push(VALUE).push(WHITESPACE);
                    return true;
                }
                // A '}' right after a key unwinds the stack up to and including the nearest
                // OBJECT, so with a returning signaler the object counts as closed.
                if ( c == '}' ) {
                    // Object wurde ohne Wert geschlossen: bis einschließlich des Objects abbauen
                    while ( writer.top() != OBJECT ) {
                        writer.pop();
                    }
                    if ( writer.top() == OBJECT ) {
                        writer.pop();
                    }
                }
                // Any other character leaves DOUBLECOLON on top, so validation keeps waiting for
                // the colon.
                writer.signalInvalidJson(
                        c,
                        "INVALID JSON: expected ':' - got '" +
                                translateForErrorMessage(c) + '\'',
                        null
                                        );
                return false;
            }
        },
        /**
         * Array counterpart of OPTIONAL_KEY: lets ']' close an empty array and otherwise requires
         * a value.
         */
        OPTIONAL_VALUE {
            @Override public boolean handle( final int c, final JsonValidatingWriter writer ) {
                if ( c == ']' ) { // array war scheinbar leer,
                    return writer.pop().handle(c);
                }
                writer.pop();
                writer.push(VALUE);
                return VALUE.handle(c, writer);
            }
        },
        /**
         * Pops itself and dispatches on the first character of a value, pushing the state that
         * reads the rest. Strings, objects and arrays push their own WHITESPACE when they close,
         * while literals push it up front through expect.
         */
        VALUE {
            @Override
            public boolean handle( final int c, final JsonValidatingWriter writer ) {
                writer.pop();
                switch ( c ) {
                case '"':
                    writer.push(STRING);
                    break;
                case '{':
                    writer.push(OBJECT).push(OPTIONAL_KEY).push(WHITESPACE);
                    break;
                case '[':
                    writer.push(ARRAY).push(OPTIONAL_VALUE).push(WHITESPACE);
                    break;
                case '-':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // c is passed in so the number handler validates it as part of the whole
                    // number.
                    writer.push(handleNumber(c));
                    break;
                case 't':
                    expect("true", writer);
                    break;
                case 'f':
                    expect("false", writer);
                    break;
                case 'n':
                    expect("null", writer);
                    break;
                default:
                    writer.signalInvalidJson(
                            c,
                            "INVALID JSON: " + writer.getLastType() + " not closed",
                            ERROR_RESUME
                                            );
                    return false;
                }
                return true;
            }

            // Pushes WHITESPACE and then one handler for each remaining character, from last to
            // second, so the second character ends up on top. For "true" it pushes WHITESPACE,
            // 'e', 'u', 'r', with 'r' checked next; the 't' has already been consumed here.
            private void expect( final String constant, final JsonValidatingWriter writer ) {
                writer.push(WHITESPACE);
                for ( int i = constant.length() - 1; i > 0; i-- ) {
                    writer.push(JsonValidatingWriter.expect(constant.charAt(i)));
                }
            }
        },
        /**
         * Stays on top for every character of the string, and only the closing quote pops it. A
         * backslash pushes ESCAPE above it, so the next character is checked as an escape.
         */
        STRING {
            @Override
            public boolean handle( final int c, final JsonValidatingWriter writer ) {
                if ( c == '"' ) {
                    writer.pop();
                    writer.push(WHITESPACE);
                } else {
                    // invalide Steuerzeichen fangen
                    if ( c < 0x14 ) {
                        if ( c == EOF ) {
                            writer.signalInvalidJson("INVALID JSON: string not closed", IMMEDIATE_ERROR_RESUME);
                        }
                        writer.signalInvalidJson(
                                c,
                                "INVALID JSON: invalid control character '" +
                                        translateForErrorMessage(c) +
                                        "' in string literal",
                                IMMEDIATE_ERROR_RESUME
                                                );
                        return false;
                    }
                    if ( c == '\\' ) {
                        writer.push(ESCAPE);
                    }
                }
                return true;
            }
        },
        /**
         * Checks the single character after a backslash; 'u' queues four HEX states, one for each
         * digit.
         */
        ESCAPE {
            @Override
            public boolean handle( final int c, final JsonValidatingWriter writer ) {
                writer.pop();
                switch ( c ) {
                case '"':
                case '\\':
                case '/':
                case 'b':
                case 'f':
                case 'n':
                case 'r':
                case 't':
                    break; // valid and already consumed
                case 'u':
                    writer.push(HEX).push(HEX).push(HEX).push(HEX);
                    break;
                default:
                    writer.signalInvalidJson(
                            c,
                            "INVALID JSON: invalid escape character '" +
                                    translateForErrorMessage(c) + '\'',
                            IMMEDIATE_ERROR_RESUME);
                    return false;
                }
                return true;
            }
        },
        HEX {
            @Override
            public boolean handle( final int c, final JsonValidatingWriter writer ) {
                writer.pop();
                switch ( c ) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                    break; // valid and already consumed
                case '"': // String endet mitten in der Escape-Sequenz
                    // Removes the remaining HEX states so the re-dispatched quote reaches STRING
                    // and closes the string; the quote has already been written, hence false.
                    while ( writer.top() == HEX ) {
                        writer.pop();
                    }
                    writer.signalInvalidJson(
                            c,
                            "INVALID JSON: invalid escape character '" +
                                    translateForErrorMessage(c) + '\'',
                            null
                                            );
                    writer.handle(c);
                    return false;
                default:
                    writer.signalInvalidJson(
                            c,
                            "INVALID JSON: invalid escape character '" +
                                    translateForErrorMessage(c) + '\'',
                            IMMEDIATE_ERROR_RESUME);
                    return false;
                }
                return true;
            }
        },
        /**
         * Used inside strings: it discards itself on the next character and gives that character
         * to the state beneath, so checking resumes at once.
         */
        IMMEDIATE_ERROR_RESUME {
            @Override public boolean handle( final int c, final JsonValidatingWriter writer ) {
                return writer.pop().handle(c);
            }
        },
        /**
         * Lets every character through unchecked until '}', ']' or ',', then pops and hands that
         * delimiter to the state beneath, so parsing resynchronizes at the next member or element.
         */
        ERROR_RESUME {
            @Override public boolean handle( final int c, final JsonValidatingWriter writer ) {
                switch ( c ) {
                case '}':
                case ']':
                case ',':
                    return writer.pop().handle(c);
                default:
                    return true;
                }
            }
        }
    }
}
