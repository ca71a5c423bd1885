package de.galbevo.firstspirit.generate.functions.json.handler.impl.nativeTypes;

import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.JsonArray;

/**
 * Handles json values of the type iterable.
 * Each element is handled by the context and added to a json array.
 */
public class JsonIterableHandler implements JsonHandler<Iterable> {

  @Override
  public JsonArray handle(final JsonGenerationContext context, final Iterable collection) {
    final JsonArray jsonArray = JsonArray.create();
    // Elements are delegated back to the context, so nested iterables and other registered types
    // are handled recursively; an empty iterable yields an empty array.
    for (final Object element : collection) {
      jsonArray.add(context.handle(element));
    }
    return jsonArray;
  }

  @Override
  public Class<Iterable> getSupportedClass() {
    return Iterable.class;
  }
}
