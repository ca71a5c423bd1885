package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomContentList;
import de.galbevo.or.schema.Entity;

import java.util.List;

/**
 * Editor value for list values of old style datasets ({@link TableTemplate}).
 *
 * @see EditorValue
 * @deprecated non-public feature
 */
@Deprecated
public interface ContentListEditorValue extends EditorValue<List<Entity>>, TableTemplateProvider
{
  /**
   * Key under which the entity list is serialised.
   */
  String CONTENTLIST_KEY = "LIST";

  /**
   * {@inheritDoc}
   */
  @Override
  GomContentList getForm();
}
