/*
 * Renders a Content2Section in one of two ways, chosen on each call from the context settings.
 * When dynamic content is resolved, each dataset of the current content page parameters is handed
 * back to the context for rendering, and the results are collected into an array. If those
 * parameters are missing, a warning object is returned instead. Otherwise the section is described
 * by its element meta plus the query, paging, filter and ordering settings of the owning PageRef's
 * Content2Params.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes;

import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.sitestore.ContentMultiPageParams;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonArray;
import de.galbevo.firstspirit.json.JsonArrayImpl;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonBooleanValue;
import de.galbevo.firstspirit.json.values.JsonNullValue;
import de.galbevo.firstspirit.json.values.JsonNumberValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonContent2SectionHandler implements JsonHandler<Content2Section> {

  /**
   * JSON keys for the query-data rendering; ATTRIBUTE and ASCENDING label each ordering entry, and
   * the rest label fields of the section object.
   */
  public static final String ATTRIBUTE = "attribute";
  public static final String ASCENDING = "ascending";
  public static final String QUERY = "query";
  public static final String RECORD_COUNT_PER_PAGE = "recordCountPerPage";
  public static final String MAX_PAGE_COUNT = "maxPageCount";
  public static final String FILTER_PARAMS = "filterParams";
  public static final String ORDERING = "ordering";

  @Override
  public JsonElement<?> handle(final JsonGenerationContext context, final Content2Section content2Section) {
    // A new internal handler is built on every call, so no state is shared between sections and a
    // changed resolve setting applies to the next one.
    final JsonHandler<Content2Section> internalHandler = getInternalHandler(context);
    return internalHandler.handle(context, content2Section);
  }

  /**
   * If dynamic content is to be resolved, the datasets of the current content page parameters are rendered
   * by {@link DefaultInternalHandler}.
   * <p>
   * If no dynamic content is to be resolved, the attached query and its most important information are
   * rendered by {@link QueryDataRenderingInternalHandler}.
   *
   * @param context the JSON generation context.
   * @return the handler to use for the content2 section.
   */
  JsonHandler<Content2Section> getInternalHandler(final JsonGenerationContext context) {
    if(context.getSettings().isResolveDynamicContent()) {
      return new DefaultInternalHandler();
    } else {
      return new QueryDataRenderingInternalHandler();
    }
  }

  /**
   * Needs the generation to run for a content page, because the page params decide which datasets
   * belong on it.
   */
  static final class DefaultInternalHandler implements JsonHandler<Content2Section> {

    @Override
    public JsonElement<?> handle(final JsonGenerationContext context, final Content2Section content2Section) {
      final AbstractGenerationContext generationContext = JsonHandlerUtils.getFirstSpiritGenerationContext(context);
      final PageParams pageParams = generationContext.getPageParams();
      // Any other params type, including null, yields the warning object rather than an empty
      // array, so the output shows why no datasets appear.
      if(!(pageParams instanceof ContentMultiPageParams.ContentPageParams)) {
        return createWarning(generationContext, content2Section);
      }
      final ContentMultiPageParams.ContentPageParams contentPageParams = (ContentMultiPageParams.ContentPageParams) pageParams;
      final TableTemplate tableTemplate = content2Section.getTableTemplate();
      final List<JsonElement<?>> datasetSections = new ArrayList<>();
      final List<Entity> entities = contentPageParams.getData();
      // Each entity is mapped to its dataset through the section's table template and rendered by
      // whichever handler the context picks, keeping the page params' order; an empty list gives
      // an empty array.
      for(Entity entity : entities) {
        final Dataset dataset = tableTemplate.getDataset(entity);
        datasetSections.add(context.handle(dataset));
      }
      return new JsonArrayImpl(datasetSections);
    }

    /**
     * Names the section by uid when it has one, else by display name in the current language, e.g.
     * "No content page parameters found for Content2Section 'news'".
     */
    private JsonObject createWarning(final AbstractGenerationContext context, final Content2Section content2Section) {
      final String message = "No content page parameters found for Content2Section '"
          + (content2Section.hasUid() ? content2Section.getUid() : content2Section.getDisplayName(context.getLanguage())) + '\'';
      return JsonObject.create().put("warning", JsonStringValue.of(message));
    }

    @Override
    public Class<Content2Section> getSupportedClass() {
      return Content2Section.class;
    }
  }

  static final class QueryDataRenderingInternalHandler implements JsonHandler<Content2Section> {

    @Override
    public JsonObject handle(final JsonGenerationContext context, final Content2Section content2Section) {

      final AbstractGenerationContext generationContext = JsonHandlerUtils.getFirstSpiritGenerationContext(context);

      final JsonObject c2sJson = JsonObject.create();
      JsonHandlerUtils.appendElementMeta(context, content2Section, c2sJson);

      final ContentProducer contentProducer = generationContext.getNode();
      // Only a PageRef node supplies Content2Params; for any other node, or when the params are
      // null, the result holds element meta alone.
      if(contentProducer instanceof PageRef) {
        final PageRef pageRef = (PageRef) contentProducer;
        final Content2Params content2Params = pageRef.getContent2Params();

        if(content2Params != null) {
          // A missing query is written as an explicit JSON null, so the key is present whenever
          // params exist.
          c2sJson.put(QUERY, content2Params.getQuery() != null ? JsonStringValue.of(content2Params.getQuery().getUid()) : JsonNullValue.NULL);
          c2sJson.put(RECORD_COUNT_PER_PAGE, JsonNumberValue.of(content2Params.getRecordCountPerPage()));
          c2sJson.put(MAX_PAGE_COUNT, JsonNumberValue.of(content2Params.getMaxPageCount()));
          c2sJson.put(FILTER_PARAMS, extractFilterParams(content2Params, context));
          c2sJson.put(ORDERING, extractOrdering(content2Params, generationContext));

          // The template is taken from the Content2Params, not from the section itself.
          JsonHandlerUtils.appendTemplate(context, content2Params, c2sJson);
        }
      }

      return c2sJson;
    }

    /**
     * Reads the select for the generation language and turns each order into an
     * attribute/ascending pair in the select's order; e.g. a descending sort on date gives
     * {"attribute":"date","ascending":false}.
     */
    private JsonArray extractOrdering(final Content2Params content2Params, final AbstractGenerationContext generationContext) {
      final JsonArray jsonOrdering = JsonArray.create();
      final Select select = content2Params.getSelect(generationContext.getLanguage());

      final List<Order> orders = select.getOrders();
      for(Order order : orders) {
        final JsonObject newEntry = JsonObject.create();
        newEntry.put(ATTRIBUTE, JsonStringValue.ofNullable(order.getAttribute())); // is String
        newEntry.put(ASCENDING, JsonBooleanValue.of(order.isAscending()));
        jsonOrdering.add(newEntry);
      }
      return jsonOrdering;
    }

    /**
     * Each filter value is rendered through the context, so its JSON form depends on the handler
     * chosen for that value's type; keys are copied as given.
     */
    private JsonObject extractFilterParams(final Content2Params content2Params, final JsonGenerationContext context) {
      final JsonObject jfp = JsonObject.create();
      final Map<String, Object> filterParams = content2Params.getFilterParams();
      for(Map.Entry<String, Object> filterEntry : filterParams.entrySet()) {
        jfp.put(filterEntry.getKey(), context.handle(filterEntry.getValue()));
      }
      return jfp;
    }

    @Override
    public Class<Content2Section> getSupportedClass() {
      return Content2Section.class;
    }
  }

  @Override
  public Class<Content2Section> getSupportedClass() {
    return Content2Section.class;
  }
}
