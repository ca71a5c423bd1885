/*
 * Answers language queries for one project and user, mostly by delegating to the project. Visible
 * languages are filtered by the user's per-language bindings when the project allows hiding, and
 * the abbreviation maps are built lazily and cached until the project's language count changes.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LanguageAgentImpl implements LanguageAgent {

	private final Project _project;
	private final User _user;
	/**
	 * Cached unmodifiable abbreviation maps, one with and one without the fallback language; null
	 * means not built yet for the current signature.
	 */
	private Map<String, Language> _abbreviation2languageIncludeFallback;
	private Map<String, Language> _abbreviation2language;
	private int _signature;

	public LanguageAgentImpl(final Project project, final User user) {
		_project = project;
		_user = user;
		_signature = 0;
	}

	@Override
	public Language getMasterLanguage() {
		return _project.getMasterLanguage();
	}

	@Override
	public Language getMetaLanguage() {
		return EditorValue.SOLE_LANGUAGE;
	}

	@Override
	public Language getFallbackLanguage() {
		return EditorValue.FALLBACK_LANGUAGE;
	}

	@Override
	public List<Language> getLanguages() {
		return _project.getLanguages();
	}

	@Override
	public List<Language> getEditorialLanguages() {
		return _project.getEditorialLanguages();
	}

	@Override
	public List<Language> getVisibleLanguages() {
		if (_project.getAllowLanguageHiding()) {
			final Map<String, String> userBindings = _user.getUserBindings();
			final ArrayList<Language> visibleLanguages = new ArrayList<Language>();
			for (final Language language : getLanguages()) {
				// Key example: abbreviation EN is looked up as "jc.languageVisible_EN".
				final String visible = userBindings.get("jc.languageVisible_" + language.getAbbreviation());
				// a language is hidden only if its binding is set to something other than "yes"
				if (visible != null && !"yes".equals(visible)) {
					continue;
				}
				visibleLanguages.add(language);
			}
			// The filtered copy is unmodifiable; without language hiding the project's own list is
			// returned instead.
			return Collections.unmodifiableList(visibleLanguages);
		}
		return getLanguages();
	}

	@Override
	public Map<String, Language> getProjectLanguages(final boolean includeFallback) {
		final int signature = getLanguagesSignature();
		// The signature is only the number of project languages, so both caches are dropped and
		// rebuilt only when that count differs from the last one seen.
		if (_signature != signature) {
			_abbreviation2language = null;
			_abbreviation2languageIncludeFallback = null;
			_signature = signature;
		}
		if (includeFallback) {
			if (_abbreviation2languageIncludeFallback == null) {
				_abbreviation2languageIncludeFallback = createProjectLanguages(true);
			}
			return _abbreviation2languageIncludeFallback;
		}
		if (_abbreviation2language == null) {
			_abbreviation2language = createProjectLanguages(false);
		}
		return _abbreviation2language;
	}

	private Map<String, Language> createProjectLanguages(final boolean includeFallback) {
		// Entries are put with the fallback first, then the project languages in list order; as
		// with any Map, a repeated abbreviation keeps the later language.
		final Map<String, Language> projectLanguages = new OrderDecoratingMap<String, Language>();
		if (includeFallback) {
			projectLanguages.put(EditorValue.FALLBACK_LANGUAGE.getAbbreviation(), EditorValue.FALLBACK_LANGUAGE);
		}
		for (final Language language : getLanguages()) {
			projectLanguages.put(language.getAbbreviation(), language);
		}
		return Collections.unmodifiableMap(projectLanguages);
	}

	private int getLanguagesSignature() {
		return _project.getLanguages().size();
	}

}
