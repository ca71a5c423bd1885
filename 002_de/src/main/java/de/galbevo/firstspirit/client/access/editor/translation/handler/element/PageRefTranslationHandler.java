/*
 * Carries the sitemap label and keywords of a page reference's language spec through translation
 * XML. On import it can also copy settings that are not translated, such as the sitemap picture
 * and URL options, from the source to the target language. Export appends a child for each
 * non-empty source-language field. Import applies each tag that occurs exactly once, optionally
 * adopts the source settings, and saves only when something was applied. The whole import runs
 * behind the revision check, under a non-propagated lock that is removed in finally only if this
 * call took it.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.element;

import de.galbevo.common.CheckedException;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.util.List;

import org.w3c.dom.Element;

public class PageRefTranslationHandler implements ElementTranslationHandler<PageRef> {

	/**
	 * Tag names shared by the DTD declaration, export and import.
	 */
	private static final String SITEMAPLABEL = "sitemaplabel";
	private static final String KEYWORDS = "keywords";

	/**
	 * ANY also permits an empty node, which export produces when both fields are empty.
	 */
	public void extendDTD(final ElementType elementType) {

		// allow multiple sitemaplabel/keywords elements/text (would normally just be 1)
		elementType.setQuantifier(ElementType.Quantifier.ANY);

		// contains no other elements
		final ElementType labelType = elementType.getElementType(SITEMAPLABEL);
		labelType.allowContentElementTypes("#PCDATA");
		final ElementType keywordsType = elementType.getElementType(KEYWORDS);
		keywordsType.allowContentElementTypes("#PCDATA");
	}

	public void exportTranslatable(final PageRef element, final Element node, final ExportContext<TranslationExportConfiguration> context) {

		// fetch sitemaplabel and keywords
		final PageLangSpec langSpec = element.getPageLangSpec(context.getSourceLanguage());
		// The spec is used without a null check, so a source-language spec must exist.
		final String label = langSpec.getSiteMapLabel();
		if (!StringUtil.isEmpty(label)) {
			final Element child = node.getOwnerDocument().createElement(SITEMAPLABEL);
			child.setTextContent(label);
			node.appendChild(child);
		}
		final String keywords = langSpec.getKeywords();
		if (!StringUtil.isEmpty(keywords)) {
			final Element child = node.getOwnerDocument().createElement(KEYWORDS);
			child.setTextContent(keywords);
			node.appendChild(child);
		}
	}

	public void importTranslation(final PageRef element, final Element node, final ImportContext<TranslationImportConfiguration> context) {

		// Returns before any lock is taken.
		if (!context.validateRevision(element, node)) {
			return;
		}

		// Recorded so the finally block undoes only a lock this call added.
		final boolean wasLocked = element.isLocked();
		try {
			// lock element and don't propagate lock
			if (!wasLocked) {
				element.setLock(true, false);
			}

			final PageLangSpec langSpec = element.getPageLangSpec(context.getTargetLanguage());

			boolean anythingChanged = false;

			List<Element> list = TranslationHelper.getElementsByTagName(node, SITEMAPLABEL, false);
			// A missing tag and a duplicated tag both leave the sitemap label unchanged.
			if (list.size() == 1) {
				final String value = list.get(0).getTextContent();
				langSpec.setSiteMapLabel(value);
				anythingChanged = true;
			}

			list = TranslationHelper.getElementsByTagName(node, KEYWORDS, false);
			if (list.size() == 1) {
				final String value = list.get(0).getTextContent();
				langSpec.setKeywords(value);
				anythingChanged = true;
			}

			// copy untranslateable content from source language (if desired by user)
			final TranslationImportConfiguration configuration = context.getConfiguration();
			// Adoption needs adoptNotTranslateableContent, plus either an applied field or the
			// option to handle elements without translated content. Example: no tags present,
			// handle option on and adopt on means the copy runs and forces a save. With the handle
			// option off, the element is left unchanged.
			if ((anythingChanged || configuration.handleElementsNotContainingTranslatedContent()) && configuration.adoptNotTranslateableContent()) {
				adoptUntranslatableContent(element, context);
				anythingChanged = true;
			}

			// Without any applied field or adoption, the page reference is neither saved nor
			// released, only unlocked.
			if (anythingChanged) {
				// save
				element.save("translated");
				// Release only follows a save and only when the configuration asks for it.
				if (context.getConfiguration().releaseNodes()) {
					element.release();
				}
			}

		} catch (LockException e) {
			// lock failed (possibly because the element was already locked)
			context.logError("Element locked", e);

		} catch (ElementDeletedException e) {
			// element may have been deleted in the meantime
			context.logError("Element deleted", e);

		} finally {
			// unlock again if we locked, no propagation of lock
			if (!wasLocked) {
				// Unlock errors are swallowed so they cannot mask an exception from the try block.
				try {
					element.setLock(false, false);
				} catch (CheckedException skip) {
					// unlock failures are ignored
				}
			}
		}
	}

	/**
	 * Overwrites the target spec's sitemap picture, both URL flags and URL with the source spec's
	 * values, without checking them first. It does not save, so the caller must hold the lock and
	 * save afterwards.
	 */
	private static void adoptUntranslatableContent(final PageRef element, final ImportContext<TranslationImportConfiguration> context) {

		// copy untranslateable content from source language
		final PageLangSpec targetLang = element.getPageLangSpec(context.getTargetLanguage());
		final PageLangSpec sourceLang = element.getPageLangSpec(context.getSourceLanguage());
		targetLang.setSiteMapPicture(sourceLang.getSiteMapPicture());
		targetLang.setUseExternalUrl(sourceLang.useExternalUrl());
		targetLang.setUseRelatedProjectUrl(sourceLang.useRelatedProjectUrl());
		targetLang.setUrl(sourceLang.getUrl());
	}
}
