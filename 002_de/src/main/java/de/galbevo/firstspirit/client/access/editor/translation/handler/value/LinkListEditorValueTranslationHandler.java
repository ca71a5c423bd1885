/*
 * Moves a link-list editor value into and out of a translation XML document. Export writes each
 * source-language link in order as a sibling child of the node through LinkTranslationHelper.
 * Import rebuilds the target list from LINK children or, as a fallback, from CMS_LINK children
 * inside a single CMS_LINKLIST, and then replaces the target list with it.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.firstspirit.access.editor.LinkListEditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A translation handler for {@link LinkListEditorValue}s.
 */
public class LinkListEditorValueTranslationHandler implements EditorValueTranslationHandler<LinkListEditorValue> {

	@Override
	public void extendDTD(final ElementType parentElementType) {
		// The list may be empty or long, so any number of link children is allowed.
		parentElementType.setQuantifier(ElementType.Quantifier.ANY);
		LinkTranslationHelper.extendDTD(parentElementType);
	}

	@Override
	public boolean hasToBeExported(final LinkListEditorValue editorValue, final ExportContext<TranslationExportConfiguration> context) {
		return editorValue.isLanguageDependent() && editorValue.isSet(context.getSourceLanguage());
	}

	@Override
	public void exportTranslatable(final LinkListEditorValue editorValue, final Element node, final ExportContext<TranslationExportConfiguration> context) {
		// The source language is read directly; since hasToBeExported requires language
		// dependence, no SOLE_LANGUAGE lookup is needed.
		final List<Link> list = editorValue.get(context.getSourceLanguage());
		if (list == null) {
			return;
		}

		for (final Link link : list) {
			LinkTranslationHelper.exportTranslatable(link, node, context);
		}
	}

	@Override
	public void adoptUntranslatable(final LinkListEditorValue editorValue, final ImportContext<TranslationImportConfiguration> context) {
		// nothing to do
	}

	@Override
	public void importTranslation(final LinkListEditorValue editorValue,
			final Element node,
			final ImportContext<TranslationImportConfiguration> context) {
		final List<Link> links = new ArrayList<>();
		List<Element> linkElements = TranslationHelper.getElementsByTagName(node, "LINK", false);

		// The fallback is used only when exactly one CMS_LINKLIST exists; with zero or two lists
		// linkElements stays empty.
		if (linkElements.isEmpty()) {
			List<Element> linkLists = TranslationHelper.getElementsByTagName(node, "CMS_LINKLIST", false);
			if (linkLists.size() == 1) {
				linkElements = TranslationHelper.getElementsByTagName(linkLists.get(0), "CMS_LINK", false);
			}
		}

		// A link that cannot be created is logged and dropped, and the remaining links keep their
		// relative order.
		for (final Element linkElement : linkElements) {
			final Link link = LinkTranslationHelper.createLink(linkElement, context);
			if (link != null) {
				links.add(link);
			} else {
				context.logError("Failed to create link");
			}
		}
		// The target list is always replaced, even when empty: a node with no usable links clears
		// the target's links.
		try {
			editorValue.set(context.getTargetLanguage(), links);
		} catch (final InvalidValueException e) {
			context.logError("Invalid value", e);
		}
	}
}
