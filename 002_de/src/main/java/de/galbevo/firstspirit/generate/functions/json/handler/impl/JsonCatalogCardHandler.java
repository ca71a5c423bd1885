/*
 * Renders a catalog card as a JSON object holding its id, its type name, the form data rendered by
 * the context from the card's item, and its template, also rendered by the context. A template
 * that cannot be loaded is passed on as null, so the card is still written.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonStringValue;

/**
 * Generates a JsonObject representation for the given {@link Catalog.Card} object.
 */
public class JsonCatalogCardHandler implements JsonHandler<Catalog.Card> {

    @Override
    public JsonObject handle(final JsonGenerationContext context, final Catalog.Card card) {
        final JsonObject cardObject = JsonObject.create();

        // identifier and uuid both come from getId; uuid goes through String.valueOf first.
        cardObject.put("identifier", JsonStringValue.of(card.getId()));
        cardObject.put("fsType", JsonStringValue.of(getSupportedClass().getSimpleName()));
        cardObject.put("uuid", JsonStringValue.of(String.valueOf(card.getId())));

        final JsonElement<?> jsonElement = context.handle(card.getItem());
        cardObject.put("formData", jsonElement);

        cardObject.put("template", context.handle(getTemplateFromCard(card)));

        return cardObject;
    }

    /**
     * ElementUnavailableException is caught here so a missing template yields null instead of
     * failing the whole card.
     */
    private Template getTemplateFromCard(final Catalog.Card card) {
        try {
            return card.getTemplate();
        } catch (final ElementUnavailableException ex) {
            // no template available
            return null;
        }
    }

    @Override
    public Class<Catalog.Card> getSupportedClass() {
        return Catalog.Card.class;
    }
}
