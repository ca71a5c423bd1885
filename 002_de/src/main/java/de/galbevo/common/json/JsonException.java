package de.galbevo.common.json;

/**
 * Error class used for the error handling of the {@link JsonObject} and {@link JsonArray}
 * classes.
 */
@SuppressWarnings("serial")
public class JsonException extends Exception {
  /**
   * Thrown for types that cannot be converted and for JsonStringer calls made out of order.
   */
  public JsonException(String message) {
    super(message);
  }
}
