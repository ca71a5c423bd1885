/*
 * Turns a GomIndex form element into JSON on top of the default form-element handler. Base
 * attributes are built only when the context holds a current form element, and a "dapType"
 * attribute names the index source.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomIndex;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomIndexSource;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonNullValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class JsonGomIndexHandler extends DefaultJsonGomFormElementHandler<GomIndex> {
  @Override
  JsonObject createBaseAttributes(final JsonGenerationContext context) {
    final Optional<GomIndex> optionalGomIndex = context.getAttribute("CURRENT_GOM_FORM_ELEMENT");

    // <gom-index> is only allowed in a <gom-form>
    if (!optionalGomIndex.isPresent()) {
      // Without a surrounding form element the result is the context-incomplete object instead of
      // the normal base attributes.
      return JsonHandlerUtils.createContextIncompleteObject(context, this.getClass(), "CURRENT_GOM_FORM_ELEMENT");
    }

    return super.createBaseAttributes(context);
  }

  @Override
  public Map<String, JsonElement<?>> getAdditionalAttributes(final JsonGenerationContext context, final GomIndex gomIndex) {
    final GomIndexSource gomIndexSource = gomIndex.source();
    // A null source is written as JSON null rather than left out, so every index gets a dapType
    // key.
    return Collections.singletonMap("dapType",
        gomIndexSource != null ? JsonStringValue.of(gomIndexSource.name()) : JsonNullValue.NULL);
  }

  @Override
  public Class<GomIndex> getSupportedClass() {
    return GomIndex.class;
  }
}
