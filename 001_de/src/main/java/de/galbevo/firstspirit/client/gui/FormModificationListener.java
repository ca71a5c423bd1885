package de.galbevo.firstspirit.client.gui;

/**
 * Callback interface that can be used to dynamically react on modifications of the form's modification state.
 *
 * @see de.galbevo.firstspirit.client.gui.FormFactory#newForm(de.galbevo.firstspirit.ui.editorui.structure.UIDescriptor, int)
 */
public interface FormModificationListener {
  /**
   * Informs the listener about a modification in the managed form. No action is taken by the listeners before
   * all of them were notified. Therefore it's guaranteed that the form is in notified state.
   *
   * @param modified Whether the form was modified.
   */
  void onFormModification(boolean modified);
}
