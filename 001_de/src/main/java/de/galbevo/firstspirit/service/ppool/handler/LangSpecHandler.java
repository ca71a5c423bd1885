/*
 * Keeps the language-specific child nodes of page references and page reference folders across an
 * import update. beforeUpdate maps each existing PageLangSpec or FolderLangSpec child of the
 * target by its language and stores the map in the import context. afterUpdate takes the map back
 * out. It passes the map to PPoolImportUtil.mergeLanguageNodes, together with the source and
 * target languages and a function that looks up the target's language node.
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
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void beforeUpdate(final PPoolImportContext context, final DefaultStoreElement sourceElement, final DefaultStoreElement targetElement) {
		// Other element types store nothing, so afterUpdate has no map for them.
		if (targetElement instanceof PageRef || targetElement instanceof PageRefFolder) {
			final Map<Language, StoreElement> language2node = new HashMap<>();

			if (targetElement instanceof PageRef) {
				for (PageLangSpec child : targetElement.getChildren(PageLangSpec.class)) {
					// If two children share a language, the later one replaces the earlier one in
					// the map.
					language2node.put(child.getLanguage(), child);
				}
			} else {
				for (FolderLangSpec child : targetElement.getChildren(FolderLangSpec.class)) {
					language2node.put(child.getLanguage(), child);
				}
			}

			context.setAttribute(getKey(LANG_SPEC_NODES_ATTR_PREFIX, targetElement), language2node);
		}
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void afterUpdate(final PPoolImportContext context, final DefaultStoreElement sourceElement, final DefaultStoreElement targetElement) {
		// This method tests the implementation classes, while beforeUpdate tests the interfaces. A
		// target that passes here but stored no map returns at the null check.
		if (targetElement instanceof PageRefImpl || targetElement instanceof PageRefFolderImpl) {

			final Map<Language, StoreElement> language2node = (Map) context.removeAttribute(getKey(LANG_SPEC_NODES_ATTR_PREFIX, targetElement));
			if (language2node == null)
				return;

			if (targetElement instanceof PageRefImpl) {
				// The lookup ignores its IDProvider argument and always asks this target for its
				// lang spec in the given language, passing false as the second argument.
				BinaryFunction<StoreElement, IDProvider, Language> pageLangSpecFunction = (idProvider, language) -> ((PageRefImpl) targetElement).getPageLangSpec(language, false);
				PPoolImportUtil.mergeLanguageNodes(context.getSourceLanguages(), context.getTargetLanguages(), targetElement, pageLangSpecFunction, language2node);
			} else {
				// The same lookup as for pages, but through the folder's getFolderLangSpec.
				BinaryFunction<StoreElement, IDProvider, Language> folderLangSpecFunction = (idProvider, language) -> ((PageRefFolderImpl) targetElement).getFolderLangSpec(language, false);
				PPoolImportUtil.mergeLanguageNodes(context.getSourceLanguages(), context.getTargetLanguages(), targetElement, folderLangSpecFunction, language2node);
			}
		}
	}

}
