/*
 * Turns a page body into a JSON object holding its element meta without the display name, plus a
 * "children" array built from its Section children only.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes;

import de.galbevo.common.TypedFilter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonArray;
import de.galbevo.firstspirit.json.JsonObject;

public class JsonBodyHandler implements JsonHandler<Body> {

  @Override
  public JsonObject handle(final JsonGenerationContext context, final Body body) {

    final JsonObject result = JsonObject.create();
    JsonHandlerUtils.appendElementMeta(context, body, result);

    // Runs after appendElementMeta so that any displayName it wrote is dropped; removing it
    // earlier would leave the key in place.
    result.remove("displayName");

    final JsonArray childrenResult = JsonHandlerUtils.traverseChildren(context, body, childIsASection());
    result.put("children", childrenResult);

    return result;
  }

  @Override
  public Class<Body> getSupportedClass() {
    return Body.class;
  }

  /**
   * Include filter that passes only Section children; any other child type is skipped during
   * traversal.
   */
  private de.galbevo.common.util.Filter.TypedFilter<IDProvider> childIsASection() {
    return TypedFilter.createIncludeFilter(IDProvider.class, Section.class);
  }
}
