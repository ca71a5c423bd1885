/*
 * Wraps a DOM editor value in a JsonCmsInputDom together with the context. Building the JSON is
 * left to that value class, and the handler adds no keys of its own.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.values.JsonCmsInputDom;

/**
 * Generates a JsonObject representation for the given {@link DomElement} object
 */
public class JsonDomHandler implements JsonHandler<DomElement> {
    @Override
    public JsonCmsInputDom handle(final JsonGenerationContext context, final DomElement domElement) {
        return new JsonCmsInputDom(context, domElement);
    }

    @Override
    public Class<DomElement> getSupportedClass() {
        return DomElement.class;
    }
}
