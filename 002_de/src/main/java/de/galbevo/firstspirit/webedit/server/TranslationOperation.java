package de.galbevo.firstspirit.webedit.server;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.agency.OperationType;

/**
 * This {@link de.galbevo.firstspirit.agency.OperationAgent42 OperationAgent42} can be used to open a translation dialog to translate a given {@link DataProvider}.
 */
public interface TranslationOperation {

  /**
   * Type of this {@link TranslationOperation}.
   */
  OperationType<TranslationOperation> TYPE = new OperationType<TranslationOperation>() {
  };

  /**
   * The element {@link DataProvider} to be translated. Required to proceed the operation
   *
   * @param element
   *          to translate
   */
  void setElement(DataProvider element);

  /**
   * Set the source language of the given input, if not set the default primary language will be used.
   * The value may be used for the translation service and in the translation dialog.
   *
   * @param sourceLanguage
   *          of the translation
   */
  void setSourceLanguage(Language sourceLanguage);

  /**
   * Set the target language in which the {@link #setElement(DataProvider) given element} should be translated to, if not set the default primary language will be used.
   * The value may be used for the translation service and in the translation dialog.
   *
   * @param targetLanguage
   *          of the translation
   */
  void setTargetLanguage(Language targetLanguage);

  /**
   * Set the plugin to use for translation like {@code translation-mimetext}.
   *
   * @param plugin
   *          to use for the translation process
   * @param translateXml
   *          {@code true}, if this translation is used to translate XML content, {@code false} if it will be used for simple text translation
   *
   * @see de.galbevo.firstspirit.webedit.plugin.translation.TranslationPlugin
   */
  void setTranslationPlugin(String plugin, boolean translateXml);

  /**
   * Triggers the translation process.
   *
   * @return {@code true}, if the translation process was executed successfully {@code false} if the translation was aborted
   */
  boolean perform();
}
