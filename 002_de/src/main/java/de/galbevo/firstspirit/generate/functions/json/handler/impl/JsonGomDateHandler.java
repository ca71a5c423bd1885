/*
 * Turns a GomDate form element into JSON on top of the default form-element handler. Base
 * attributes are built only when the context holds a current form element, and a "mode" attribute
 * carries the name of the date's DateTimeMode. Value creation runs with that mode placed in the
 * context under ATTR_DATE_TIME_MODE, so handlers reached from the superclass's value creation can
 * read it. The attribute is set back to null in a finally block, so it does not carry over to
 * later elements even when value creation throws.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.store.templatestore.gom.DateTimeMode;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDate;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonStringValue;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class JsonGomDateHandler extends DefaultJsonGomFormElementHandler<GomDate> {

  /**
   * The {@link DateTimeMode} of the current {@link GomDate}
   */
  public static final String ATTR_DATE_TIME_MODE = "ATTR_DATE_TIME_MODE";

  @Override
  JsonObject createBaseAttributes(final JsonGenerationContext context) {
    final Optional<GomDate> optionalGomDate = context.getAttribute("CURRENT_GOM_FORM_ELEMENT");

    // <gom-date> is only allowed in a <gom-form>
    if (!optionalGomDate.isPresent()) {
      // Outside a form the result is the context-incomplete object, which names the missing
      // attribute, instead of the normal base attributes.
      return JsonHandlerUtils.createContextIncompleteObject(context, this.getClass(), "CURRENT_GOM_FORM_ELEMENT");
    }

    return super.createBaseAttributes(context);
  }

  @Override
  public Map<String, JsonElement<?>> getAdditionalAttributes(final JsonGenerationContext context, final GomDate gomDate) {
    return Collections.singletonMap("mode", JsonStringValue.of(gomDate.mode().name()));
  }

  @Override
  JsonElement<?> createValue(final JsonGenerationContext context, final GomDate gomDate) {
    try {
      // store the date-time-mode in the context as it is important for the gomValue
      final DateTimeMode mode = gomDate.mode();
      // The mode must be in the context before super.createValue runs, because value handling
      // happens inside that call.
      context.setAttribute(ATTR_DATE_TIME_MODE, mode);
      return super.createValue(context, gomDate);
    }
    finally {
      // always reset the date-time-mode in the context
      context.setAttribute(ATTR_DATE_TIME_MODE, null);
    }
  }

  @Override
  public Class<GomDate> getSupportedClass() {
    return GomDate.class;
  }
}
