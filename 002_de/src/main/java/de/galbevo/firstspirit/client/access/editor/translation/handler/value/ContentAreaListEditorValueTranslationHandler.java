/*
 * Translates a list of sections by exporting each section's data under a SECTION element that
 * carries the section's id. Import writes the translated data back into the section with that id.
 * The list is read under SOLE_LANGUAGE in both directions, and import changes sections in place
 * instead of rebuilding the list, so adoptUntranslatable has nothing to do.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.firstspirit.access.editor.ContentAreaListValue;
import de.galbevo.firstspirit.access.editor.value.SectionList;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.Attribute;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.client.access.editor.translation.handler.element.DataTranslationHandler;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Handler to export and import {@link de.galbevo.firstspirit.access.editor.ContentAreaListValue section list}.
 */
public class ContentAreaListEditorValueTranslationHandler implements EditorValueTranslationHandler<ContentAreaListValue> {
	private static final String TAG_NAME = "SECTION";
	private static final String ID_ATTRIBUTE = "id";

	@Override
	public void extendDTD(final ElementType parentElementType) {
		final ElementType attributeElementType = parentElementType.getElementType(TAG_NAME);
		// @formatter:off
		attributeElementType.addAttribute(ID_ATTRIBUTE, Attribute.Type.NMTOKEN, true);
		attributeElementType.allowContentElementTypes("CMS_VALUE");
		// @formatter:on
	}

	@Override
	public boolean hasToBeExported(final ContentAreaListValue editorValue, final ExportContext<TranslationExportConfiguration> context) {
		// Only whether the sole-language value is set matters; the context's source language is
		// not consulted.
		return editorValue.isSet(ContentAreaListValue.SOLE_LANGUAGE);
	}

	@Override
	public void exportTranslatable(final ContentAreaListValue editorValue, final Element node, final ExportContext<TranslationExportConfiguration> context) {
		final SectionList sectionList = editorValue.get(ContentAreaListValue.SOLE_LANGUAGE);
		for (final Section<?> section : sectionList) {
			final Element entry = node.getOwnerDocument().createElement(TAG_NAME);
			entry.setAttribute(ID_ATTRIBUTE, String.valueOf(section.getId()));
			// The entry is built first and appended only if the data handler added children, so
			// sections with nothing to translate leave no SECTION element.
			DataTranslationHandler.exportTranslatable(section.getData(), entry, context);
			if (entry.hasChildNodes()) {
				node.appendChild(entry);
			}
		}
	}

	@Override
	public void adoptUntranslatable(final ContentAreaListValue editorValue, final ImportContext<TranslationImportConfiguration> context) {
		// not needed, export/import is done by section id
	}

	@Override
	public void importTranslation(final ContentAreaListValue editorValue, final Element node, final ImportContext<TranslationImportConfiguration> context) {
		final SectionList sectionList = editorValue.get(ContentAreaListValue.SOLE_LANGUAGE);
		final List<Element> entryNodes = TranslationHelper.getElementsByTagName(node, TAG_NAME, false);
		// Counts every SECTION element, including skipped ones, so the fallback index matches the
		// element's position; for example, the third SECTION without a valid id maps to
		// sectionList.get(2).
		int i = 0;
		for (final Element entryNode : entryNodes) {
			Section<?> section;
			try {
				// A missing id attribute yields an empty string, which fails to parse and triggers
				// the positional fallback.
				final long sectionId = Long.parseLong(entryNode.getAttribute(ID_ATTRIBUTE));
				section = sectionList.fetch(sectionId);
			} catch (NumberFormatException e) {
				// no valid id, fall back to the entry's position
				section = sectionList.get(i);
			}
			i++;
			// When no section is resolved for the entry, it is skipped.
			if (section == null) {
				continue;
			}
			final Data data = section.getData();
			DataTranslationHandler.importTranslation(data, entryNode, context);
			// Pushes the translated data back into the section once its import has finished.
			DataUtil.injectData(data, section);
		}
	}
}
