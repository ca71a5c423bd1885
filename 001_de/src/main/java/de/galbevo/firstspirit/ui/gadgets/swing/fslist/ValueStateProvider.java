package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

/**
 * Supplies the value state of a value separately for each language.
 */
public interface ValueStateProvider {

  /**
   * returns the value state for the given language
   * @param i18n the language of the value
   * @return value state for the given language
   */
  public ValueState getState(Language i18n);
}
