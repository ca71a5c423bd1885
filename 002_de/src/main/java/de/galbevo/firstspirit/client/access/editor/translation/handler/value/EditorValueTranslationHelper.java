package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import org.w3c.dom.Element;

/**
 * Dispatches {@link EditorValue} translations.
 */
public class EditorValueTranslationHelper {

	private EditorValueTranslationHelper() {
		// prevent instantiation
	}

	/**
	 * Delegates export of a {@link EditorValue} to a suitable {@link EditorValueTranslationHandler}.
	 *
	 * @param editorValue the editor value to be exported
	 * @param parent      parent node to which the created export nodes are appended
	 * @param context     export context
	 */
	public static void exportTranslatable(final EditorValue<?> editorValue, final Element parent,
										  final ExportContext<TranslationExportConfiguration> context) {
		// The cast is unchecked because the handler registry is keyed by runtime type, so the
		// handler is trusted to match the value it was looked up for.
		@SuppressWarnings("unchecked") final EditorValueTranslationHandler<EditorValue<?>> handler = (EditorValueTranslationHandler<EditorValue<?>>) EditorValueTranslationHandlers.get(editorValue);
		if (handler != null) {
			// Export happens when the handler asks for it, when a language dependent value is set
			// in the source language, or when a language independent context has a value set for
			// the sole language; any one of the three is enough.
			if (handler.hasToBeExported(editorValue, context) || (editorValue.isLanguageDependent() && editorValue.isSet(context.getSourceLanguage())) || (!context.isLanguageDependent() && editorValue.isSet(EditorValue.SOLE_LANGUAGE))) {
				handler.exportTranslatable(editorValue, parent, context);
			}
		} else {
			// A missing handler only skips this value at debug level, so unsupported editor types
			// do not fail the whole export.
			context.logDebug("No handler found for editor value type '" + editorValue.getTagName() + "', skipping export");
		}
	}

	/**
	 * Delegates import of a {@link EditorValue} to a suitable {@link EditorValueTranslationHandler}.
	 *
	 * @param editorValue the editor value to import the translation into
	 * @param node        the DOM node containing the translation
	 * @param context     import context
	 */
	public static void importTranslation(final EditorValue<?> editorValue, final Element node,
										 final ImportContext<TranslationImportConfiguration> context) {
		@SuppressWarnings("unchecked") final EditorValueTranslationHandler<EditorValue<?>> handler = (EditorValueTranslationHandler<EditorValue<?>>) EditorValueTranslationHandlers.get(editorValue);
		if (handler != null) {
			// Untranslatable content is copied before the translation is imported, so the imported
			// text overwrites the adopted copy rather than the other way round.
			if (context.getConfiguration().adoptNotTranslateableContent() && editorValue.isLanguageDependent()) {
				handler.adoptUntranslatable(editorValue, context);
			}
			handler.importTranslation(editorValue, node, context);
		} else {
			// On import a missing handler is logged as a warning, because content that was
			// exported cannot be written back.
			context.logWarning("No handler found for editor value type '" + editorValue.getTagName() + "', skipping import");
		}
	}

	/**
	 * Copy the specified editor value and sets it to the target language.
	 *
	 * @param editorValue the editor value to copy
	 * @param context     import context
	 * @param <T>         the type of the underlying data
	 */
	public static <T> void assimilateValueFromSourceLanguage(final EditorValue<T> editorValue,
															 final ImportContext<TranslationImportConfiguration> context) {
		// Language independent values share one slot for all languages, so there is nothing to
		// copy.
		if (editorValue.isLanguageDependent()) {
			final Language sourceLanguage = context.getSourceLanguage();
			final T value = editorValue.get(sourceLanguage);
			// The set flag is passed along with the value, so an unset source leaves the target
			// unset instead of storing an empty value as set.
			final boolean isSet = editorValue.isSet(sourceLanguage);
			try {
				DataUtil.setValueToEditor(editorValue, context.getTargetLanguage(), value, isSet);
			} catch (final InvalidValueException e) {
				// An invalid value is logged and the target keeps its previous content; the import
				// continues.
				context.logError("Invalid value", e);
			}
		}
	}
}
