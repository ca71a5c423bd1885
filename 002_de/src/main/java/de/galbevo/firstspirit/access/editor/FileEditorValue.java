package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFile;

/**
 * Editor value for files, i.e. most types of binary media in varying categories.
 *
 * @see EditorValue
 * @deprecated
 */
@Deprecated
public interface FileEditorValue extends MediumEditorValue<BinaryMedium>
{
  /**
   * {@inheritDoc}
   */
  @Override
  GomFile getForm();
}
