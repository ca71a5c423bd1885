/*
 * Turns a String into a json string value without using the generation context, and reports String
 * as the class it accepts.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl.nativeTypes;

import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.values.JsonStringValue;

/**
 * Handles json values of the type string.
 */
public class JsonStringHandler implements JsonHandler<String> {

  @Override
  public JsonStringValue handle(final JsonGenerationContext context, final String value) {
    // The context is ignored and the value is handed unchanged to the json string factory.
    return JsonStringValue.of(value);
  }

  @Override
  public Class<String> getSupportedClass() {
    return String.class;
  }
}
