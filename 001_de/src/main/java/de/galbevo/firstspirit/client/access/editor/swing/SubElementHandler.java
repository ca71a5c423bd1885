package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.common.function.UnaryProcedure;

/**
 * A {@link GuiEditorDelegate} must implement this interface if it wants to support a hierarchical structure of {@link GuiEditor} instances.
 */
public interface SubElementHandler {
  /**
   * Is invoked by {@link GuiEditor}s when the user wants to start editing a sub-element.
   *
   * @param forElement   requested sub-element
   * @param subDelegate procedure that receives a {@link Boolean} result for the given element.
   */
  void edit(final Object forElement, UnaryProcedure<Boolean> subDelegate);
}
