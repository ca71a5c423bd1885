package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

import de.galbevo.firstspirit.ui.gadgets.ValueState;

/**
 * Stellt Methoden für die Verwaltung von versch. Objekten bzw. Sachen im Rahmen
 * der SubForm-Funktionalität im {@link de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListViewport}.
 * Bezogen auf Validierung von SubForm.
 *
 *
 * @see SubFormModel
 * @see ValueAware
 */
public interface SubFormValidationAware {
  /**
   * Gives the subform whose validation state changed, for listeners that need the form itself.
   */
  DefaultSubForm subForm();

  /**
   * Gibt Zustand der Validierung.
   *
   * @return Aktueller Zustand der Validierung.
   *
   * @see de.galbevo.firstspirit.ui.gadgets.aspects.ValidationAware#getValidationState()
   */
  ValueState getValidationState();

  /**
   * Wird prinzipiell benutzt um nach einer Aktion erneut zu validieren.
   *
   * @see ValidationAware#revalidate()
   */
  void revalidate();
}
