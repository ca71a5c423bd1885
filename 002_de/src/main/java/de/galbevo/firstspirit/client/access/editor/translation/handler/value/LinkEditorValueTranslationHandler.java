/*
 * Moves a single-link editor value into and out of a translation XML document, delegating the
 * link's own structure to LinkTranslationHelper. Import accepts a LINK child or, if there is none,
 * a CMS_LINK child, and either updates the existing target link in place or creates a new one and
 * sets it.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.LinkEditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A translation handler for {@link LinkEditorValue}s.
 */
public class LinkEditorValueTranslationHandler implements EditorValueTranslationHandler<LinkEditorValue> {

	@Override
	public void extendDTD(final ElementType parentElementType) {
		// A link value always produces at least one child element in the declared structure.
		parentElementType.setQuantifier(ElementType.Quantifier.AT_LEAST_ONCE);
		LinkTranslationHelper.extendDTD(parentElementType);
	}

	@Override
	public boolean hasToBeExported(final LinkEditorValue editorValue, final ExportContext<TranslationExportConfiguration> context) {
		return editorValue.isLanguageDependent() && editorValue.isSet(context.getSourceLanguage());
	}

	@Override
	public void exportTranslatable(final LinkEditorValue editorValue, final Element node, final ExportContext<TranslationExportConfiguration> context) {
		// hasToBeExported already requires language dependence, so in practice the source language
		// is read here.
		final Link link = editorValue.get(editorValue.isLanguageDependent() ? context.getSourceLanguage() : LinkEditorValue.SOLE_LANGUAGE);
		if (link == null) {
			return;
		}
		LinkTranslationHelper.exportTranslatable(link, node, context);
	}

	@Override
	public void adoptUntranslatable(final LinkEditorValue editorValue, final ImportContext<TranslationImportConfiguration> context) {
		// nothing to do
	}

	@Override
	public void importTranslation(final LinkEditorValue editorValue,
			final Element node,
			final ImportContext<TranslationImportConfiguration> context) {
		List<Element> linkNodes = TranslationHelper.getElementsByTagName(node, "LINK", false);

		// CMS_LINK is the fallback tag, used only when no LINK child is present.
		if (linkNodes.isEmpty()) {
			linkNodes = TranslationHelper.getElementsByTagName(node, "CMS_LINK", false);
		}

		// Zero or several matching children make the import do nothing, without logging an error.
		if (linkNodes.size() != 1) {
			return;
		}

		final Element linkNode = linkNodes.get(0);
		// Unlike export, import also handles language-independent values by writing to
		// SOLE_LANGUAGE.
		final Language targetLanguage = editorValue.isLanguageDependent() ? context.getTargetLanguage() : LinkEditorValue.SOLE_LANGUAGE;
		Link link = editorValue.get(targetLanguage);
		// An existing link is updated in place, so it is not replaced by a new object; otherwise a
		// new link is created from the element and set, and a rejected value is logged.
		if (link != null) {
			LinkTranslationHelper.importTranslation(link, linkNode, context);
		} else {
			link = LinkTranslationHelper.createLink(linkNode, context);
			try {
				editorValue.set(targetLanguage, link);
			} catch (final InvalidValueException e) {
				context.logError("Invalid value", e);
			}
		}
	}
}
