/*
 * Renders form data as a JSON object with one pair per editor name of its form. For each editor it
 * stores the form data and the matching GOM form element in context attributes, hands the form
 * field to the context, then clears both again. This lets the handlers further down, such as
 * JsonFormFieldHandler and DefaultJsonGomFormElementHandler, know which element they are working
 * on. Names the form cannot resolve to an editor become error objects.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.JsonPair;

import java.util.List;

/**
 * Generates a JsonObject representation for the given {@link FormData} object.
 */
public class JsonFormDataHandler implements JsonHandler<FormData> {
    /**
     * Context attribute keys shared with the form field and form element handlers in this package;
     * they hold a value only while one field is being rendered.
     */
    static final String ATTR_CURRENT_GOM_FORM_ELEMENT = "CURRENT_GOM_FORM_ELEMENT";
    static final String ATTR_CURRENT_FORM_DATA = "CURRENT_FORM_DATA";

    @Override
    public JsonObject handle(final JsonGenerationContext context, final FormData formData) {
        final JsonObject jsonForm = JsonObject.create();
        final GomEditorProvider form = formData.getForm();
        final List<String> editorNames = form.appendEditorNames(null);
        for (final String editorName : editorNames) {
            final GomFormElement gomFormElement = form.findEditor(editorName);
            if (gomFormElement != null) {
                // Set once per field rather than once for the loop, because the finally block
                // clears them after each field.
                context.setAttribute(ATTR_CURRENT_FORM_DATA, formData);
                context.setAttribute(ATTR_CURRENT_GOM_FORM_ELEMENT, gomFormElement);

                try {
                    // The field is read in the context's language, and its pair is keyed by the
                    // field's own name, not by editorName.
                    final FormField<?> formField = formData.get(context.getLanguage(), editorName);
                    final String formFieldName = formField.getName();
                    jsonForm.put(JsonPair.of(formFieldName, context.handle(formField)));
                } finally {
                    context.setAttribute(ATTR_CURRENT_GOM_FORM_ELEMENT, null);
                    context.setAttribute(ATTR_CURRENT_FORM_DATA, null);
                }
            } else {
                // An editor name the form cannot resolve still gets an entry, which holds an error
                // object for that name.
                jsonForm.put(JsonPair.of(editorName, JsonHandlerUtils.createErrorObject(context, editorName)));
            }
        }

        return jsonForm;
    }

    @Override
    public Class<FormData> getSupportedClass() {
        return FormData.class;
    }
}
