package de.galbevo.firstspirit.client.access.editor.swing;

import java.util.List;

/**
 * Provide access to a dictionary configuration.
 * <p>
 * An instance of this interface can be retrieved from
 * {@link SpellService#getServerDictionaryConfiguration()}
 * </p>
 */
public interface DictionaryConfiguration {
  /**
   * Get the dictionaries available for the current user
   *
   * @return List of DictionaryData objects
   */
  List<DictionaryData> getDictionaries();

  /**
   * Adds a dictionary to this configuration.
   */
  void addDictionary(final DictionaryData dictionary);

  void removeDictionary(final DictionaryData dictionary);

  /**
   * Disable the project dictionary configuration and go back to the
   * server dictionaries.
   */
  void setDisabled(final boolean disabled);

  /**
   * @return true if the configuration is disabled (using the server configuration),
   * false otherwise.
   */
  boolean isDisabled();
}
