package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.client.access.editor.ValueEngineerFactory;

/**
 * Provides the value engineer factory for a form element type.
 *
 */
public interface ValueEngineerBased<F extends GomFormElement>
{
  /**
   * Factory that builds value engineers for form elements of type F.
   */
  ValueEngineerFactory<?, F> getEngineerFactory();
}
