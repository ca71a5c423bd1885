/*
 * Evaluates a snippet definition against a data element's form data to produce the thumbnail,
 * header and extract. The store type, the form data and an evaluator holding the element's
 * metadata are fetched once in the constructor and reused by every call. Each call first maps the
 * requested language to an installed language.
 */
package de.galbevo.firstspirit.store.snippets;

import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.templatestore.SnippetEvaluator;

import java.util.List;

public class SnippetProviderImpl implements SnippetProvider {
	private final SnippetEvaluator _snippetEvaluator;
	private final Store.Type _type;
	private final DataProvider _element;
	private final BaseContext _context;
	private final FormData _formData;

	public SnippetProviderImpl(final DataProvider element, final SnippetContainer snippetContainer, final BaseContext context) throws AccessSecurityException {
		_element = element;
		_type = element.getStore().getType();
		// Metadata is read only when the element has some; otherwise the evaluator receives null.
		final FormData metaFormData = element.hasMeta() ? element.getMetaFormData() : null;
		_snippetEvaluator = new SnippetEvaluator(snippetContainer.getSnippet(), context, metaFormData);
		_formData = element.getFormData();
		_context = context;
	}

	@Override
	public Image<?> getThumbnail(final Language language) {
		// Unlike header and extract, the thumbnail also depends on whether the element comes from
		// the release store.
		return _snippetEvaluator.getThumbnail(_formData, ensureDataLanguage(language), _type, AccessImplUtil.isFromReleaseStore(_element));
	}

	@Override
	public String getHeader(final Language language) {
		return _snippetEvaluator.getHeader(_formData, ensureDataLanguage(language), _type);
	}

	@Override
	public String getExtract(final Language language) {
		return _snippetEvaluator.getExtract(_formData, ensureDataLanguage(language), _type);
	}

	/**
	 * If {@code language} is one of the actually installed languages, this language is returned.
	 *
	 * If it is {@code null} or anything else up to now unknown, the master language is returned.
	 *
	 * @param language The requested language
	 * @return The actually used language
	 */
	Language ensureDataLanguage(final Language language) {
		final LanguageAgent languageAgent = _context.requireSpecialist(LanguageAgent.TYPE);
		final List<Language> languages = languageAgent.getLanguages();
		// A null language, or one not in the installed list, yields the master language. Unlike in
		// MediaSnippetProvider, the null check is made here because the language comes straight
		// from the caller.
		return (language != null && languages.contains(language)) ? language : languageAgent.getMasterLanguage();
	}
}
