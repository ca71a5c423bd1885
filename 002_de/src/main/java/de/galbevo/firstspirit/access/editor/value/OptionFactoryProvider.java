package de.galbevo.firstspirit.access.editor.value;

/**
 * Interface to access the option factory.
 */
public interface OptionFactoryProvider {
  /**
   * Returns the option factory that could be used to create option instances
   * manually.
   *
   * @return the option factory.
   */
  OptionFactory getOptionFactory();
}
