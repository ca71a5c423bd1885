package de.galbevo.firstspirit.module;

/**
 * This interface is used to retrieve the value managed by a
 * GUI-based implementation.
 *
 * @param <T> the type of the mediated value
 */
public interface ValueMediator<T>
{
  /**
   * Returns the <b>current</b> value of this value-mediator.
   *
   * @return the <b>current</b> value
   */
  T getValue();
}
