package de.galbevo.firstspirit.webedit.plugin.translation;

import de.galbevo.firstspirit.client.plugin.Plugin;

/**
 * Plugin providing translation functionality.
 *
 */
public interface TranslationPlugin extends Plugin {
  /**
   * Invoked by the framework, when this plugin is first required during for translation.
   * <p>
   * The plugin shall use the <code>host</code> to register all its
   * {@link TranslationHost.Translator Translator} instances.
   *
   * @param host
   *          the registration host to associate {@link TranslationHost.Translator Translator}s with {@link TranslationType}s
   */
  void register(TranslationHost host);
}
