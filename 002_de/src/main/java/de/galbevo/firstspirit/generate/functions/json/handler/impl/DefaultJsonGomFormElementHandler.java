/*
 * Builds the JSON object for one form element. The base keys fsType and name come from the GOM
 * form element that the form handler put into the context. Extra keys come next from
 * getAdditionalAttributes, and a value entry made from the current form field comes last. Both the
 * form element and the form field are read from context attributes, so handle only gives a full
 * result while JsonFormDataHandler and JsonFormFieldHandler have both set them. When the form
 * element is missing, the result holds only the error pairs. Subclasses shape the output by
 * overriding getAdditionalAttributes and, within the package, createValue or createBaseAttributes.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.JsonSupportable;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonErrorObjectImpl;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonNullValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class DefaultJsonGomFormElementHandler<G extends GomFormElement> implements JsonHandler<G> {
    /**
     * Prefix of the warning and error text used when a JsonSupportable fails; the exception's
     * toString is appended after the newline.
     */
    static final String MESSAGE_ERROR_IN_JSON_SUPPORTABLE_HANDLE = "Error in JsonSupportable#handle." + '\n';
    /**
     * Format text with one %s slot for the class name of the JsonSupportable whose handle returned
     * null.
     */
    static final String MESSAGE_HANDLE_RETURNS_NULL = "JsonSupportable#handle '%s' returns null but must return a JsonElement.";

    /**
     * Creates a set of the attributes 'name' and 'fsType' for a json representation of a {@link
     * GomFormElement}. Both are retrieved from the context attribute {@link JsonFormDataHandler#ATTR_CURRENT_GOM_FORM_ELEMENT}.
     *
     * @param context    The current context
     * @param callerName The caller class.
     * @return Returns a {@link JsonObject} either with a proper set of key value pairs or a {@link JsonObject} containing error
     * information if there is an inconsistent state.
     */
    static JsonObject createBaseAttributesForGomFormElement(final JsonGenerationContext context, final Class<?> callerName) {
        final Optional<GomFormElement> optionalGomFormElement = context.getAttribute(JsonFormDataHandler.ATTR_CURRENT_GOM_FORM_ELEMENT);
        if (!optionalGomFormElement.isPresent()) {
            // Without the attribute no name or type can be written, so an error object naming the
            // missing attribute and the caller is returned instead.
            return JsonHandlerUtils.createContextIncompleteObject(
                    context,
                    callerName,
                    JsonFormDataHandler.ATTR_CURRENT_GOM_FORM_ELEMENT
            );
        }

        final GomFormElement gomFormElement = optionalGomFormElement.get();

        final JsonObject jsonObject = JsonObject.create();

        // fsType is the element's GOM tag and name is its editor name; both are wrapped directly
        // in JsonStringValue.
        jsonObject.put("fsType", JsonStringValue.of(gomFormElement.getGomElementTag()))
                .put("name", JsonStringValue.of(gomFormElement.name()));

        return jsonObject;
    }

    /**
     * Package-private hook so subclasses can change the base keys; it passes the runtime class so
     * context errors name the concrete handler.
     */
    JsonObject createBaseAttributes(final JsonGenerationContext context) {
        return createBaseAttributesForGomFormElement(context, getClass());
    }

    /**
     * The key <code>value</code> is forbidden and ignored if used. Override {@link #createValue(JsonGenerationContext, GomFormElement)} instead.
     *
     * @param context The json generation context.
     * @param g The handled object.
     * @return The additional attributed. Empty map per default.
     */
    public Map<String, JsonElement<?>> getAdditionalAttributes(final JsonGenerationContext context, final G g) {
        return Collections.emptyMap();
    }

    /**
     * Picks the value. A JsonSupportable field that supports JSON renders itself, or becomes JSON
     * null when unset. Every other case falls back to context.handle on the raw field value, as
     * does a null result while the feature flag is disabled.
     */
    JsonElement<?> createValue(final JsonGenerationContext context, final G g) {
        // Value handling
        final Optional<FormField<?>> optionalFormField = context.getAttribute(JsonFormFieldHandler.ATTR_CURRENT_FORM_FIELD);
        if (!optionalFormField.isPresent()) {
            // JsonFormFieldHandler sets the form field only for the length of its own call;
            // outside that call this error object becomes the value.
            return JsonHandlerUtils.createContextIncompleteObject(context, getClass(), JsonFormFieldHandler.ATTR_CURRENT_FORM_FIELD);
        }

        final FormField<?> formField = optionalFormField.get();
        // Read before the checks so the raw value is at hand for both the JsonSupportable path and
        // the fallback path.
        final Object fieldValue = formField.get();

        JsonElement<?> valueEntry = null;

        if (formField instanceof JsonSupportable && ((JsonSupportable) formField).supportsJson()) {
            final JsonSupportable jsonSupportable = (JsonSupportable) formField;
            if (formField.isSet()) {
                // With TsFeatures.CORE_12966 disabled, exceptions from handle propagate to the
                // caller, and a null result falls through to the context fallback below.
                if(TsFeatures.CORE_12966.isDisabled()) {
                    valueEntry = jsonSupportable.handle(context, fieldValue);
                } else {
                    try {
                        valueEntry = jsonSupportable.handle(context, fieldValue);
                        // With the flag enabled, null is turned into an exception so the same
                        // catch block turns it into an error object instead of falling back to
                        // context.handle.
                        if(valueEntry == null) {
                            throw new NullPointerException(String.format(MESSAGE_HANDLE_RETURNS_NULL,jsonSupportable.getClass().getName()));
                        }
                    } catch (final RuntimeException e) {
                        final String message = MESSAGE_ERROR_IN_JSON_SUPPORTABLE_HANDLE
                                + e.toString();

                        context.getLogger().logWarning(message);
                        // The error object becomes the field's value, so one failing field does
                        // not stop the rest of the form.
                        valueEntry = new JsonErrorObjectImpl(message);
                    }
                }
            } else {
                // An unset JSON-capable field yields JSON null rather than being passed to the
                // context.
                valueEntry = JsonNullValue.NULL;
            }
        }

        // Null here means the field is not JsonSupportable, does not support JSON, or its handle
        // returned null with the flag disabled.
        if (valueEntry == null) {
            valueEntry = context.handle(fieldValue);
        }

        return valueEntry;
    }

    /**
     * Final so the order stays fixed: base keys, then additional keys, then the value entry last.
     * Because any additional 'value' key is skipped, the value entry can never come from
     * getAdditionalAttributes.
     */
    @Override
    public final JsonObject handle(final JsonGenerationContext context, final G g) {
        final JsonObject jsonFormEntry = JsonObject.create();

        final JsonObject baseObjects = createBaseAttributes(context);
        jsonFormEntry.put(baseObjects.pairs());

        // When the base object is an error object, its pairs are already copied in and nothing
        // else is added.
        if (baseObjects instanceof JsonErrorObjectImpl) {
            //hard fail if basics are missing
            return jsonFormEntry;
        }

        for (final Map.Entry<String, JsonElement<?>> stringJsonElementEntry : getAdditionalAttributes(context, g).entrySet()) {
            final String key = stringJsonElementEntry.getKey();
            final JsonElement<?> value = stringJsonElementEntry.getValue();

            // A 'value' key from a subclass is logged as an error and left out of the result.
            if (key.equals("value")) {
                context
                        .getLogger()
                        .logError(
                            "The 'value'-key is reserved for form element values. "
                           +"ignoring json = '"+ value.json() +"'..."
                        );
                continue;
            }

            // Null values in a subclass map become JSON null rather than being stored as null.
            jsonFormEntry.put(key, value == null ? JsonNullValue.NULL : value);
        }

        final JsonElement<?> valueEntry = createValue(context, g);

        jsonFormEntry.put("value", valueEntry);

        return jsonFormEntry;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<G> getSupportedClass() {
        // The class literal is GomFormElement whatever G is, so subclasses that do not override
        // this report GomFormElement.
        return (Class<G>) GomFormElement.class;
    }
}
