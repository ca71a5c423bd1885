/*
 * Keeps a node's LanguageInfo children through an import update. beforeUpdate maps each child that
 * has a language to that child and stores the map under an id-based key. afterUpdate reads the map
 * back and lets PPoolImportUtil.mergeLanguageInfoNodes combine it with the updated element, using
 * only the source languages.
 */
package de.galbevo.firstspirit.service.ppool.handler;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.service.ppool.PPoolImportContext;
import de.galbevo.firstspirit.service.ppool.util.PPoolImportUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.HashMap;
import java.util.Map;

public class LanguageInfoImportHandler extends AbstractPPoolImportHandler {
	private static final String LANGUAGE_INFO_NODES_ATTR_PREFIX = "LANGUAGE_INFO_NODES_ATTR_";

	@Override
	public void beforeUpdate(final PPoolImportContext context,
							 final DefaultStoreElement sourceElement,
							 final DefaultStoreElement targetElement) {

		final Map<Language, LanguageInfo> lang2LanguageInfoNode = new HashMap<>();
		for (final LanguageInfo languageInfo : targetElement.getChildren(LanguageInfo.class)) {
			final Language language = languageInfo.getLanguage();
			// Children without a language are not kept, and for a repeated language the last child
			// wins.
			if (language != null) {
				lang2LanguageInfoNode.put(language, languageInfo);
			}
		}
		context.setAttribute(getKey(LANGUAGE_INFO_NODES_ATTR_PREFIX, targetElement), lang2LanguageInfoNode);
	}

	@Override
	public void afterUpdate(final PPoolImportContext context,
							final DefaultStoreElement sourceElement,
							final DefaultStoreElement targetElement) {

		final Map<Language, LanguageInfo> lang2LanguageInfoNode =
				(Map<Language, LanguageInfo>) context.removeAttribute(getKey(LANGUAGE_INFO_NODES_ATTR_PREFIX, targetElement));
		// The merge is skipped when no map was stored or when no child had a language.
		if (lang2LanguageInfoNode != null && !lang2LanguageInfoNode.isEmpty()) {
			PPoolImportUtil.mergeLanguageInfoNodes(context.getSourceLanguages(), targetElement, lang2LanguageInfoNode);
		}
	}
}
