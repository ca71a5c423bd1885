package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonStringValue;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

/**
 * Handles {@link PageRef}s.
 * The resulting JSON structure is
 * <pre>
 * {
 * {@link #KEY_PAGE}: JsonObject,
 * plus meta data and meta form data of the PageRef (since FSJSON 1.1),<br>
 * or, for older format versions, the JSON of the referenced Page with
 * fsType: {@link String}, // the PageRef's element type
 * plus the meta form data of the PageRef
 * }
 * </pre><br>
 *
 * @see #handle(JsonGenerationContext, PageRef)
 * @see PageRef
 */
public class JsonPageRefHandler implements JsonHandler<PageRef> {
  static final String KEY_PAGE = "page";

  /**
   * {@inheritDoc}
   *
   * This will handle the given {@link PageRef} instance. However, this will inherit the given {@link Page} instance exhibited by
   * {@link PageRef#getPage()}.
   */
  @Override
  public JsonElement<?> handle(final JsonGenerationContext context, final PageRef pageRef) {
    // Format 1.1 nests the page under KEY_PAGE, while older formats merge the pageref data into
    // the page JSON itself; consumers depend on the layout that matches their format version.
    if (JsonHandlerUtils.formatVersionIsAtleast_1_1(context)) {
      final JsonObject pageRefJson = JsonObject.create();
      // no fsType is appended to the pageref; the page on that pageref carries its own
      JsonHandlerUtils.appendElementMeta(context, pageRef, pageRefJson);
      JsonHandlerUtils.appendMetaFormData(context, pageRefJson, pageRef);
      // A null page is still passed on to context.handle; getPage only logs a warning, it never
      // aborts.
      pageRefJson.put(KEY_PAGE, context.handle(getPage(context, pageRef)));
      return pageRefJson;
    } else {
      return legacyHandler(context, pageRef);
    }

  }

  private JsonElement<?> legacyHandler(final JsonGenerationContext context, final PageRef pageRef) {
    final JsonElement<?> pageResult = context.handle(getPage(context, pageRef));
    // Only an object result can take extra keys; any other result, such as the output for a null
    // page, is returned untouched, without fsType or meta form data.
    if (pageResult instanceof JsonObject) {
      final JsonObject pageJson = (JsonObject)pageResult;
      // This overwrites the page's own fsType with the pageref element type, so legacy output is
      // typed as the pageref.
      pageJson.put("fsType", JsonStringValue.of(pageRef.getElementType()));
      JsonHandlerUtils.appendMetaFormData(context, pageJson, pageRef);
    }
    return pageResult;
  }

  private Page getPage(final JsonGenerationContext context, final PageRef pageRef) {
    final Page page = pageRef.getPage();
    if (page == null) {
      context.getLogger().logWarning(
          "Tried to transform pageref " + AccessImplUtil.getElementLogString(pageRef) + " to JSON, but the referenced Page instance was null");
    }
    return page;
  }

  @Override
  public Class<PageRef> getSupportedClass() {
    return PageRef.class;
  }

}
