package de.galbevo.firstspirit.generate.functions.json.pairs.values;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.generate.Global;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;

/**
 * Content dataset that is only rendered on serialization, using the context that is present then.
 */
public class JsonDataset extends JsonTemplateWriteable {
  public JsonDataset(final JsonGenerationContext context, final Dataset dataset) {
    // The print lambda runs only at serialization time, inside writeTo, with the writer swapped in
    // there.
    super(context, dataset.getTableTemplate(), () -> Global.printDataset(JsonHandlerUtils.getFirstSpiritGenerationContext(context), dataset));
  }
}
