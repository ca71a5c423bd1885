package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomObjectChooser;
import de.galbevo.or.schema.Entity;

/**
 * The object chooser enables the user to select an entry of a specified database table.
 *
 * @deprecated Form fields like this should not be used.
 *             Use a TableEditor / {@link TableEditorValue} field instead.
 */
@Deprecated
public interface ObjectChooserEditorValue extends EditorValue<Entity>, TableTemplateProvider {

  /**
   * {@inheritDoc}
   **/
  @Override
  GomObjectChooser getForm();


}
