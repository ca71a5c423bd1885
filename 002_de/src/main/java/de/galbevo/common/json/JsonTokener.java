package de.galbevo.common.json;

/**
 * Reads JSON text into {@link JsonObject}, {@link JsonArray}, String, Boolean, Number and {@link JsonObject#NULL}.
 */
public class JsonTokener {

  private final String _source;
  private int _index;

  public JsonTokener(final String source) {
    _source = source == null ? "" : source;
  }

  private char next() {
    // 0 marks the end of input, so a NUL character in the source also reads as the end.
    return _index < _source.length() ? _source.charAt(_index++) : 0;
  }

  private void back() {
    if (_index > 0) {
      _index--;
    }
  }

  /** The next character that is not white space (or a comment), 0 at the end. */
  char nextClean() throws JsonException {
    for (;;) {
      char c = next();
      if (c == '/') {
        final char n = next();
        if (n == '/') {
          do {
            c = next();
          } while (c != '\n' && c != '\r' && c != 0);
          continue;
        }
        if (n == '*') {
          for (;;) {
            c = next();
            if (c == 0) {
              throw syntaxError("Unclosed comment");
            }
            if (c == '*' && _index < _source.length() && _source.charAt(_index) == '/') {
              _index++;
              break;
            }
          }
          continue;
        }
        back();
        return '/';
      }
      // Every character up to and including ' ' counts as white space, control characters
      // included.
      if (c == 0 || c > ' ') {
        return c;
      }
    }
  }

  private String nextString(final char quote) throws JsonException {
    final StringBuilder sb = new StringBuilder();
    for (;;) {
      char c = next();
      switch (c) {
        case 0:
        // A raw line break inside a string is an error; it must be written as an escape.
        case '\n':
        case '\r':
          throw syntaxError("Unterminated string");
        case '\\':
          c = next();
          switch (c) {
            case 'b': sb.append('\b'); break;
            case 't': sb.append('\t'); break;
            case 'n': sb.append('\n'); break;
            case 'f': sb.append('\f'); break;
            case 'r': sb.append('\r'); break;
            case 'u':
              if (_index + 4 > _source.length()) {
                throw syntaxError("Illegal escape");
              }
              try {
                sb.append((char) Integer.parseInt(_source.substring(_index, _index + 4), 16));
              } catch (NumberFormatException e) {
                throw syntaxError("Illegal escape");
              }
              _index += 4;
              break;
            default:
              // Any other escaped character is taken as it is, so \" \\ \/ work, and \x gives x.
              sb.append(c);
          }
          break;
        default:
          if (c == quote) {
            return sb.toString();
          }
          sb.append(c);
      }
    }
  }

  /** Reads the next value: object, array, string, number, boolean or null. */
  public Object nextValue() throws JsonException {
    char c = nextClean();
    switch (c) {
      case '"':
      // Single-quoted strings are accepted as well.
      case '\'':
        return nextString(c);
      case '{':
        // Steps back so that readObject or readArray reads the opening bracket itself.
        back();
        return new JsonObject(this);
      case '[':
        back();
        return new JsonArray(this);
      default:
    }
    final StringBuilder sb = new StringBuilder();
    // Unquoted text runs to the next delimiter or control character; stringToValue then makes it a
    // boolean, null, number or plain string.
    while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
      sb.append(c);
      c = next();
    }
    back();
    final String s = sb.toString().trim();
    if (s.isEmpty()) {
      throw syntaxError("Missing value");
    }
    return JsonObject.stringToValue(s);
  }

  /** Reads a JSON object's members into the map of the object. */
  void readObject(final JsonObject object) throws JsonException {
    if (nextClean() != '{') {
      throw syntaxError("A JSON object text must begin with '{'");
    }
    for (;;) {
      char c = nextClean();
      if (c == 0) {
        throw syntaxError("A JSON object text must end with '}'");
      }
      if (c == '}') {
        return;
      }
      back();
      // A key may be any value and is turned into text, so unquoted foo or 12 work as keys.
      final String key = nextValue().toString();
      c = nextClean();
      // "=" and "=>" are accepted in place of ':'.
      if (c == '=') {
        if (next() != '>') {
          back();
        }
      } else if (c != ':') {
        throw syntaxError("Expected a ':' after a key");
      }
      // A repeated key replaces the earlier value.
      object.put(key, nextValue());
      c = nextClean();
      if (c == '}') {
        return;
      }
      // ';' works like ','; a trailing separator before '}' is accepted.
      if (c != ',' && c != ';') {
        throw syntaxError("Expected a ',' or '}'");
      }
      if (nextClean() == '}') {
        return;
      }
      back();
    }
  }

  /** Reads a JSON array's elements into the array. */
  void readArray(final JsonArray array) throws JsonException {
    if (nextClean() != '[') {
      throw syntaxError("A JSON array text must start with '['");
    }
    if (nextClean() == ']') {
      return;
    }
    back();
    for (;;) {
      // An empty slot between separators becomes NULL, e.g. [1,,2] gives 1, NULL, 2.
      if (nextClean() == ',') {
        back();
        array.put(JsonObject.NULL);
      } else {
        back();
        array.put(nextValue());
      }
      final char c = nextClean();
      if (c == ']') {
        return;
      }
      if (c != ',' && c != ';') {
        throw syntaxError("Expected a ',' or ']'");
      }
      // A trailing separator before ']' is accepted.
      if (nextClean() == ']') {
        return;
      }
      back();
    }
  }

  JsonException syntaxError(final String message) {
    return new JsonException(message + " at character " + _index);
  }

  @Override
  public String toString() {
    return " at character " + _index + " of " + _source;
  }
}
