package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.editor.value.SectionListEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.client.access.editor.SectionListValueImpl;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.JsonArray;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonNullValue;

import java.util.List;

/**
 * Handler for processing {@link SectionListValueImpl} instances.
 * <p> The result is a {@link JsonObject} with the following structure:
 * <p> {
 * <br>  data-*-attribute: value... from a call to
 * <code>{@link DefaultJsonGomFormElementHandler#createBaseAttributesForGomFormElement(JsonGenerationContext, Class) DefaultJsonGomFormElementHandler#createBaseAttributesForGomFormElement(context, JsonSectionListValueHandler.class)}</code>
 * <br>  value: ...array of section list entries, or empty array
 * <p> }
 */
public class JsonSectionListValueHandler implements JsonHandler<SectionListValueImpl> {

  static final String ATTR_CURRENT_PAGE = "CURRENT_PAGE";

  @Override
  public JsonObject handle(final JsonGenerationContext context, final SectionListValueImpl sectionListValue) {
    final JsonObject jsonObject = JsonObject.create();
    // The base attributes are added first, so a "value" attribute among them would be overwritten
    // below.
    jsonObject.put(DefaultJsonGomFormElementHandler.createBaseAttributesForGomFormElement(context, this.getClass()).pairs());

    final Page previousPage = context.<Page>getAttribute(ATTR_CURRENT_PAGE).orElse(null);
    final Page page = getPage(sectionListValue.getOwner());
    // A null page leaves the attribute as it was; the finally block restores the previous value.
    if (page != null) { // set page context
      context.setAttribute(ATTR_CURRENT_PAGE, page);
    }

    try {
      @SuppressWarnings("unchecked")
      final List<SectionListEntry> sectionListEntries = (List) sectionListValue.get(context.getLanguage());

      final JsonArray valueArray = JsonArray.create();
      if (sectionListEntries != null) { // may be null
        for (final SectionListEntry sectionListEntry : sectionListEntries) {
          final JsonElement<?> entryElement = context.handle(sectionListEntry);
          // Entries whose section no longer exists are skipped, so the array can be shorter than
          // the entry list; a null or empty list gives an empty array.
          if (JsonNullValue.NULL.equals(entryElement)) { // no section found!
            continue;
          }
          valueArray.add(entryElement);
        }
      }

      jsonObject.put("value", valueArray);
    } finally {
      // The previous attribute value is restored even when handling throws, so a later section
      // list cannot see a stale page.
      context.setAttribute(ATTR_CURRENT_PAGE, previousPage); // restore the previous page
    }

    return jsonObject;
  }

  /**
   * Finds the Page instance of an IDProvider instance or null.
   *
   * @param idProvider
   *   Providing instance
   *
   * @return Page instance or null.
   */
  private Page getPage(final IDProvider idProvider) {
    if (idProvider != null) {
      IDProvider currentIdProvider = idProvider;
      // The walk climbs parents until it reaches a Page or runs out of parents; if no ancestor is
      // a Page, the result is null.
      while (currentIdProvider != null) {
        if (currentIdProvider instanceof Page) {
          return (Page)currentIdProvider;
        }
        currentIdProvider = currentIdProvider.getParent();
      }
    }
    return null;
  }

  @Override
  public Class<SectionListValueImpl> getSupportedClass() {
    return SectionListValueImpl.class;
  }
}
