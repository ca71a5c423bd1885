/*
 * Passes an already built JSON element through unchanged. Values that are JSON already can
 * therefore be handed to the context and end up in the result as they are.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.JsonElement;

/**
 * Handles passable JSON elements. They are directly re-integrated in a result.
 */
public class JsonElementHandler implements JsonHandler<JsonElement> {
    @Override
    public JsonElement<?> handle(final JsonGenerationContext context, final JsonElement element) {
        return element;
    }

    @Override
    public Class<JsonElement> getSupportedClass() {
        return JsonElement.class;
    }
}
