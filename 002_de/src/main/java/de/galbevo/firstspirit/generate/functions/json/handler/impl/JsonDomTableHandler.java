/*
 * Wraps a table DOM value in a JsonCmsInputDomTable together with the context, so the table's JSON
 * form comes from that value class rather than from this handler.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.editor.value.Table;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.values.JsonCmsInputDomTable;

/**
 * Generates a JsonObject representation for the given {@link Table} object
 */
public class JsonDomTableHandler implements JsonHandler<Table> {
    @Override
    public JsonCmsInputDomTable handle(final JsonGenerationContext context, final Table table) {
        return new JsonCmsInputDomTable(context, table);
    }

    @Override
    public Class<Table> getSupportedClass() {
        return Table.class;
    }
}
