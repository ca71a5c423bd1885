package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.forms.FormData;

import java.util.List;

import javax.swing.JComponent;

/**
 * Interface definition for the UI component of an FS_LIST overview.
 */
public interface FsListOverviewComponent {
  /**
   * Returns the main gadget ui component
   *
   * @return main gadget ui component
   */
  JComponent getComponent();

  /**
   * Returns a list of all values of the sub forms.
   *
   * @return all values of the sub forms
   */
  List<FormData> getValues();

  /**
   * Sets all available values in the form.
   *
   * @param values the values to set.
   */
  void setValues(List<IdProvidingFormData> values);

  /**
   * Returns a list of the currently selected items in the overview.
   *
   * @return selection
   */
  List<IdProvidingFormData> getSelection();
}
