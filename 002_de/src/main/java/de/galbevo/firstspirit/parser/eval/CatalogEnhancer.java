/*
 * Exposes two catalog helpers to template evaluation: looking up a card by an identifier given as
 * text, and collecting the form data of every card in iteration order. Both are static, and
 * neither uses the evaluator argument.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.forms.FormData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class CatalogEnhancer {

    @ApiDoc(comment = "Search for a card in a catalog with the given identifier.", since = "5.2.181202")
    public static Optional<Catalog.Card> find(final Evaluator evaluator, final Catalog catalog, final String uuid) {
        try {
            // A string that is not a valid UUID makes UUID.fromString throw
            // IllegalArgumentException, which is turned into an empty result instead of an error.
            return catalog.find(UUID.fromString(uuid));
        } catch (final IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    @ApiDoc(comment = "Converts a catalog to a list of form data.", since = "5.2.415")
    public static List<FormData> getItems(final Evaluator evaluator, final Catalog catalog) {
        final List<FormData> result = new ArrayList<FormData>();
        for (final Catalog.Card card : catalog) {
            result.add(card.getItem());
        }
        return result;
    }
}
