/*
 * Identifies a view by its language, together with a meta flag that takes no part in equality.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.Language;

/**
 * {@link de.galbevo.firstspirit.ui.views.View.Identifier} representing a language specific view.
 */
public final class LanguageIdentifier extends BasicIdentifier {

	private final Language _language;
	private final boolean _meta;

	public LanguageIdentifier(final Language language, final boolean meta) {
		_language = language;
		_meta = meta;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		// Only the language is compared, so two identifiers with equal languages but different
		// meta flags count as equal.
		if (o instanceof LanguageIdentifier) {
			return _language.equals(((LanguageIdentifier) o).getLanguage());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the language: a language hash of 2 gives 17 + 31 * 2 =
		// 79.
		return 17 + 31 * _language.hashCode();
	}

	@Override
	public String toString() {
		return _language.toString();
	}

	public Language getLanguage() {
		return _language;
	}

	public boolean isMeta() {
		return _meta;
	}
}
