package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Base of GOM elements that carry language-dependent label and description (<code>LANGINFOS</code>).
 */
public abstract class AbstractGomLangInfoProvider extends AbstractGomElement implements GomLangInfoProvider, GomCheckable {

	private static final long serialVersionUID = 1L;

	/**
	 * Created lazily by {@link #getLangInfos()}; subclasses may store a more specific list.
	 */
	protected DefaultGomLangInfos _languageInfos;

	@Override
	@GomDoc(description = "Language-dependent information", since = "3.1")
	public DefaultGomLangInfos getLangInfos() {
		// Created on first use, so label and description never meet a null list.
		if (_languageInfos == null) {
			_languageInfos = new DefaultGomLangInfos();
		}
		return _languageInfos;
	}

	@Override
	public String label(final String language) {
		final GomLangInfo resolve = getLangInfos().resolve(language);
		// Null when no language info resolves for the language.
		return resolve == null ? null : resolve.getLabel();
	}

	@Override
	public String description(final String language) {
		final GomLangInfo resolve = getLangInfos().resolve(language);
		return resolve == null ? null : resolve.getDescription();
	}

	/**
	 * Nothing to check at this level; subclasses may override to add checks.
	 */
	@Override
	public void validate(final Context context) throws GomValidationError {
	}
}
