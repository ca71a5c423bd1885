package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;

/**
 * Session aspect that extends a {@link JsonHandler} 
 * with information about JSON serialization / deserialization.
 * <p>
 * <b>Example:</b>
 * <pre>{@code
 * JsonSupport support = new JsonSupport(new JsonHandler<Object>() {
 *
 *    {@literal @}Override
 *    public Class<Object> getSupportedClass() {
 *       return Object.class;
 *    }
 *
 *    {@literal @}Override
 *    public JsonValue encode(final Object value, final JsonEncodingContext encodingContext) {
 *       return JsonValue.readFrom(value.toString());
 *    }
 *
 *    {@literal @}Override
 *    public Object decode(final JsonValue value, final JsonDecodingContext encodingContext) {
 *       return value.asString();
 *    }
 * }, jsonElement -> ....);
 * session.register(JsonSupporting.TYPE, support);
 * }</pre>
 *
 * @param <D> The type of data elements.
 */
public interface JsonSupporting<D> extends JsonHandler<D> {

  /**
   * Type used for registering a {@link JsonSupporting}.
   */
  SessionAspectType<JsonSupporting> TYPE = SessionAspectType.create(JsonSupporting.class);

  /**
   * {@inheritDoc}
   * <p>
   * This method identifies the data type supported by the implementation
   * of this interface.
   *
   * @return The type identifier.
   */
  @Override
  Class<D> getSupportedClass();
}
