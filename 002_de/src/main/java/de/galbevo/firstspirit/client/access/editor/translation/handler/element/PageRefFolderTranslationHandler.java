/*
 * Carries the label, comment and keywords of a page-reference folder's language spec through
 * translation XML. Export appends one child for each non-empty field of the source-language spec.
 * Import copies each field whose tag occurs exactly once into the target-language spec, and saves
 * only if at least one field was applied. Import is gated by the context's revision check and
 * holds a non-propagated lock, taken only if the folder was unlocked and given back in finally.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.element;

import de.galbevo.common.CheckedException;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.util.List;

import org.w3c.dom.Element;

public class PageRefFolderTranslationHandler implements ElementTranslationHandler<PageRefFolder> {

	/**
	 * These tag names are used for writing, reading and the DTD declaration alike.
	 */
	private static final String LABEL = "label";
	private static final String COMMENT = "comment";
	private static final String KEYWORDS = "keywords";

	/**
	 * ANY also permits a node with no children, which export produces when all three fields are
	 * empty.
	 */
	public void extendDTD(final ElementType elementType) {

		// allow multiple label/comment/keywords elements/text (would normally just be 1)
		elementType.setQuantifier(ElementType.Quantifier.ANY);

		// contains no other elements
		final ElementType labelType = elementType.getElementType(LABEL);
		labelType.allowContentElementTypes("#PCDATA");
		final ElementType commentType = elementType.getElementType(COMMENT);
		commentType.allowContentElementTypes("#PCDATA");
		final ElementType keywordsType = elementType.getElementType(KEYWORDS);
		keywordsType.allowContentElementTypes("#PCDATA");
	}

	public void exportTranslatable(final PageRefFolder element, final Element node, final ExportContext<TranslationExportConfiguration> context) {

		// fetch label, comment and keywords
		final FolderLangSpec langSpec = element.getFolderLangSpec(context.getSourceLanguage());
		// The spec is used without a null check, so the folder must have a spec for the source
		// language.
		final String label = langSpec.getLabel();
		if (!StringUtil.isEmpty(label)) {
			final Element child = node.getOwnerDocument().createElement(LABEL);
			child.setTextContent(label);
			node.appendChild(child);
		}
		final String comment = langSpec.getComment();
		if (!StringUtil.isEmpty(comment)) {
			final Element child = node.getOwnerDocument().createElement(COMMENT);
			child.setTextContent(comment);
			node.appendChild(child);
		}
		final String keywords = langSpec.getKeywords();
		if (!StringUtil.isEmpty(keywords)) {
			final Element child = node.getOwnerDocument().createElement(KEYWORDS);
			child.setTextContent(keywords);
			node.appendChild(child);
		}
	}

	public void importTranslation(final PageRefFolder element, final Element node, final ImportContext<TranslationImportConfiguration> context) {

		// Returns before locking, so a rejected revision leaves the folder untouched.
		if (!context.validateRevision(element, node)) {
			return;
		}

		// Recorded before locking so the finally block unlocks only when this call did the
		// locking.
		final boolean wasLocked = element.isLocked();
		try {
			// lock element and don't propagate lock
			if (!wasLocked) {
				element.setLock(true, false);
			}

			// The target spec is changed in place; the changes persist only through the save
			// below.
			final FolderLangSpec langSpec = element.getFolderLangSpec(context.getTargetLanguage());

			// Stays false when no tag occurs exactly once, which skips both save and release.
			boolean anythingChanged = false;

			List<Element> list = TranslationHelper.getElementsByTagName(node, LABEL, false);
			// Exactly one match is required. Example: two label children give size 2, so the label
			// is left as it was, while a single comment child is still applied.
			if (list.size() == 1) {
				final String value = list.get(0).getTextContent();
				langSpec.setLabel(value);
				anythingChanged = true;
			}

			list = TranslationHelper.getElementsByTagName(node, COMMENT, false);
			if (list.size() == 1) {
				final String value = list.get(0).getTextContent();
				langSpec.setComment(value);
				anythingChanged = true;
			}

			list = TranslationHelper.getElementsByTagName(node, KEYWORDS, false);
			if (list.size() == 1) {
				final String value = list.get(0).getTextContent();
				langSpec.setKeywords(value);
				anythingChanged = true;
			}

			if (anythingChanged) {
				// save
				element.save("translated");
				// Release follows the save and only when the configuration requests it.
				if (context.getConfiguration().releaseNodes()) {
					element.release(false);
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
				// Unlock failures are swallowed so they cannot replace an exception already
				// propagating from the try block.
				try {
					element.setLock(false, false);
				} catch (CheckedException skip) {
					// unlock failures are ignored
				}
			}
		}
	}
}
