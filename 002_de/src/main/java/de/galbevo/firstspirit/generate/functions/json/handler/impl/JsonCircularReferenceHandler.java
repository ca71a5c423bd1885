/*
 * Renders a CircularReference, a wrapper standing in for an element already generated, as a short
 * JSON stub instead of the full element, so generation does not recurse into it again. The stub
 * holds fsType and a target object whose content depends on the wrapped type. An IDProvider gets
 * its element meta, entity form data gets the meta of its dataset, and anything else gets only its
 * class name. A null target yields JSON null.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormDataAccessor;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonNullValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;

/**
 * Generates a JsonObject representation for the given {@link JsonCircularReferenceHandler.CircularReference} object.
 */
public class JsonCircularReferenceHandler implements JsonHandler<JsonCircularReferenceHandler.CircularReference> {
    /**
     * Key of the target stub in the result.
     */
    static final String TARGET = "target";
    /**
     * Key under which the dataset meta of an entity is nested.
     */
    static final String OF_DATASET = "ofDataset";

    @Override
    public JsonElement<?> handle(final JsonGenerationContext context, final CircularReference circularReference) {
        final Object target = circularReference.getTarget();
        final JsonObject resultJson = JsonObject.create();
        resultJson.put("fsType", JsonStringValue.of(CircularReference.class.getSimpleName()));

        // The fsType already put on resultJson is dropped here; a null target becomes plain JSON
        // null.
        if (target == null) {
            return JsonNullValue.NULL;
        }

        final JsonObject targetJson = JsonObject.create();
        if (target instanceof IDProvider) {
            final IDProvider idProvider = (IDProvider) target;
            // JsonHandlerUtils.appendElementMeta writes the IDProvider's meta directly into the
            // target object.
            JsonHandlerUtils.appendElementMeta(context, idProvider, targetJson);

        } else if (target instanceof EntityFormData) {
            // Entity form data is described through the dataset returned by
            // EntityFormDataAccessor, nested under ofDataset next to the entity's own class name.
            final Dataset dataset = EntityFormDataAccessor.getDataset((EntityFormData) target);
            targetJson.put("fsType", JsonStringValue.of(target.getClass().getSimpleName()));

            final JsonObject datasetJson = JsonObject.create();
            JsonHandlerUtils.appendElementMeta(context, dataset, datasetJson);
            targetJson.put(OF_DATASET, datasetJson);
        } else {
            // Any other target is shown only by its simple class name, so nothing inside it is
            // traversed.
            targetJson.put("fsType", JsonStringValue.of(target.getClass().getSimpleName()));
        }
        resultJson.put(TARGET, targetJson);

        return resultJson;
    }

    @Override
    public Class<CircularReference> getSupportedClass() {
        return CircularReference.class;
    }

    /**
     * Wrapper used to prevent an unwanted recursion loop in the generation process if touching an
     * element that already has been generated.
     */
    public static class CircularReference {
        /**
         * The wrapped element; may be null, which handle turns into JSON null.
         */
        private final Object _target;

        /**
         * Package-private constructor; code outside the package goes through wrap.
         */
        CircularReference(final Object object) {
            _target = object;
        }

        public static CircularReference wrap(final Object object) {
            return new CircularReference(object);
        }

        public Object getTarget() {
            return _target;
        }
    }
}
