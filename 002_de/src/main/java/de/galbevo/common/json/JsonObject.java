package de.galbevo.common.json;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An unordered set of name/value pairs of JSON; values are JsonObject, JsonArray, String, Boolean, Number
 * or {@link #NULL}.
 */
public class JsonObject {

  /** JSON null (as opposed to a missing value). */
  public static final Object NULL = new Object() {
    // Equal to Java null as well as to itself, so NULL.equals(x) tests for either kind of null;
    // hashCode 0 stays consistent with that.
    @Override
    public boolean equals(final Object o) {
      return o == null || o == this;
    }

    @Override
    public int hashCode() {
      return 0;
    }

    @Override
    public String toString() {
      return "null";
    }
  };

  /**
   * LinkedHashMap keeps insertion order, so toString writes members in the order they were put or
   * parsed.
   */
  private final Map<String, Object> _map = new LinkedHashMap<String, Object>();


  public JsonObject() {
  }

  public JsonObject(final JsonTokener tokener) throws JsonException {
    tokener.readObject(this);
  }

  public JsonObject(final String source) throws JsonException {
    this(new JsonTokener(source));
  }


  public int length() {
    return _map.size();
  }

  public boolean has(final String key) {
    return _map.containsKey(key);
  }

  public Iterator<String> keys() {
    return _map.keySet().iterator();
  }

  /** The value of the key or null. */
  public Object opt(final String key) {
    // put rejects null keys, so none is ever stored; a null key is answered with null at once.
    return key == null ? null : _map.get(key);
  }

  public Object get(final String key) throws JsonException {
    final Object value = opt(key);
    // A JSON null is stored as NULL, not as Java null, so it is returned here; only a missing key
    // throws.
    if (value == null) {
      throw new JsonException("JsonObject[" + quote(key) + "] not found.");
    }
    return value;
  }

  public String getString(final String key) throws JsonException {
    return get(key).toString();
  }

  public boolean getBoolean(final String key) throws JsonException {
    final Object value = get(key);
    // Accepts a Boolean or its text in any case, e.g. the string "TRUE" gives true.
    if (Boolean.FALSE.equals(value) || "false".equalsIgnoreCase(value.toString())) {
      return false;
    }
    if (Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(value.toString())) {
      return true;
    }
    throw new JsonException("JsonObject[" + quote(key) + "] is not a Boolean.");
  }

  public double getDouble(final String key) throws JsonException {
    final Object value = get(key);
    try {
      return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
    } catch (NumberFormatException e) {
      throw new JsonException("JsonObject[" + quote(key) + "] is not a number.");
    }
  }

  public int getInt(final String key) throws JsonException {
    final Object value = get(key);
    // A stored Number is narrowed by intValue, so a Long above the int range wraps. Text is parsed
    // as a double and then cast, so "3.9" gives 3 and "1e3" gives 1000.
    return value instanceof Number ? ((Number) value).intValue() : (int) getDouble(key);
  }

  public JsonObject getJSONObject(final String key) throws JsonException {
    final Object value = get(key);
    if (value instanceof JsonObject) {
      return (JsonObject) value;
    }
    throw new JsonException("JsonObject[" + quote(key) + "] is not a JsonObject.");
  }

  public JsonArray getJSONArray(final String key) throws JsonException {
    final Object value = get(key);
    if (value instanceof JsonArray) {
      return (JsonArray) value;
    }
    throw new JsonException("JsonObject[" + quote(key) + "] is not a JsonArray.");
  }

  /** Sets the value; a null value removes the key. */
  public JsonObject put(final String key, final Object value) throws JsonException {
    if (key == null) {
      throw new JsonException("Null key.");
    }
    if (value == null) {
      _map.remove(key);
    } else {
      // Checked before storing, so NaN and infinite values never enter the map.
      testValidity(value);
      // Collections and Maps are stored as new JsonArray or JsonObject copies, so later changes to
      // the source do not show. Map keys go through String.valueOf, so a null key becomes "null".
      _map.put(key, value instanceof Collection ? toArray((Collection<?>) value) : value instanceof Map ? toObject((Map<?, ?>) value) : value);
    }
    return this;
  }

  /** Adds the value; a second value for the key turns the value into an array. */
  public JsonObject accumulate(final String key, final Object value) throws JsonException {
    testValidity(value);
    final Object current = opt(key);
    if (current == null) {
      // A JsonArray given first is wrapped, so the next accumulate appends beside it rather than
      // into it.
      put(key, value instanceof JsonArray ? new JsonArray().put(value) : value);
    } else if (current instanceof JsonArray) {
      ((JsonArray) current).put(value);
    } else {
      // A second value turns the single value into [current, value].
      put(key, new JsonArray().put(current).put(value));
    }
    return this;
  }

  public Object remove(final String key) {
    return _map.remove(key);
  }


  /** Throws if the value is a non-finite number. */
  public static void testValidity(final Object value) throws JsonException {
    // Only Double and Float can be non-finite here; all other Number types pass.
    if (value instanceof Double && (((Double) value).isInfinite() || ((Double) value).isNaN())
        || value instanceof Float && (((Float) value).isInfinite() || ((Float) value).isNaN())) {
      throw new JsonException("JSON does not allow non-finite numbers.");
    }
  }

  /** The number as JSON text, without needless trailing zeros. */
  public static String numberToString(final Number number) throws JsonException {
    if (number == null) {
      throw new JsonException("Null pointer");
    }
    testValidity(number);
    String s = number.toString();
    // Trailing zeros are trimmed only with a point and no exponent, so "100" and "1.0E10" stay as
    // they are. For example "2.50" gives "2.5" and "3.0" gives "3".
    if (s.indexOf('.') > 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
      while (s.endsWith("0")) {
        s = s.substring(0, s.length() - 1);
      }
      if (s.endsWith(".")) {
        s = s.substring(0, s.length() - 1);
      }
    }
    return s;
  }

  /** The string in double quotes with JSON escapes. */
  public static String quote(final String string) {
    // Null and empty input both give "".
    if (string == null || string.isEmpty()) {
      return "\"\"";
    }
    final StringBuilder sb = new StringBuilder(string.length() + 4).append('"');
    char previous = 0;
    for (int i = 0; i < string.length(); i++) {
      final char c = string.charAt(i);
      switch (c) {
        case '\\':
        case '"':
          sb.append('\\').append(c);
          break;
        case '/':
          // "</" is written as "<\/", so the text cannot close an HTML script element it is
          // embedded in.
          if (previous == '<') {
            sb.append('\\');
          }
          sb.append(c);
          break;
        case '\b': sb.append("\\b"); break;
        case '\t': sb.append("\\t"); break;
        case '\n': sb.append("\\n"); break;
        case '\f': sb.append("\\f"); break;
        case '\r': sb.append("\\r"); break;
        default:
          if (c < ' ' || c >= '\u0080' && c < '\u00a0' || c >= '\u2000' && c < '\u2100') {
            final String hex = Integer.toHexString(c);
            sb.append("\\u").append("0000", 0, 4 - hex.length()).append(hex);
          } else {
            sb.append(c);
          }
      }
      previous = c;
    }
    return sb.append('"').toString();
  }

  /** A boolean, null, number or else the string itself. */
  static Object stringToValue(final String s) {
    // Case-insensitive, so "True" and "NULL" are recognised too.
    if ("true".equalsIgnoreCase(s)) {
      return Boolean.TRUE;
    }
    if ("false".equalsIgnoreCase(s)) {
      return Boolean.FALSE;
    }
    if ("null".equalsIgnoreCase(s)) {
      return NULL;
    }
    // The caller must pass a non-empty string; nextValue rejects empty text before calling.
    final char first = s.charAt(0);
    if (first >= '0' && first <= '9' || first == '-' || first == '.') {
      try {
        // A '.', 'e' or 'E' makes a Double, e.g. "1e2" gives 100.0. Otherwise the value is a Long,
        // or an Integer if it fits: "5" gives an Integer and "3000000000" a Long. Text that fails
        // to parse, e.g. "-" or a number beyond the long range, stays a string.
        if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
          return Double.valueOf(s);
        }
        final long value = Long.parseLong(s);
        return value == (int) value ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
      } catch (NumberFormatException ignored) {
        // not a number
      }
    }
    return s;
  }

  private static JsonArray toArray(final Collection<?> collection) {
    final JsonArray array = new JsonArray();
    for (final Object element : collection) {
      array.put(element);
    }
    return array;
  }

  private static JsonObject toObject(final Map<?, ?> map) throws JsonException {
    final JsonObject object = new JsonObject();
    for (final Map.Entry<?, ?> entry : map.entrySet()) {
      object.put(String.valueOf(entry.getKey()), entry.getValue());
    }
    return object;
  }


  @Override
  public String toString() {
    try {
      return toString(0);
    } catch (JsonException e) {
      // Returns null instead of throwing when a value cannot be written, e.g. a non-finite number.
      return null;
    }
  }

  /** The text with nested values indented by the given number of spaces per level (0: one line). */
  public String toString(final int indentFactor) throws JsonException {
    final StringBuilder sb = new StringBuilder();
    write(sb, indentFactor, 0);
    return sb.toString();
  }

  void write(final StringBuilder sb, final int indentFactor, final int indent) throws JsonException {
    sb.append('{');
    boolean first = true;
    for (final Map.Entry<String, Object> entry : _map.entrySet()) {
      if (!first) {
        sb.append(',');
      }
      first = false;
      if (indentFactor > 0) {
        sb.append('\n');
        indent(sb, indent + indentFactor);
      }
      sb.append(quote(entry.getKey())).append(':');
      if (indentFactor > 0) {
        sb.append(' ');
      }
      writeValue(sb, entry.getValue(), indentFactor, indent + indentFactor);
    }
    // An empty object is written as "{}" even when indented.
    if (indentFactor > 0 && !_map.isEmpty()) {
      sb.append('\n');
      indent(sb, indent);
    }
    sb.append('}');
  }

  static void indent(final StringBuilder sb, final int indent) {
    for (int i = 0; i < indent; i++) {
      sb.append(' ');
    }
  }

  static void writeValue(final StringBuilder sb, final Object value, final int indentFactor, final int indent) throws JsonException {
    // Java null and NULL are both written as null.
    if (value == null || NULL.equals(value)) {
      sb.append("null");
    } else if (value instanceof JsonObject) {
      ((JsonObject) value).write(sb, indentFactor, indent);
    } else if (value instanceof JsonArray) {
      ((JsonArray) value).write(sb, indentFactor, indent);
    } else if (value instanceof Number) {
      sb.append(numberToString((Number) value));
    } else if (value instanceof Boolean) {
      sb.append(value);
    } else {
      // Any other type is written as the quoted text of its toString.
      sb.append(quote(value.toString()));
    }
  }
}
