/*
 * Lists the targets of a document group's links as the snippet extract. Each DocLink child is
 * resolved against the group's store, and the localized names of the targets are joined with
 * commas. Header and thumbnail keep the empty base behaviour.
 */
package de.galbevo.firstspirit.store.snippets;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.sitestore.DocLink;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.store.access.sitestore.DocumentGroupImpl;

/**
 * A {@code SnippetProvider} implementation for {@link DocumentGroupImpl}s that provides the
 * group elements as list in the extract.
 *
 */
public class DocumentGroupSnippetProvider extends BasicIDProviderSnippetProvider<DocumentGroupImpl> {
	private final DocumentGroupImpl _documentGroup;

	public DocumentGroupSnippetProvider(final DocumentGroupImpl documentGroup, final BaseContext context) {
		super(documentGroup, context);
		_documentGroup = documentGroup;
	}

	@Override
	public String getExtract(final Language language) {
		// Without read permission the extract stays empty, so the group's entries are not listed.
		if (!canRead()) {
			return "";
		}
		// A null language is replaced by the default language before any names are localized.
		final Language lang = ensureNotNull(language);

		final LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);
		final StringBuilder sb = new StringBuilder();
		for (final DocLink child : _documentGroup.getChildren(DocLink.class)) {
			final IDProvider target = child.getTarget(_documentGroup.getStore());
			// A link whose target does not resolve is skipped and leaves no empty entry or doubled
			// separator. For example, the targets A, unresolved and B give "A, B".
			if (target != null) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(localizationAgent.getLocalizedName(target, lang));
			}
		}
		return sb.toString();
	}

}
