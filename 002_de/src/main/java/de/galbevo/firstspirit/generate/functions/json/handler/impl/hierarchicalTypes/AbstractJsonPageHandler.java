/*
 * Builds the JSON object for a page-like element: element meta first, then its template and form
 * data when the element provides them, then meta form data, and finally a "children" array.
 * Because handle is final, subclasses only pick the supported type through getSupportedClass.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes;

import de.galbevo.common.TypedFilter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonArray;
import de.galbevo.firstspirit.json.JsonObject;

public abstract class AbstractJsonPageHandler<T extends IDProvider> implements JsonHandler<T> {

  @Override
  public final JsonObject handle(final JsonGenerationContext context, final T idProvider) {

    final JsonObject result = JsonObject.create();
    JsonHandlerUtils.appendElementMeta(context, idProvider, result);

    // The template and form-data steps run only when the concrete type implements those
    // interfaces; otherwise the object carries just meta, meta form data and children.
    if(idProvider instanceof TemplateProvider) {
      JsonHandlerUtils.appendTemplate(context, (TemplateProvider) idProvider, result);
    }
    if(idProvider instanceof DataProvider) {
      JsonHandlerUtils.appendFormData(context, result, ((DataProvider) idProvider).getFormData());
    }

    JsonHandlerUtils.appendMetaFormData(context, result, idProvider);

    // The filter keeps only Body children, so child elements of any other type never appear in the
    // array.
    final JsonArray childrenResult = JsonHandlerUtils.traverseChildren(context, idProvider, childIsABody());

    result.put("children", childrenResult);

    return result;
  }

  private de.galbevo.common.util.Filter.TypedFilter<IDProvider> childIsABody() {
    return TypedFilter.createIncludeFilter(IDProvider.class, Body.class);
  }
}
