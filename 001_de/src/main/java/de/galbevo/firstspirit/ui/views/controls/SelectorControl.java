package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.ui.views.aspects.SelectorDecorating;

/**
 * Interface for additional selector components.
 */
public interface SelectorControl {

  /**
   * Called by the FormView to set up the selector tools.
   * The selector must be set up for the given language.
   *
   * @param selector the selector to modify
   * @param language the initial language
   *
   * @autocallnormal
   */
  void setUp(SelectorDecorating.Selector selector, Language language);


  /**
   * Called by the FormView to enable or disable the selector controls.
   *
   * @param enable <tt>true</tt> if the controls should be enabled, <tt>false</tt> if they shall be locked for editing
   *
   * @autocallnormal
   */
  void setEnabled(boolean enable);


  /**
   * Checks whether changes have been made since the last load or store.
   *
   * @param language the language to check
   *
   * @return <tt>true</tt> if the controls does not reflect the last stored state, <tt>false</tt> if not
   */
  boolean isModified(Language language);


  /**
   * Called by the FormView when changes to the controls should
   * be committed to the underlying data structures.
   * The actual storing of the data must not be performed by this method.
   *
   * @autocallnormal
   */
  void store();


  /**
   * Called by the FormView after a load operation (or a locking operation)
   * has finished. An implementation can use this method to reload content in
   * the controls if necessary.
   *
   * @autocallnormal
   */
  void reload();
}
