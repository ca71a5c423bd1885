/*
 * Builds a JsonSection for a page section from its element meta, template and form data, in that
 * order.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes;

import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.generate.functions.json.pairs.values.JsonSection;
import de.galbevo.firstspirit.json.values.JsonBooleanValue;

public class JsonSectionHandler implements JsonHandler<Section> {

  @Override
  public JsonSection handle(final JsonGenerationContext context, final Section section) {
    final JsonSection result = new JsonSection(context, section);

    JsonHandlerUtils.appendElementMeta(context, section, result);

    JsonHandlerUtils.appendTemplate(context, section, result);
    JsonHandlerUtils.appendFormData(context, result, section.getFormData());

    // The displayed flag, which tells whether the section is included in output for the current
    // language, is added only when rendering of non-displayed sections is enabled; otherwise the
    // key is absent.
    if(context.getSettings().getNonDisplayedSectionsRendering()) {
      result.put("displayed", JsonBooleanValue.of(section.isInOutputIncluded(context.getLanguage())));
    }

    return result;
  }

  @Override
  public Class<Section> getSupportedClass() {
    return Section.class;
  }
}
