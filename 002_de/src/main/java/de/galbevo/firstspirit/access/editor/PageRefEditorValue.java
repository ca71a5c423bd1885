package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.editor.value.ElementReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPageRef;

/**
 * The value of a PageRef field within an element's editor. Instances of this class provide access to all logical parts of
 * the PageRef information. Use these information instead of evaluating the raw DOM.
 *
 * @deprecated Please use {@link ReferenceEditorValue} instead.
 */
@Deprecated
public interface PageRefEditorValue extends EditorValue<ElementReference> {

  /**
   * Key for the page reference value.
   */
  String PAGE_REF_KEY = "REF";

  /**
   * Key for the target anchor value (of type {@link String}).
   */
  String SECTION_KEY = "SECTION";

  /**
   * Key for the target remote name value (of type {@link String}).
   */
  String REMOTE_KEY = "REMOTE";

  /**
   * Key for the match field name to be used depending on the {@link Link#getType() PageRef.TYPE}.
   */
  String MATCH_FILENAME = "filename";
  /**
   * These match field names share the comment above MATCH_FILENAME. The string values are used as
   * given, so renaming one changes which field is matched.
   */
  String MATCH_KEYWORDS = "keywords";
  String MATCH_NAME = "name";
  String MATCH_SITEMAP_LABEL = "sitemapLabel";
  String MATCH_URL = "url";

  /**
   * {@inheritDoc}
   **/
  @Override
  GomPageRef getForm();
}
