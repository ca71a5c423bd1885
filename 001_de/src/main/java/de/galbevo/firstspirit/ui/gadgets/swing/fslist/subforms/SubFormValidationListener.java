package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

/**
 * Beinhaltet die Logik von Indikation einer Validierung bzgl. SubForm.
 *
 *
 * @see SubFormValidationAware
 */
public interface SubFormValidationListener {
  /**
   * Wird vom aufrufenden Element gerufen, wenn ein SubForm validiert wurde.
   *
   * @param validationAware Referenz zu {@link SubFormValidationAware}
   */
  void onValidation(SubFormValidationAware validationAware);
}
