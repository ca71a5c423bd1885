/*
 * Turns a Link into a JSON object holding its template, followed by the link's form data appended
 * by the shared utility.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonObject;

/**
 * JSON generation handler for {@link Link} content types
 */
public class JsonLinkHandler implements JsonHandler<Link> {

    @Override
    public JsonObject handle(final JsonGenerationContext context, final Link link) {
        final JsonObject jsonLinkObject = JsonObject.create();
        // The template goes through context.handle, so its JSON shape is decided by whichever
        // handler the context picks for it.
        jsonLinkObject.put("template", context.handle(link.getTemplate()));

        JsonHandlerUtils.appendFormData(context, jsonLinkObject, link.getFormData());

        return jsonLinkObject;
    }

    @Override
    public Class<Link> getSupportedClass() {
        return Link.class;
    }
}
