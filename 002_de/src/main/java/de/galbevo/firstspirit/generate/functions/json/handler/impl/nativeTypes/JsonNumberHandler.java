/*
 * Turns any Number subtype into a json number value without using the generation context, and
 * reports Number as the class it accepts.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl.nativeTypes;

import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.values.JsonNumberValue;

/**
 * Handles json values of the type number.
 */
public class JsonNumberHandler implements JsonHandler<Number> {

  @Override
  public JsonNumberValue handle(final JsonGenerationContext context, final Number value) {
    // The context is ignored and the value is handed unchanged to the json number factory.
    return JsonNumberValue.of(value);
  }

  @Override
  public Class<Number> getSupportedClass() {
    return Number.class;
  }
}
