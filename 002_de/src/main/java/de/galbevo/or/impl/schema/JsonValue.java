package de.galbevo.or.impl.schema;

import java.io.Serializable;

/**
 * Attribute value holding JSON text, stored in a JSON column.
 */
public class JsonValue implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  private final String _json;

  public JsonValue(final String json) {
    _json = json;
  }

  public String getJson() {
    return _json;
  }

  @Override
  public JsonValue clone() {
    return new JsonValue(_json);
  }

  @Override
  public boolean equals(final Object o) {
    // Nulls go through String.valueOf, so a null text equals another null text and also the text
    // "null".
    return o instanceof JsonValue && String.valueOf(_json).equals(String.valueOf(((JsonValue) o)._json));
  }

  @Override
  public int hashCode() {
    // Uses the same String.valueOf form as equals, so equal values have equal hash codes.
    return String.valueOf(_json).hashCode();
  }

  @Override
  public String toString() {
    return _json;
  }
}
