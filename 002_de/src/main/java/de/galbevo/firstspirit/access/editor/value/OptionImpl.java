package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.Language;

import java.util.HashSet;

/**
 * Options are identified by key alone: equality, hash code, ordering and string form all go
 * through getKey(), so two options with the same key but different values or labels count as
 * equal.
 */
public abstract class OptionImpl implements Option {
	private final Object _value;
	private final HashSet<String> _ignore;

	public OptionImpl(final Object value) {
		super();
		_value = value;
		_ignore = new HashSet<String>();
	}

	@Override
	public Object getValue() {
		return _value;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		// Any Option with an equal key matches, even of another class; a null key throws here.
		if (obj instanceof Option) {
			return getKey().equals(((Option) obj).getKey());
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public int compareTo(final Option o) {
		return this.getKey().compareTo(o.getKey());
	}

	@Override
	public String toString() {
		return getKey();
	}

	/**
	 * Signalisiert, dass das Attribut in der übergebenen Sprache nicht gebraucht
	 * wird.
	 *
	 * @param lang
	 * abbreviation der Sprache
	 */
	public void beIgnore(final String lang) {
		// Stores the language abbreviation as given; ignore() later compares against
		// Language.getAbbreviation().
		_ignore.add(lang);

	}

	/**
	 * Gibt an, ob das Attribut in der übergebenen Sprache nicht gebraucht wird.
	 *
	 * @param language
	 * Sprache
	 */
	@Override
	public boolean ignore(final Language language) {
		// A null language is never ignored.
		return ((language != null) && (_ignore.contains(language.getAbbreviation())));
	}
}
