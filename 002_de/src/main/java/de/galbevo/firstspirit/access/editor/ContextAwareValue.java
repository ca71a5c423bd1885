package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * {@link ContextAwareValue} defines the behaviour of an
 * {@link EditorValue} that needs to be calculated in a certain context.
 *
 */
public interface ContextAwareValue<T>
{
  /**
   * Calculates the value of this editor value in the defined context.
   *
   * @param language   the language of the context
   * @param idProvider the element of the context
   * @return the calculated value
   */
  T get(Language language, IDProvider idProvider);
}
