/*
 * Unwraps a dataset container and passes its dataset to the context, so the output is whatever the
 * context produces for that dataset. When the container holds no dataset, the result is JSON null
 * and the context is not called.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.editor.value.DatasetContainer;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.values.JsonNullValue;

/**
 * Generates a JsonObject representation for the given {@link DatasetContainer} object.
 */
public class JsonDatasetContainerHandler implements JsonHandler<DatasetContainer> {

    @Override
    public JsonElement<?> handle(final JsonGenerationContext context, final DatasetContainer datasetContainer) {
        final Dataset dataset = datasetContainer.getDataset();
        if (dataset == null) {
            return JsonNullValue.NULL;
        }
        return context.handle(dataset);
    }

    @Override
    public Class<DatasetContainer> getSupportedClass() {
        return DatasetContainer.class;
    }
}
