/*
 * Converts a Map into a JSON object with one key per entry, each value converted by dispatching it
 * through the context.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;

import java.util.Map;

public class JsonMapHandler implements JsonHandler<Map> {
  @Override
  public JsonElement<?> handle(final JsonGenerationContext context, final Map map) {
    //noinspection unchecked
    final Map<String, ?> values = (Map<String, ?>) map;
    JsonObject jsonObject = JsonObject.create();
    for(final Map.Entry<String, ?> entry : values.entrySet()) {
      final Object entryValue = entry.getValue();
      jsonObject.put(entry.getKey(), context.handle(entryValue));
    }
    return jsonObject;
  }

  @Override
  public Class<Map> getSupportedClass() {
    return Map.class;
  }
}
