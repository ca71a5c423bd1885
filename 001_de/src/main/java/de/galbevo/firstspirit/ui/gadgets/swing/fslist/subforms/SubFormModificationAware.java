package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

import de.galbevo.common.base.events.ModificationAware;

/**
 * Stellt Methoden für Aktionen mit versch. Objekten bzw. Sachen welche im Rahmen der SubForm-Funktionalität
 * eine Bedeutung haben. Dies ist weiterhin eine Ergänzungs-Schnittstelle, das kein Anspruch auf Universalität erhebt.
 *
 *
 * @see SubFormModel
 */
public interface SubFormModificationAware extends ModificationAware {
  /**
   * Gibt Referenz zu DefaultSubForm.
   *
   * @return DefaultSubForm.
   */
  DefaultSubForm subForm();

  /**
   * Dient prinzipiell zum Abfragen des Indikators, um nachträgliche Modifikationen festzustellen.
   *
   * @return Zustand von Indikator (Objekt) als Boolean.
   */
  boolean isModified();
}
