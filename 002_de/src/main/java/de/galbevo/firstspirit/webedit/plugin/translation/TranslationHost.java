package de.galbevo.firstspirit.webedit.plugin.translation;

/**
 * The host in which {@link Translator}s are registered for {@link TranslationType}s.
 *
 */
public interface TranslationHost {
  /**
   * The callback interface for a translator.
   *
   * @param <T>
   *          the specific {@link TranslationType} handled by this {@link Translator}
   */
  interface Translator<T> {
    /**
     * Translates the content (in <code>T</code>), returning the translation.
     *
     * @param context
     *          the belonging context
     * @param  content
     *          the content to translate
     *
     * @return the translated content
     */
    T translate(TranslationContext context, T content);
  }

  /**
   * Registers a {@link Translator} for a certain {@link TranslationType} within this host.
   *
   * @param type
   *          the {@link TranslationType} to register the {@link Translator} for
   * @param translator
   *          the translator to register for the specified {@link TranslationType}
   * @param <T>
   *          the simple type used to reflect the {@link TranslationType}'s value
   */
  <T> void register(TranslationType<T> type, Translator<T> translator);
}
