package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomTabList;
import de.galbevo.or.schema.Entity;

import java.util.List;

/**
 * Offers access to a variable sized list of table entity data.
 *
 * @deprecated Form fields like this should not be used.
 *             Use a TableEditor / {@link TableEditorValue} field instead.
 */
@Deprecated
public interface TabListEditorValue extends EditorValue<List<Entity>>, TableTemplateProvider {

  /**
   * {@inheritDoc}
   **/
  @Override
  GomTabList getForm();
}
