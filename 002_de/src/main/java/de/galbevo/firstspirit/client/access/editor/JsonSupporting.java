package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;

/**
 * JSON handler aspect for value engineers, handling values of a supported class.
 */
public interface JsonSupporting<T> extends JsonHandler<T>
{
  /**
   * The type for forms using value-engineers that support JsonSupporting
   */
  final ValueEngineerAspectType<JsonSupporting<?>> TYPE = new ValueEngineerAspectType<JsonSupporting<?>>() {};

  /**
   * Narrows the return type to the handled value class T.
   */
  @Override
  Class<T> getSupportedClass();
}
