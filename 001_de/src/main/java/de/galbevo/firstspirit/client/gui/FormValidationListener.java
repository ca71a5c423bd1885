package de.galbevo.firstspirit.client.gui;

/**
 * A listener for form (in)validation.
 *
 * @see de.galbevo.firstspirit.client.gui.SwingFormView
 */
public interface FormValidationListener {
  /**
   * Called with the view whose form validation ran.
   */
  void onFormValidation(SwingFormView view);
}
