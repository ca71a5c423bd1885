package de.galbevo.firstspirit.ui.properties.swing;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A complex editor that can be used to edit a property value. This editor is typically opened
 * in a dialog. When the user commits the changes, the implementation of
 * {@link de.galbevo.firstspirit.ui.properties.PropertiesModel.Dialog} is responsible for fetching the current property value from the
 * {@link de.galbevo.firstspirit.ui.properties.PropertiesModel.DialogView#getValue() view}.
 */
public interface PropertyDialogEditor {

  /**
   * Component that the editor shows in its dialog.
   */
  public JComponent getDialogEditorComponent();

  public Icon getDialogEditorIcon();

  /**
   * Called when the user commits. Reading the value back is left to the Dialog node.
   */
  public void onDialogEditorCommit();
}
