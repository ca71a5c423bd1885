/*
 * Moves the per-language description of a media element into and out of translation XML. Export
 * reads the description from the file or picture variant for the source language and appends it as
 * one description child when it is non-empty. Import reads back exactly one such child and writes
 * its text into the target-language variant. Import runs after the context's revision check and
 * holds a non-propagated lock, which a finally block gives back only if this call took it.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.element;

import de.galbevo.common.CheckedException;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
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
 * Handler for translating media.
 */
public class MediaTranslationHandler implements ElementTranslationHandler<Media> {

	/**
	 * Shared tag name, so the DTD declaration, export and import all agree on the same element.
	 */
	private static final String DESCRIPTION = "description";

	/**
	 * Declared optional and text-only to match export, which writes no child for an empty
	 * description and one otherwise.
	 */
	public void extendDTD(final ElementType elementType) {

		// allow at most one DESCRIPTION element
		elementType.setQuantifier(ElementType.Quantifier.AT_MOST_ONCE);

		// contains no other elements
		final ElementType descriptionType = elementType.getElementType(DESCRIPTION);
		descriptionType.allowContentElementTypes("#PCDATA");
	}

	public void exportTranslatable(final Media element, final Element node, final ExportContext<TranslationExportConfiguration> context) {

		// Language-independent media add nothing to node.
		if (element.isLanguageDependent()) {
			// fetch description (available languages depend on media type)
			final String description;
			// Example: for a PICTURE with no picture in the source language, description stays
			// null and no child is added. Unknown types also yield null here.
			switch (element.getType()) {
			case Media.FILE:
				final File file = element.getFile(context.getSourceLanguage());
				description = file != null ? file.getDescription() : null;
				break;

			case Media.PICTURE:
				final Picture picture = element.getPicture(context.getSourceLanguage());
				description = picture != null ? picture.getDescription() : null;
				break;

			default:
				description = null;
			}

			// insert description into xml
			if (!StringUtil.isEmpty(description)) {
				// Only reached for a non-empty description, so null and empty texts never create
				// an element.
				final Element descriptionNode = node.getOwnerDocument().createElement(DESCRIPTION);
				descriptionNode.setTextContent(description);
				node.appendChild(descriptionNode);
			}
		}
	}

	public void importTranslation(final Media element, final Element node, final ImportContext<TranslationImportConfiguration> context) {

		// A failed revision check returns before anything is locked, so there is nothing to undo.
		if (!context.validateRevision(element, node)) {
			return;
		}

		// fetch description
		final List<Element> list = TranslationHelper.getElementsByTagName(node, DESCRIPTION, false);

		// No description child, or several, are both ignored: the element is not locked, changed
		// or saved.
		if (list.size() == 1) {
			// Remembered so the finally block removes only a lock this call added and leaves an
			// existing lock alone.
			final boolean wasLocked = element.isLocked();
			try {
				// lock element and don't propagate lock
				if (!wasLocked) {
					element.setLock(true, false);
				}

				// translate (available languages depend on media type)
				final String description = list.get(0).getTextContent();
				// Unlike export, an unknown media type throws here. The catches below do not
				// handle it, but the finally block still unlocks.
				switch (element.getType()) {
				case Media.FILE:
					final File file = element.getFile(context.getTargetLanguage());
					// A missing target-language variant skips the write, but the element is still
					// saved below.
					if (file != null) {
						file.setDescription(description);
					}
					break;

				case Media.PICTURE:
					final Picture picture = element.getPicture(context.getTargetLanguage());
					if (picture != null) {
						picture.setDescription(description);
					}
					break;

				default:
					throw new IllegalStateException("Unsupported media type '" + element.getType() + '\'');
				}

				// save
				element.save("translated");
				// Release happens only after a successful save and only when the import
				// configuration asks for it.
				if (context.getConfiguration().releaseNodes()) {
					element.release();
				}

			} catch (LockException e) {
				// locking went wrong (possibly because the element is already locked)
				context.logError("Element locked", e);

			} catch (ElementDeletedException e) {
				// element might have been deleted in the meantime
				context.logError("Element deleted", e);

			} finally {
				// Runs after success, logged errors and thrown exceptions alike. Swallowing
				// CheckedException keeps an unlock failure from replacing the exception already
				// leaving the try.
				if (!wasLocked) {
					// unlock again if we locked, don't propagate lock
					try {
						element.setLock(false, false);
					} catch (CheckedException skip) {
						// unlock failures are ignored
					}
				}
			}
		}
	}
}
