/*
 * Renders a template as a JSON object that holds only its element meta, with no form data or
 * children.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes;

import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;

public class JsonTemplateHandler implements JsonHandler<Template> {

  public static final String TEMPLATE = "template";

  @Override
  public JsonElement<?> handle(final JsonGenerationContext context, final Template template) {
    // A fresh object is created on each call and filled solely by appendElementMeta, so templates
    // never carry template or form data entries.
    final JsonObject templateJson = JsonObject.create();
    JsonHandlerUtils.appendElementMeta(context, template, templateJson);
    return templateJson;
  }

  @Override
  public Class<Template> getSupportedClass() {
    return Template.class;
  }
}
