package de.galbevo.common.json;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of JSON values.
 */
public class JsonArray {

  private final List<Object> _list = new ArrayList<Object>();

  public JsonArray() {
  }

  public JsonArray(final JsonTokener tokener) throws JsonException {
    tokener.readArray(this);
  }

  public JsonArray(final String source) throws JsonException {
    this(new JsonTokener(source));
  }

  public int length() {
    return _list.size();
  }

  /** The value at the index or null. */
  public Object opt(final int index) {
    // Indices out of range give null instead of throwing.
    return index >= 0 && index < _list.size() ? _list.get(index) : null;
  }

  public Object get(final int index) throws JsonException {
    final Object value = opt(index);
    // Stored nulls are JsonObject.NULL, so only a missing index throws here.
    if (value == null) {
      throw new JsonException("JsonArray[" + index + "] not found.");
    }
    return value;
  }

  public String getString(final int index) throws JsonException {
    return get(index).toString();
  }

  public int getInt(final int index) throws JsonException {
    final Object value = get(index);
    try {
      // Numbers are truncated by intValue (2.9 gives 2); other values are parsed from their text,
      // so "42" works.
      return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    } catch (NumberFormatException e) {
      throw new JsonException("JsonArray[" + index + "] is not a number.");
    }
  }

  public JsonArray put(final Object value) {
    // null is stored as JsonObject.NULL so opt can tell it from a missing index.
    _list.add(value == null ? JsonObject.NULL : value);
    return this;
  }

  @Override
  public String toString() {
    try {
      return toString(0);
    } catch (JsonException e) {
      // toString cannot throw, so a failed write shows as null.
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
    sb.append('[');
    for (int i = 0; i < _list.size(); i++) {
      if (i > 0) {
        sb.append(',');
      }
      // With indenting, each element goes on its own line one level deeper; an empty array stays
      // [].
      if (indentFactor > 0) {
        sb.append('\n');
        JsonObject.indent(sb, indent + indentFactor);
      }
      JsonObject.writeValue(sb, _list.get(i), indentFactor, indent + indentFactor);
    }
    if (indentFactor > 0 && !_list.isEmpty()) {
      sb.append('\n');
      JsonObject.indent(sb, indent);
    }
    sb.append(']');
  }
}
