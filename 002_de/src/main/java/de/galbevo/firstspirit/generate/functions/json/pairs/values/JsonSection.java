package de.galbevo.firstspirit.generate.functions.json.pairs.values;

import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.generate.Global;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;

/**
 * Page or store section that is only rendered on serialization, using the context that is present then.
 */
public class JsonSection extends JsonTemplateWriteable {
  public JsonSection(final JsonGenerationContext context, final Section<?> value) {
    // Printing is deferred into a lambda so it runs when writeTo is called, not at construction.
    super(context, value.getTemplate(), () -> Global.print(JsonHandlerUtils.getFirstSpiritGenerationContext(context), value));
  }
}
