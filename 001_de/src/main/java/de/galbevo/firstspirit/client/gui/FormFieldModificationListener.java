package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

/**
 * Callback interface that can be used to dynamically react on modifications of one of the form's individual
 * fields.
 *
 * @see de.galbevo.firstspirit.client.gui.FormFactory#newForm(UIDescriptor, int)
 */
public interface FormFieldModificationListener {
  /**
   * Informs the listener about a modification of a field in the managed form. No action is taken by the
   * listeners before all of them were notified. Therefore it's guaranteed that the form is in notified
   * state.
   *
   * @param formField whose modification state has changed.
   * @param formFieldModificationAware which caused this callback.
   */
  void onFormFieldModification(GadgetIdentifier formField, FormFieldModificationAware formFieldModificationAware);
}
