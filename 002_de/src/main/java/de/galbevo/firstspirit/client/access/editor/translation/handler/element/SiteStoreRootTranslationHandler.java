/*
 * Carries the site store root's keywords through translation: extendDTD declares an optional
 * text-only keywords element, export writes the source-language keywords into it, and import reads
 * it back into the target language. Import locks the root only when it was not locked already,
 * then saves and optionally releases it. The finally block unlocks it again, so a lock the caller
 * already held is left in place.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.element;

import de.galbevo.common.CheckedException;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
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
 * Handler to translate keywords
 */
public class SiteStoreRootTranslationHandler implements ElementTranslationHandler<SiteStoreRoot> {
	/**
	 * Tag name shared by extendDTD, export and import; all three must use the same name or the
	 * imported keywords are not found.
	 */
	private static final String KEYWORDS = "keywords";

	@Override
	public void extendDTD(final ElementType elementType) {
		final ElementType keywordsElementType = elementType.getElementType(KEYWORDS);
		// AT_MOST_ONCE fits the export, which writes one keywords element at most and none when
		// the value is empty.
		keywordsElementType.setQuantifier(ElementType.Quantifier.AT_MOST_ONCE);
		keywordsElementType.allowContentElementTypes("#PCDATA");
	}

	@Override
	public void exportTranslatable(final SiteStoreRoot element, final Element node, final ExportContext<TranslationExportConfiguration> context) {
		final String keywordsValue = element.getKeyWords(context.getSourceLanguage());
		// Empty or missing keywords produce no element, so the node gets no keywords child at all.
		if (!StringUtil.isEmpty(keywordsValue)) {
			final Element tempNode = node.getOwnerDocument().createElement(KEYWORDS);
			tempNode.setTextContent(keywordsValue);
			node.appendChild(tempNode);
		}
	}

	@Override
	public void importTranslation(final SiteStoreRoot element, final Element node, final ImportContext<TranslationImportConfiguration> context) {
		// A failed revision check ends the import without locking or changing the element.
		if (!context.validateRevision(element, node)) {
			return;
		}
		final List<Element> keywordsNodes = TranslationHelper.getElementsByTagName(node, KEYWORDS, false);
		// Exactly one keywords node is required; zero or several leave the stored keywords
		// unchanged.
		if (keywordsNodes.size() == 1) {
			// Remembered so the finally block unlocks only a lock taken here.
			final boolean elementLockedBefore = element.isLocked();
			try {
				if (!elementLockedBefore) {
					element.setLock(true, false);
				}
				final Element keywordsNode = keywordsNodes.get(0);
				final String keywordsValue = keywordsNode.getTextContent();
				element.setKeyWords(keywordsValue, context.getTargetLanguage());
				element.save("translated");
				// Release comes after the save and only when the import configuration asks for it.
				if (context.getConfiguration().releaseNodes()) {
					element.release(false);
				}
			} catch (final LockException e) {
				context.logError("Element locked", e);
			} catch (final ElementDeletedException e) {
				context.logError("Element deleted", e);
			} finally {
				if (!elementLockedBefore) {
					// A failure while unlocking is ignored, so it does not replace the outcome
					// already logged or thrown above.
					try {
						element.setLock(false, false);
					} catch (final CheckedException e) {
						// ignore
					}
				}
			}
		}
	}
}
