/*
 * Translates a file editor value by carrying only the alt text of its binary medium. Export reads
 * the medium in the source language, or in the sole language when the value is not language
 * dependent, and writes one "alt" element. Import reads that element back and sets it on the
 * target-language medium. When the configuration asks for it, adoptUntranslatable first copies the
 * underlying medium from the source to the target.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.firstspirit.access.editor.FileEditorValue;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Translation handler capable of dealing with {@link FileEditorValue}s.
 * The handler exports and imports only the medium's alt text.
 */
public class FileEditorValueTranslationHandler implements EditorValueTranslationHandler<FileEditorValue> {

	private final static String ALT = "alt";
	/**
	 * Older exports keep the alt text in a "comment" element under "CMS_FILE"; importTranslation
	 * falls back to that layout.
	 */
	private final static String LEGACY_ALT = "comment";

	@Override
	public void extendDTD(final ElementType parentElementType) {
		// The parent holds at most one "alt" child, which matches the single element written by
		// exportTranslatable.
		parentElementType.setQuantifier(ElementType.Quantifier.AT_MOST_ONCE);

		final ElementType altType = parentElementType.getElementType(ALT);
		altType.allowContentElementTypes("#PCDATA");
	}

	@Override
	public boolean hasToBeExported(final FileEditorValue editorValue, final ExportContext<TranslationExportConfiguration> context) {
		// Only language-dependent values set in the source language demand export here;
		// EditorValueTranslationHelper still exports non-dependent values that are set in the sole
		// language.
		return editorValue.isLanguageDependent() && editorValue.isSet(context.getSourceLanguage());
	}

	@Override
	public void exportTranslatable(final FileEditorValue editorValue, final Element node,
								   final ExportContext<TranslationExportConfiguration> context) {
		final BinaryMedium medium = editorValue.get(editorValue.isLanguageDependent() ? context.getSourceLanguage() : FileEditorValue.SOLE_LANGUAGE);
		if (medium != null) {
			final String altText = medium.getAltText();
			// Empty alt text produces no element, so a later import of this node finds nothing and
			// leaves the target alt text as it is.
			if (!StringUtil.isEmpty(altText)) {
				final Element alt = node.getOwnerDocument().createElement(ALT);
				alt.setTextContent(altText);
				node.appendChild(alt);
			}
		}
	}

	@Override
	public void adoptUntranslatable(final FileEditorValue editorValue, final ImportContext<TranslationImportConfiguration> context) {
		final BinaryMedium target = editorValue.get(editorValue.isLanguageDependent() ? context.getTargetLanguage() : FileEditorValue.SOLE_LANGUAGE);
		assert target != null;
		// An existing target medium is kept; only a missing one is filled with the source medium,
		// which keeps the target's own alt text object.
		if (target.getMedium() == null) {
			final BinaryMedium source = editorValue.get(context.getSourceLanguage());
			assert source != null;
			target.setMedium(source.getMedium());
		}
	}

	@Override
	public void importTranslation(final FileEditorValue editorValue, final Element node,
								  final ImportContext<TranslationImportConfiguration> context) {
		List<Element> list = TranslationHelper.getElementsByTagName(node, ALT, false);
		// With no direct "alt" child, the first "CMS_FILE" child is searched for "comment"
		// elements instead.
		if (list.isEmpty()) {
			final List<Element> cmsFileElements = TranslationHelper.getElementsByTagName(node, "CMS_FILE", false);
			if (!cmsFileElements.isEmpty()) {
				list = TranslationHelper.getElementsByTagName(cmsFileElements.get(0), LEGACY_ALT, false);
			}
		}
		// Zero or several candidate elements are ignored, so an ambiguous node leaves the alt text
		// unchanged.
		if (list.size() == 1) {
			final Element alt = list.get(0);

			final BinaryMedium medium = editorValue.get(editorValue.isLanguageDependent() ? context.getTargetLanguage() : FileEditorValue.SOLE_LANGUAGE);
			if (medium != null) {
				medium.setAltText(alt.getTextContent());
			}
		}
	}
}
