package de.galbevo.firstspirit.forms;

import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.json.JsonElement;

/**
 * A form field whose value writes itself as json when the field's form is output by the
 * <code>json(...)</code> function.
 */
public interface JsonSupportable {

    /**
     * @return whether {@link #handle(JsonGenerationContext, Object)} is to be used for this field
     */
    boolean supportsJson();

    /**
     * Returns the json form of the field's value.
     *
     * @param context the json generation context
     * @param value the value of the field
     * @return the json element, never {@code null}
     */
    JsonElement<?> handle(JsonGenerationContext context, Object value);
}
