package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import org.w3c.dom.Element;

/**
 * This class is an interface for adjusting the export and import process of
 * {@link de.galbevo.firstspirit.access.editor.EditorValue}s.
 *
 * @param <T> the editor value type
 *
 * @see EditorValueTranslationHandlers
 */
public interface EditorValueTranslationHandler<T> {

  /**
   * Adds the elements this value type needs to the DTD under parentType.
   */
  void extendDTD(ElementType parentType);

  /**
   * Tells whether the value has any content to export for the source language.
   */
  boolean hasToBeExported(T editorValue, ExportContext<TranslationExportConfiguration> context);

  void exportTranslatable(T editorValue, Element intoNode, ExportContext<TranslationExportConfiguration> context);

  /**
   * Called on import for values that are not translated, so the handler can take over data from
   * another source.
   */
  void adoptUntranslatable(T editorValue, ImportContext<TranslationImportConfiguration> context);

  void importTranslation(T editorValue, Element translationNode, ImportContext<TranslationImportConfiguration> context);

}
