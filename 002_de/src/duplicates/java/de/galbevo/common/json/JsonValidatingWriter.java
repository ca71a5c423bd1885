/*
 * Passes every written character through a stack-based state machine that checks JSON syntax and
 * forwards accepted characters to a wrapped writer. The handler on top of the stack receives each
 * character. It may pop itself, push follow-up states, or pass the same character to the new top.
 * On a syntax error the error signaler is called, and by default it throws IllegalStateException;
 * that sets the error flag, and from then on characters pass through unchecked. A custom signaler
 * lets validation continue through the resume states instead. The factories seed the stack, and
 * close feeds EOF and reports structures left unfinished.
 */
package de.galbevo.common.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ListIterator;
import java.util.Stack;
import java.util.function.Consumer;

/**
 * Validates a Json structure and provides error reporting
 */
public class JsonValidatingWriter extends Writer {

  /**
   * end of file char used to signal the close event and notify about unexpected EOF.
   */
  public static final int EOF = 0;

  /**
   * Wrapped writer that receives accepted characters, offending characters and error markers.
   */
  private final Writer _out;
  /**
   * The top is the current state and the entries below are the states to return to; the handlers
   * push and pop it themselves.
   */
  private final Stack<CharHandler> _stack;
  /**
   * Whether whitespace between tokens is forwarded; only WHITESPACE reads it, so whitespace inside
   * strings is always kept.
   */
  private boolean _writeWhitespaces;
  /**
   * True until the first non-whitespace character reaches an init state; close reports EOF while
   * it is still true.
   */
  private boolean _empty;
  /**
   * Set once an IllegalStateException escapes a handler; after that handle forwards everything and
   * close skips validation.
   */
  private boolean _error;
  private Consumer<String> _errorSignaler;

  /**
   * The first non-whitespace character must open an object or array; WHITESPACE on top absorbs
   * leading whitespace.
   */
  public static JsonValidatingWriter expectJsonRootObject(final Writer out) {
    final JsonValidatingWriter validatingWriter = new JsonValidatingWriter(out);
    validatingWriter.push(JsonState.INIT_FOR_ROOT_OBJECT).push(JsonState.WHITESPACE);
    return validatingWriter;
  }

  /**
   * Like the root variant, but any JSON value, including strings, numbers and constants, is
   * accepted at top level.
   */
  static JsonValidatingWriter expectAnyJsonObject(final Writer out) {
    final JsonValidatingWriter validatingWriter = new JsonValidatingWriter(out);
    validatingWriter.push(JsonState.INIT_FOR_ANY_OBJECT).push(JsonState.WHITESPACE);
    return validatingWriter;
  }

  private JsonValidatingWriter(final Writer out) {
    _out = out;
    _empty = true;
    _writeWhitespaces = true;
    _stack = new Stack<>();
    _errorSignaler = (msg) -> {
      throw new IllegalStateException(msg);
    };
  }

  /**
   * Writes straight to the wrapped writer, bypassing validation; IO failures are swallowed.
   */
  public void writeErrorMarker(final String message) {
    try {
      _out.write(message);
      _out.write('\n');
    } catch (IOException e) {
      //ignore intentionally
    }
  }

  /**
   * Returns whether the character should be forwarded to the wrapped writer.
   */
  interface CharHandler {
    boolean handle(final int c, final JsonValidatingWriter writer);
  }

  /**
   * States which can occur
   */
  @SuppressWarnings("java:S1192")
  private enum JsonState implements CharHandler {
    /**
     * Beginning
     */
    INIT_FOR_ROOT_OBJECT {
      @Override
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        // EOF before any value returns false so nothing is written; close then reports the empty
        // input.
        if (c == EOF) {
          return false;
        }
        // The init state is reached again only after the root value has been fully popped, so any
        // further character is a second top-level value.
        if (!writer._empty) {
          return writer.signalInvalidJson("INVALID JSON: write past object", ERROR_RESUME);
        }
        writer._empty = false;
        // Example: "{" pushes OBJECT, OPTIONAL_KEY and WHITESPACE, so spaces are skipped and then
        // either "}" or a key may follow.
        switch (c) {
          case '[':
            writer.push(ARRAY)
                  .push(OPTIONAL_VALUE)
                  .push(WHITESPACE);
            return true;
          case '{':
            writer.push(OBJECT)
                  .push(OPTIONAL_KEY)
                  .push(WHITESPACE);
            return true;
          default:
            writer.signalInvalidJson(c, "INVALID JSON: expected '[' or '{' - got '" + translateForErrorMessage(c) + '\'', ERROR_RESUME);
            return false;
        }
      }
    },

    INIT_FOR_ANY_OBJECT {
      @Override
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        if (!writer._empty) {
          writer.signalInvalidJson("INVALID JSON: write past object", ERROR_RESUME);
        }
        writer._empty = false;
        // The same character is passed on through WHITESPACE, so leading whitespace is absorbed
        // and the first real character reaches VALUE.
        return writer.push(VALUE)
                     .push(WHITESPACE).handle(c);
      }
    },

    /**
     * at whitespace
     */
    WHITESPACE {
      @Override
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        switch (c) {
          case EOF:
            // EOF ends the whitespace run; returning false keeps EOF out of the output.
            writer.pop();
            return false;
          case '\t':
          case '\n':
          case '\r':
          case ' ':
            // WHITESPACE stays on the stack, so consecutive whitespace is absorbed.
            return writer._writeWhitespaces;
          default:
            // The first non-whitespace character pops this state and is passed below; after "[ " a
            // '1' goes to OPTIONAL_VALUE.
            return writer.pop().handle(c);
        }
      }
    },

    /**
     * at the start of an object
     */
    OBJECT {
      @Override
      @SuppressWarnings("squid:MethodCyclomaticComplexity")
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        // OBJECT stays beneath each member and is reached after a value's trailing whitespace; '}'
        // closes it and allows whitespace after it.
        if (c == '}') {
          writer.pop();
          writer.push(WHITESPACE);
          return true;
        } else if (c == ',') {
          // After ',' a key is required; KEY, unlike OPTIONAL_KEY, does not accept '}'.
          writer.push(KEY);
          writer.push(WHITESPACE);
          return true;
        }
        // signalInvalidJson writes the character and pushes ERROR_RESUME; WHITESPACE goes above it
        // so resuming skips ahead to the next ',', '}' or ']'.
        writer.signalInvalidJson(c, "INVALID JSON: expected ',' or '}' - got '" + translateForErrorMessage(c) + '\'', ERROR_RESUME);
        writer.push(WHITESPACE);
        return false;
      }
    },

    /**
     * at the start of an array
     */
    ARRAY {
      @Override
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        if (c == ']') {
          writer.pop();
          writer.push(WHITESPACE);
          return true;
        } else if (c == ',') {
          // OPTIONAL_VALUE lets the next element begin after optional whitespace.
          writer.push(OPTIONAL_VALUE);
          writer.push(WHITESPACE);
          return true;
        }
        // No resume state is pushed; the character is retried as the start of a new element, so in
        // "[1 2]" the '2' is still validated as a value.
        writer.signalInvalidJson(c, "INVALID JSON: expected ',' or ']' - got '" + translateForErrorMessage(c) + '\'', null);
        writer.push(OPTIONAL_VALUE);
        writer.handle(c);
        return false;
      }
    },

    OPTIONAL_KEY {
      @Override
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        // Empty object "{}": the '}' goes straight back to OBJECT, which closes it.
        if (c == '}') {
          return writer.pop().handle(c);
        }
        writer.pop();
        writer.push(KEY);
        // Any other character must start a key; KEY is called directly with the same character.
        return KEY.handle(c, writer);
      }
    },

    KEY {
      @Override
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        // KEY pops first, so on error the retried character reaches the state beneath, normally
        // OBJECT.
        writer.pop();
        if (c == '"') {
          // STRING consumes the key, and the WHITESPACE it pushes on its closing quote skips ahead
          // to DOUBLECOLON.
          writer.push(DOUBLECOLON).push(STRING);
          return true;
        }
        writer.signalInvalidJson(c, "INVALID JSON: object not closed", ERROR_RESUME);
        writer.handle(c); //handle the canceling character again
        return false;
      }
    },

    DOUBLECOLON {
      @Override
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        // ':' replaces DOUBLECOLON with VALUE, which may be preceded by whitespace.
        if (c == ':') {
          writer.pop();
          writer.push(VALUE).push(WHITESPACE);
          return true;
        }
        if (c == '}') { //omit an object not closable due to missing value
          // Pops the states above the enclosing OBJECT, then the OBJECT itself, so this '}' counts
          // as its closing brace.
          while (writer.top() != OBJECT) {
            writer.pop();
          }
          if (writer.top() == OBJECT) {
            writer.pop();
          }
        }
        // No resume state is pushed, so the next character goes to whatever is now on top.
        writer.signalInvalidJson(c, "INVALID JSON: expected ':' - got '" + translateForErrorMessage(c) + '\'', null);
        return false;
      }
    },

    OPTIONAL_VALUE {
      @Override
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        // Empty array "[]": the ']' returns to ARRAY, which closes it.
        if (c == ']') {
          return writer.pop().handle(c);
        }
        writer.pop();
        writer.push(VALUE);
        return VALUE.handle(c, writer);
      }
    },

    VALUE {
      @Override
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        // VALUE pops itself first; each case pushes the states for the rest of the value above
        // whatever follows it.
        writer.pop();
        switch (c) {
          case '"':
            writer.push(STRING);
            break;
          case 't':
            // The first letter is already consumed; only the remaining letters are expected.
            expect("true", writer);
            break;
          case 'f':
            expect("false", writer);
            break;
          case 'n':
            expect("null", writer);
            break;
          case '{':
            writer.push(OBJECT)
                  .push(OPTIONAL_KEY)
                  .push(WHITESPACE);
            break;
          case '[':
            writer.push(ARRAY)
                  .push(OPTIONAL_VALUE)
                  .push(WHITESPACE);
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
            writer.push(handleNumber(c));
            break;
          default:
            // getLastType names the innermost open array or object in the message.
            writer.signalInvalidJson(c, "INVALID JSON: " + writer.getLastType() + " not closed", ERROR_RESUME);
            return false;
        }
        return true;
      }

      // Pushes WHITESPACE and then the remaining letters in reverse, so the next letter is on top;
      // for "true" it pushes WHITESPACE, 'e', 'u', 'r', and 'r' is matched first.
      private void expect(final String constant, final JsonValidatingWriter writer) {
        writer.push(WHITESPACE);
        for (int i = constant.length() - 1; i > 0; --i) {
          writer.push(JsonValidatingWriter.expect(constant.charAt(i)));
        }
      }
    },

    STRING {
      @Override
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        // The closing quote ends the string and allows whitespace after it.
        if (c == '"') {
          writer.pop();
          writer.push(WHITESPACE);
        } else if (c < 20) {
          if (c == EOF) {
            writer.signalInvalidJson("INVALID JSON: string not closed", IMMEDIATE_ERROR_RESUME);
          }
          writer.signalInvalidJson(c, "INVALID JSON: invalid control character '" + translateForErrorMessage(c) + "' in string literal", IMMEDIATE_ERROR_RESUME);
          return false;
        } else if (c == '\\') {
          // ESCAPE checks the character after the backslash while STRING stays beneath.
          writer.push(ESCAPE);
        }
        return true;
      }
    },

    ESCAPE {
      @Override
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        writer.pop();
        switch (c) {
          case '"':
          case '\\':
          case '/':
          case 'b':
          case 'f':
          case 'n':
          case 'r':
          case 't':
            break;
          case 'u':
            writer.push(HEX).push(HEX).push(HEX).push(HEX);
            break;
          default:
            writer.signalInvalidJson(c, "INVALID JSON: invalid escape character '" + translateForErrorMessage(c) + '\'', IMMEDIATE_ERROR_RESUME);
            return false;
        }
        return true;
      }
    },

    HEX {
      @Override
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        writer.pop();
        switch (c) {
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
            return true;
          case '"':
            while (writer.top() == HEX) {
              writer.pop(); //drop the hex state
            }
            writer.signalInvalidJson(c, "INVALID JSON: invalid escape character '" + translateForErrorMessage(c) + '\'', null);
            writer.handle(c); //handle the canceling character again
            return false;
          default:
            writer.signalInvalidJson(c, "INVALID JSON: invalid escape character '" + translateForErrorMessage(c) + '\'', IMMEDIATE_ERROR_RESUME);
            return false;
        }
      }
    },

    IMMEDIATE_ERROR_RESUME {
      @Override
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        // Skips only the offending character and passes the next one to the state beneath.
        return writer.pop().handle(c);
      }
    },

    ERROR_RESUME {
      @Override
      @SuppressWarnings("squid:MethodCyclomaticComplexity")
      public boolean handle(final int c, final JsonValidatingWriter writer) {
        // Characters are swallowed (still forwarded) until a structural character, which the state
        // below handles to resynchronise.
        switch (c) {
          case ']':
          case '}':
          case ',':
            return writer.pop().handle(c);
        }
        return true;
      }
    };
  }

  /**
   * One-shot state for the next letter of true, false or null; it pops itself whether or not the
   * letter matches.
   */
  private static CharHandler expect(final char expected) {
    return (c, writer) -> {
      writer.pop();
      if (c != expected) {
        writer.signalInvalidJson(c, "INVALID JSON: unkown constant value, allowed constant values are 'true', 'false' and 'null'", JsonState.ERROR_RESUME);
        return false;
      }
      return true;
    };
  }

  @Override
  public void write(final char[] cbuf, final int off, final int len) throws IOException {
    // Every character goes through write(int), so validation runs one character at a time.
    for (int i = off; i < off + len; ++i) {
      write(cbuf[i]);
    }
  }

  @Override
  public void write(final int c) throws IOException {
    // Rejected characters are not forwarded here; signalInvalidJson has already written the
    // offending one where applicable.
    if (handle(c)) {
      _out.write(c);
    }
  }

  @Override
  public void flush() throws IOException {
    _out.flush();
  }

  @Override
  public void close() throws IOException {
    // After an error the stack no longer reflects the input, so only the wrapped writer is closed.
    if (!_error) {
      // EOF pops a trailing WHITESPACE; anything beyond the init state still stacked means an
      // unclosed structure, string or literal.
      handle(EOF);
      if (_stack.size() > 1) {
        signalInvalidJson("INVALID JSON: unexpected EOF", JsonState.ERROR_RESUME);
      }
      // Still empty means only whitespace was written.
      if (_empty) {
        signalInvalidJson("INVALID JSON: unexpected EOF", JsonState.ERROR_RESUME);
      }
    }
    _out.close();
  }

  private static CharHandler handleNumber(final int first) {
    // Each number gets its own builder, captured by the returned handler.
    final StringBuilder sb = new StringBuilder();
    sb.append((char) first);
    return (c, writer) -> {
      // Any mix of number characters is collected; the format is checked only when another
      // character arrives.
      if (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.' || c == 'e' || c == 'E') {
        sb.append((char) c);
        return true;
      }
      String str = sb.toString();
      writer.pop();
      // Example: "-0.5e3" matches, while "01" and "1." do not.
      if (!str.matches("-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?")) {
        writer.signalInvalidJson("INVALID JSON: invalid number format '" + str + '\'', JsonState.ERROR_RESUME);
      }
      writer.push(JsonState.WHITESPACE);
      // The terminating character is not part of the number; it is handled as whitespace or passed
      // below, such as ',' to ARRAY.
      return JsonState.WHITESPACE.handle(c, writer);
    };
  }

  private JsonValidatingWriter push(final CharHandler handler) {
    _stack.push(handler);
    return this;
  }

  private CharHandler top() {
    // Returns null instead of throwing on an empty stack.
    return _stack.isEmpty() ? null : _stack.peek();
  }

  private JsonValidatingWriter pop() {
    _stack.pop();
    return this;
  }

  /**
   * Passes the given character to the current state.
   * @param c character to handle.
   * @return whether the character should be written to the output
   */
  private boolean handle(final int c) {
    if (!_error) {
      try {
        final CharHandler handler = _stack.peek();
        return handler.handle(c, this);
      } catch (IllegalStateException e) {
        _error = true;
        throw e;
      }
    }
    return true; //after the first error all characters are passed through unchecked
  }

  void setTrimWhitespace(final boolean value) {
    // Passing true drops whitespace between tokens.
    this._writeWhitespaces = !value;
  }

  /**
   * translating the character for output in the error message
   *
   * @param c incoming character
   * @return corressponding translated string
   */
  private static String translateForErrorMessage(final int c) {
    // Printable characters are shown as they are; the rest are named or given in hex, for example
    // "0x1".
    if (c > 20) {
      return Character.toString((char) c);
    }
    switch (c) {
      case EOF:
        return "<EOF>";
      case '\t':
        return "<tab>";
      case '\n':
        return "<newline>";
      case '\r':
        return "<carriage return>";
    }
    return "0x" + Integer.toHexString(c);
  }

  private String getLastType() {
    // Walks from the top of the stack downward to find the innermost container.
    final ListIterator<CharHandler> iterator = _stack.listIterator(_stack.size());
    while (iterator.hasPrevious()) {
      final CharHandler handler = iterator.previous();
      if (handler == JsonState.ARRAY) {
        return "array";
      }
      if (handler == JsonState.OBJECT) {
        return "object";
      }
    }
    return "object";
  }

  private void signalInvalidJson(final int c, final String message, final CharHandler resumeHandler) {
    try {
      // Writing the offending character makes the output show where validation failed; IO errors
      // are ignored.
      _out.write(c);
    } catch (IOException e) {
      //ignore intentionally
    }
    signalInvalidJson(message, resumeHandler);
  }

  private boolean signalInvalidJson(final String message, final CharHandler resumeHandler) {
    // The resume state is pushed before the signaler runs, so a signaler that does not throw
    // continues from it.
    if (resumeHandler != null) {
      push(resumeHandler);
    }
    _errorSignaler.accept(message);
    // Callers that return this value forward the offending character too.
    return true;
  }

  /**
   * A signaler that only records messages lets validation continue through the resume states
   * instead of stopping at the first error.
   */
  public void setErrorSignaler(final Consumer<String> errorSignaler) {
    this._errorSignaler = errorSignaler;
  }
}
