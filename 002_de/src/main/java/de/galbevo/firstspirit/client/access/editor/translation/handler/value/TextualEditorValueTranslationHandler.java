/*
 * Moves the text of a textual editor value between the editor and a translation XML element.
 * hasToBeExported picks the values to send out. exportTranslatable writes the source-language text
 * into the node, and importTranslation writes the node's text back under the target language.
 * Language-independent values are read and written under SOLE_LANGUAGE instead. The DTD extension
 * and untranslatable-adoption steps do nothing.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.firstspirit.access.editor.TextualEditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import org.w3c.dom.Element;

/**
 * Translation handler for {@link de.galbevo.firstspirit.access.editor.TextualEditorValue}
 */
public class TextualEditorValueTranslationHandler implements EditorValueTranslationHandler<TextualEditorValue> {
    /**
     * {@inheritDoc}
     */
    @Override
    public void extendDTD(final ElementType parentElementType) {
        // This function is intentionally left blank
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasToBeExported(final TextualEditorValue editorValue, final ExportContext<TranslationExportConfiguration> context) {
        // Returns false for any language-independent value, even one that holds text, and for a
        // value not set in the source language.
        return editorValue.isLanguageDependent()
                && editorValue.isSet(context.getSourceLanguage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exportTranslatable(final TextualEditorValue editorValue, final Element node, final ExportContext<TranslationExportConfiguration> context) {
        // this is important for not language dependent fields
        final String value = editorValue.get(
                editorValue.isLanguageDependent() ? context.getSourceLanguage() : TextualEditorValue.SOLE_LANGUAGE);

        // don't export empty values
        if (!StringUtil.isEmpty(value)) {
            // When StringUtil reports the value as empty, the node is left as it was and receives
            // no text.
            node.setTextContent(value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void adoptUntranslatable(final TextualEditorValue editorValue, final ImportContext<TranslationImportConfiguration> context) {
        // This function is intentionally left blank
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void importTranslation(final TextualEditorValue editorValue, final Element node, final ImportContext<TranslationImportConfiguration> context) {
        // Per DOM, this joins the text of all descendant text nodes, so an element with no text
        // yields an empty string, and that empty string is still set.
        final String value = node.getTextContent();
        try {
            editorValue.set(
                    editorValue.isLanguageDependent() ? context.getTargetLanguage() : TextualEditorValue.SOLE_LANGUAGE, value);
        } catch (final InvalidValueException e) {
            // A value the editor rejects is only logged on the import context; no exception leaves
            // this method, so the import goes on with the next value.
            context.logError("Invalid value", e);
        }
    }
}
