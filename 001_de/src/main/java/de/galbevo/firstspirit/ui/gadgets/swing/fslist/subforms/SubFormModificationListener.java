package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

/**
 * Beinhaltet die Logik von Indikation einer Modifikation bzgl. SubForm.
 *
 *
 * @see Modification
 * @see ModificationSupport
 * @see ModificationListener
 * @see ModificationAware
 */
public interface SubFormModificationListener {
  /**
   * Wird vom aufrufenden Element gerufen um Verhalten zu starten, wenn Indikator gesetzt.
   *
   * @param source Referenz zu {@link SubFormModificationAware}
   */
  void onModification(SubFormModificationAware source);
}
