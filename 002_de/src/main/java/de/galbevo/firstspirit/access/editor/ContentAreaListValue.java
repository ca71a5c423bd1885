package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.SectionList;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomContentAreaList;

/**
 * Editor value for lists of formats (meta structures), including contentareas and their contained sections.
 *
 * @see EditorValue
 * @deprecated non-public feature
 */
@Deprecated
public interface ContentAreaListValue extends EditorValue<SectionList>
{
  /**
   * Key under which the section list of a content area list is serialised.
   */
  String CONTENTAREA_LIST_KEY = "SECTIONS";
  /**
   * Key for the value signaling (for data to be serialized) that
   * this is a new section or already existed before inserting it into a
   * container and therefore the indicated template is not to be used
   */
  String SECTION_KEY = "SECTION";

  /**
   * {@inheritDoc}
   */
  @Override
  GomContentAreaList getForm();

  /**
   * Returns the allowed templates.
   *
   * @return An array of the allowed templates, or <code>null</code>,
   * when not known (even for an empty content area list).
   * @deprecated Use {@link #getAllowedSectionTemplates()} instead.
   */
  @Deprecated
  SectionTemplate[] getAllowedTemplates();

  /**
   * Returns the allowed templates.
   *
   * @return An Iterable of the allowed templates, or <code>null</code>,
   * when not known (even for an empty content area list).
   */
  Iterable<SectionTemplate> getAllowedSectionTemplates();

  /**
   * Returns independend names of display templates for editor-gui.
   * If display name list cannot be displayed, returns null.
   *
   * @return Display names.
   */
  String[] getDisplayNames();

  /**
   * Returns display values.
   *
   * @param forSection the section to get the display values for
   * @return the display values
   */
  String[] getDisplayValues(Section forSection);

  /**
   * Returns content of content list.
   *
   * @param lang language for which to return the value
   * @return the SectionList to return
   * @throws de.galbevo.firstspirit.access.NoSuchLanguageException if the specified language is not in the available languages or turns out to be {@code null}
   */
  @Override
    SectionList get(Language lang);

}
