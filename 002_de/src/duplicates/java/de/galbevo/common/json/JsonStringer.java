/*
 * Writes JSON text into a buffer through chained calls, checking each call against the current
 * state held in a mode character and a stack of open containers. object and array open a container
 * and push it, key and value append inside it, and endObject and endArray pop it. toString returns
 * the text only after the outermost container has closed.
 */
package de.galbevo.common.json;

/**
 * Builds JSON text, similar to the org.json.JSONStringer class, but reporting errors
 * with a {@link JsonException}.
 */
public class JsonStringer {

  /**
   * The maximum nesting depth for JSON containers.
   */
  private static final int MAX_DEPTH = 20;

  /**
   * True when the next element must be preceded by a comma. It is set after each value or closed
   * container, and cleared when a container opens or after a key.
   */
  private boolean _comma;
  private StringBuffer _buffer;
  /**
   * Current state: 'i' before anything is written, 'o' expecting an object value, 'k' expecting a
   * key or endObject, 'a' inside an array, 'd' after the outermost container has closed.
   */
  private char _mode;
  /**
   * Holds 'a' or 'k' for each open container; _top counts the entries in use.
   */
  private char[] _stack;
  private int _top;

  public JsonStringer() {
    _buffer = new StringBuffer();
    _stack = new char[MAX_DEPTH];
    _top = 0;
    _mode = 'i';
    _comma = false;
  }

  /**
   * Shared by every value and container opening. Inside an object ('o') it switches the state to
   * 'k', so the next call must be a key; inside an array it adds a comma before every element
   * after the first.
   */
  private JsonStringer append(String s) throws JsonException {
    if (s == null) {
      throw new JsonException("Null pointer");
    }
    if (_mode != 'o' && _mode != 'a') {
      throw new JsonException("Value out of sequence.");
    }
    if (_comma && _mode == 'a') {
      _buffer.append(',');
    }
    _buffer.append(s);
    if (_mode == 'o') {
      _mode = 'k';
    }
    _comma = true;
    return this;
  }

  public JsonStringer array() throws JsonException {
    if (_mode == 'i' || _mode == 'o' || _mode == 'a') {
      // push runs before append so that append sees mode 'a'; at the top level, append would
      // reject 'i'.
      push('a');
      append("[");
      _comma = false;
      return this;
    }
    throw new JsonException("Misplaced array.");
  }

  private JsonStringer end(char m, char c) throws JsonException {
    if (_mode != m) {
      throw new JsonException(m == 'k' ? "Misplaced endObject." : "Misplaced endArray.");
    }
    pop(m);
    _buffer.append(c);
    _comma = true;
    return this;
  }

  public JsonStringer endArray() throws JsonException {
    return end('a', ']');
  }

  public JsonStringer endObject() throws JsonException {
    return end('k', '}');
  }

  public JsonStringer key(String s) throws JsonException {
    if (s == null) {
      throw new JsonException("Null key.");
    }
    if (_mode == 'k') {
      if (_comma) {
        _buffer.append(',');
      }
      _buffer.append(JsonObject.quote(s));
      _buffer.append(':');
      _comma = false;
      _mode = 'o';
      return this;
    }
    throw new JsonException("Misplaced key.");
  }

  public JsonStringer object() throws JsonException {
    // At the top level, 'i' becomes 'o' so that append accepts the opening brace.
    if (_mode == 'i') {
      _mode = 'o';
    }
    if (_mode == 'o' || _mode == 'a') {
      append("{");
      push('k');
      _comma = false;
      return this;
    }
    throw new JsonException("Misplaced object.");
  }

  private void pop(char c) throws JsonException {
    if (_top <= 0 || _stack[_top - 1] != c) {
      throw new JsonException("Nesting error.");
    } else {
      _top--;
      // Restores the state to the kind of the enclosing container, or 'd' when none is left, after
      // which every further call throws.
      _mode = _top == 0 ? 'd' : _stack[_top - 1];
      return;
    }
  }

  private void push(char c) throws JsonException {
    // Up to 20 containers can be open at once; opening a 21st throws.
    if (_top >= MAX_DEPTH) {
      throw new JsonException("Nesting too deep.");
    } else {
      _stack[_top] = c;
      _mode = c;
      _top++;
      return;
    }
  }

  public JsonStringer value(boolean b) throws JsonException {
    return append(b ? "true" : "false");
  }

  public JsonStringer value(double d) throws JsonException {
    return value(new Double(d));
  }

  public JsonStringer value(long l) throws JsonException {
    return append(Long.toString(l));
  }

  public JsonStringer value(Object o) throws JsonException {
    if (JsonObject.NULL.equals(o)) {
      return append("null");
    }
    if (o instanceof Number) {
      JsonObject.testValidity(o);
      return append(JsonObject.numberToString((Number) o));
    }
    if ((o instanceof Boolean) || (o instanceof JsonArray) || (o instanceof JsonObject)) {
      return append(o.toString());
    } else {
      return append(JsonObject.quote(o.toString()));
    }
  }

  @Override
  public String toString() {
    // Example: object(), key("a"), value(1L), endObject() gives {"a":1}; before endObject the mode
    // is 'k', so null is returned.
    return _mode == 'd' ? _buffer.toString() : null;
  }

}
