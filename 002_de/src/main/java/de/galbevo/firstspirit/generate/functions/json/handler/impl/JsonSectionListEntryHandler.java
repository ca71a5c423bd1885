package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.editor.value.SectionListEntry;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContextImpl;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonNullValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;

import java.util.Optional;
import java.util.UUID;

/**
 * Handles {@link SectionListEntry}s.
 * The resulting JSON structure is
 * <pre>
 * {
 *  identifier: ID of the section with this name
 *  name: section name
 *  anchorName: a string identifying the section
 *  text: "heading" or other text
 * }
 * </pre>
 * <p> The identifier is the actual GID of the section or null value in case of an inconsistent state
 */
public class JsonSectionListEntryHandler implements JsonHandler<SectionListEntry> {

  static final String ANCHOR_NAME = "anchorName";
  static final String TEXT = "text";

  @Override
  public JsonElement<?> handle(final JsonGenerationContext context, final SectionListEntry entry) {
    final JsonObject jsonEntryObject = JsonObject.create();
    final String sectionName = entry.getSectionName();
    // The page comes from the attribute set by JsonSectionListValueHandler; an entry handled
    // outside that handler has no page and gets no identifier.
    final Optional<Page> optionalPage = context.getAttribute(JsonSectionListValueHandler.ATTR_CURRENT_PAGE);

    if (optionalPage.isPresent()) {
      final Page page = optionalPage.get();
      final Optional<Section> optionalSection = getSectionByName(page, sectionName);

      // A missing section yields JSON null, which the list handler drops from its array.
      if (!optionalSection.isPresent()) {
        context.getLogger().logInfo("Section '" + sectionName + "' not found in page '" + page.getUid() + "' (id=" + page.getId() + ").");

        return JsonNullValue.NULL;
      }

      final Section section = optionalSection.get();
      // The cast assumes the context is a JsonGenerationContextImpl; any other context type throws
      // ClassCastException.
      final UUID gidEntry = ((JsonGenerationContextImpl) context).getGidEntry(section);
      if(gidEntry != null) {
        jsonEntryObject.put("identifier", JsonStringValue.of(gidEntry));
      } else {
        // The identifier key is still written, as JSON null, so the output shape stays the same.
        jsonEntryObject.put("identifier", JsonNullValue.NULL);
        context.getLogger().logError("GID for section '"+ sectionName +"' is null!");
      }
    } else {
      context.getLogger().logInfo("Context setup incomplete, data may be missing - " + JsonSectionListValueHandler.class.getSimpleName());
    }

    // Name, anchor and text are written even without page context, so such entries have these keys
    // but no identifier.
    jsonEntryObject.put("name", JsonStringValue.of(sectionName));
    jsonEntryObject.put(ANCHOR_NAME, JsonStringValue.of(entry.getAnchorName()));
    jsonEntryObject.put(TEXT, JsonStringValue.of(entry.getText()));

    return jsonEntryObject;
  }

  /**
   * Finds a {@link Section} from a {@link Page} by name or {@code Optional.empty()} if the Section does not exist.
   *
   * @param page
   *   The page to search.
   * @param sectionName
   *   The name of the section.
   *
   * @return A section instance if there's one.
   */
  Optional<Section> getSectionByName(final Page page, final String sectionName) {
    // The first child section whose name equals the given name is taken, so with duplicate names
    // later sections are never found; a null section name matches none.
    return page.getChildren(Section.class, true).toList().stream()
        .filter(section -> section.getName().equals(sectionName))
        .findFirst();
  }

  @Override
  public Class<SectionListEntry> getSupportedClass() {
    return SectionListEntry.class;
  }
}
