/*
 * Builds the JSON for a content-store dataset as a JsonDataset, adding form data, then element
 * meta, then template. The static printDataset lets other code produce the same output without a
 * handler instance.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.generate.functions.json.pairs.values.JsonDataset;

/**
 * Handles contentstore datasets.
 */
public class JsonDatasetHandler implements JsonHandler<Dataset> {

  @Override
  public JsonDataset handle(final JsonGenerationContext context, final Dataset dataset) {
    return printDataset(context, dataset);
  }

  @Override
  public Class<Dataset> getSupportedClass() {
    return Dataset.class;
  }

  /**
   * Creates a fresh JsonDataset on every call, and all three append steps write into that one
   * object before it is returned.
   */
  public static JsonDataset printDataset(final JsonGenerationContext context, final Dataset dataset) {
    final JsonDataset jsonDataset = new JsonDataset(context, dataset);

    JsonHandlerUtils.appendFormData(context, jsonDataset, dataset.getFormData());
    JsonHandlerUtils.appendElementMeta(context, dataset, jsonDataset);
    JsonHandlerUtils.appendTemplate(context, dataset, jsonDataset);

    return jsonDataset;
  }
}
