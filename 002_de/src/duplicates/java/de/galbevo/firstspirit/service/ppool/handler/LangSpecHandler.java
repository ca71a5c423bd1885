/*
 * Keeps the per-language child nodes of page references and page reference folders across an
 * import update. beforeUpdate collects the target's PageLangSpec or FolderLangSpec children into a
 * map from language to node and stores it in the import context under a key built from the element
 * id. afterUpdate reads that map back and passes it to PPoolImportUtil.mergeLanguageNodes. It also
 * passes the source and target language lists and a lookup for the element's current node of a
 * language.
 */
package de.galbevo.firstspirit.service.ppool.handler;

import de.galbevo.common.function.BinaryFunction;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.service.ppool.PPoolImportContext;
import de.galbevo.firstspirit.service.ppool.util.PPoolImportUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.sitestore.PageRefFolderImpl;
import de.galbevo.firstspirit.store.access.sitestore.PageRefImpl;

import java.util.HashMap;
import java.util.Map;

public class LangSpecHandler extends AbstractPPoolImportHandler {
	private static final String LANG_SPEC_NODES_ATTR_PREFIX = "LANG_SPEC_NODES_ATTR_";

	@Override
	public void beforeUpdate(final PPoolImportContext context,
							 final DefaultStoreElement sourceElement,
							 final DefaultStoreElement targetElement) {

		if (targetElement instanceof PageRef || targetElement instanceof PageRefFolder) {
			final Map<Language, StoreElement> language2node = new HashMap<>();
			// A later child with the same language replaces an earlier one in the map, so each
			// language keeps one node.
			if (targetElement instanceof PageRef) {
				for (final PageLangSpec child : targetElement.getChildren(PageLangSpec.class)) {
					language2node.put(child.getLanguage(), child);
				}
			} else {
				for (final FolderLangSpec child : targetElement.getChildren(FolderLangSpec.class)) {
					language2node.put(child.getLanguage(), child);
				}
			}
			// The key is the prefix plus the target id, so afterUpdate on the same element finds
			// this map.
			context.setAttribute(getKey(LANG_SPEC_NODES_ATTR_PREFIX, targetElement), language2node);
		}
	}

	@Override
	public void afterUpdate(final PPoolImportContext context,
							final DefaultStoreElement sourceElement,
							final DefaultStoreElement targetElement) {

		if (targetElement instanceof PageRefImpl || targetElement instanceof PageRefFolderImpl) {
			final Map<Language, StoreElement> language2node =
					(Map<Language, StoreElement>) context.removeAttribute(getKey(LANG_SPEC_NODES_ATTR_PREFIX, targetElement));
			// Null when no map was stored for this element id, for example when beforeUpdate did
			// not run for it; nothing is merged then.
			if (language2node == null) {
				return;
			}
			if (targetElement instanceof PageRefImpl) {
				// The lambda ignores its IDProvider argument and asks the target element itself
				// for its node of the given language.
				final BinaryFunction<StoreElement, IDProvider, Language> pageLangSpecFunction = (idProvider, language) ->
						((PageRefImpl) targetElement).getPageLangSpec(language, false);
				PPoolImportUtil.mergeLanguageNodes(
						context.getSourceLanguages(),
						context.getTargetLanguages(),
						targetElement,
						pageLangSpecFunction,
						language2node);
			} else {
				final BinaryFunction<StoreElement, IDProvider, Language> folderLangSpecFunction = (idProvider, language) ->
						((PageRefFolderImpl) targetElement).getFolderLangSpec(language, false);
				PPoolImportUtil.mergeLanguageNodes(
						context.getSourceLanguages(),
						context.getTargetLanguages(),
						targetElement,
						folderLangSpecFunction,
						language2node);
			}
		}
	}
}
