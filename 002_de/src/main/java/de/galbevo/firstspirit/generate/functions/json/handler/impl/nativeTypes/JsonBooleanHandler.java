/*
 * Turns a Boolean into a json boolean value without using the generation context, and reports
 * Boolean as the class it accepts.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl.nativeTypes;

import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.values.JsonBooleanValue;

/**
 * Handles json values of the type boolean.
 */
public class JsonBooleanHandler implements JsonHandler<Boolean> {

  @Override
  public JsonBooleanValue handle(final JsonGenerationContext context, final Boolean value) {
    // The context is ignored and the value is handed unchanged to the json boolean factory.
    return JsonBooleanValue.of(value);
  }

  @Override
  public Class<Boolean> getSupportedClass() {
    return Boolean.class;
  }
}
