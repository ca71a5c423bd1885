/*
 * Renders one form field by deciding which object stands for it and passing that object to the
 * context. It needs the GOM form element set by JsonFormDataHandler. For the duration of the call
 * it also puts the field itself into the context, so the form element handler can read its value.
 * When the form data wraps raw data and the editor value for this field has a registered handler,
 * that editor value is rendered; otherwise the GOM form element is.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContextImpl;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;

import java.util.Optional;

/**
 * Handles passable FormFields or replaces them by the context based fallback object.
 * In case it is set in the current context an {@link EditorValue} will be passed instead.
 */
public class JsonFormFieldHandler implements JsonHandler<FormField> {

    /**
     * Key under which the field being rendered is stored;
     * DefaultJsonGomFormElementHandler.createValue reads it.
     */
    static final String ATTR_CURRENT_FORM_FIELD = "CURRENT_FORM_FIELD";

    @Override
    public JsonElement<?> handle(final JsonGenerationContext context, final FormField formField) {
        final Optional<GomFormElement> optionalGomFormElement = context.getAttribute(JsonFormDataHandler.ATTR_CURRENT_GOM_FORM_ELEMENT);
        if (!optionalGomFormElement.isPresent()) {
            // When called outside JsonFormDataHandler's loop, no element is known, so an error
            // object naming the missing attribute is returned and nothing is set.
            return JsonHandlerUtils.createContextIncompleteObject(
                context,
                getClass(),
                JsonFormDataHandler.ATTR_CURRENT_GOM_FORM_ELEMENT
            );
        }

        final GomFormElement gomFormElement = optionalGomFormElement.get();
        final String editorName = gomFormElement.name();

        // Must be set before either context.handle call below, since the handler reached from
        // there reads it; the finally block clears it again.
        context.setAttribute(ATTR_CURRENT_FORM_FIELD, formField);
        try {
            final Optional<Object> optionalFormData = context.getAttribute(JsonFormDataHandler.ATTR_CURRENT_FORM_DATA);
            if (optionalFormData.isPresent()) {
                final Object formData = optionalFormData.get();
                if (formData instanceof DataWrappingFormData) {
                    // The raw data is looked up by the element's editor name; a missing entry
                    // sends the call down the form element path.
                    final DataValue dataValue = ((DataWrappingFormData) formData).getData().get(editorName);
                    if (dataValue != null) {
                        final EditorValue<?> editorValue = dataValue.getEditor();
                        // The context is cast to JsonGenerationContextImpl to ask whether a
                        // handler exists; this cast is only reached for DataWrappingFormData that
                        // has a data value.
                        if (((JsonGenerationContextImpl) context).isHandlerRegistered(editorValue)) {
                            return context.handle(editorValue);
                        }
                    }
                }
            }
            // Fallback: the GOM form element goes to the context, where a handler such as
            // DefaultJsonGomFormElementHandler builds the entry from the field stored above.
            return context.handle(gomFormElement);
        } finally {
            context.setAttribute(ATTR_CURRENT_FORM_FIELD, null);
        }
    }

    @Override
    public Class<FormField> getSupportedClass() {
        return FormField.class;
    }
}
