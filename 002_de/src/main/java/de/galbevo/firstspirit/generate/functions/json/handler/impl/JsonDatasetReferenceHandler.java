/*
 * Renders a DatasetReference as a short JSON stub: fsType plus a target object holding the
 * dataset's element meta without displayName. Wrapping a dataset this way lets generation name it
 * without writing its full content again.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonStringValue;

/**
 * Generates a JsonObject representation for the given {@link Dataset} object.
 */
public class JsonDatasetReferenceHandler implements JsonHandler<JsonDatasetReferenceHandler.DatasetReference> {
    private static final String TARGET = "target";

    @Override
    public JsonElement<?> handle(final JsonGenerationContext context, final DatasetReference datasetReference) {
        // The target must be a Dataset, otherwise this cast throws ClassCastException; wrap itself
        // accepts any object.
        final Dataset target = (Dataset) datasetReference.getTarget();
        final JsonObject resultJson = JsonObject.create();
        resultJson.put("fsType", JsonStringValue.of(DatasetReference.class.getSimpleName()));

        final JsonObject targetJson = JsonObject.create();
        JsonHandlerUtils.appendElementMeta(context, target, targetJson);
        // Any displayName key written by appendElementMeta is removed, so the reference carries
        // only the other meta keys.
        targetJson.remove("displayName");

        resultJson.put(TARGET, targetJson);

        return resultJson;
    }

    @Override
    public Class<DatasetReference> getSupportedClass() {
        return DatasetReference.class;
    }

    /**
     * Wrapper used to prevent an unwanted recursion loop in the generation process if touching an
     * element that already has been generated.
     */
    public static class DatasetReference {
        private final Object _target;

        DatasetReference(final Object object) {
            _target = object;
        }

        /**
         * Static factory; the target is kept as given, with no type check, until handle casts it.
         */
        public static DatasetReference wrap(final Object object) {
            return new DatasetReference(object);
        }

        public Object getTarget() {
            return _target;
        }
    }
}
