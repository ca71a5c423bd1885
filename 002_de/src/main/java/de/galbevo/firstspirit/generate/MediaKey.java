package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.io.Serializable;

/**
 * Tuple containing the unique information on a medium for a specific language and resolution.
 */
public final class MediaKey implements Serializable {
	private static final long serialVersionUID = 0L;
	private final long _id;
	private final String  _lang;
	private final String _res;
	private final int _hash;

	/**
	 * Creates a key for a described medium.
	 *
	 * @param media the media.
	 * @param language the language.
	 * @param resolution the resolution
	 */
	public MediaKey(final Media media, final Language language, final Resolution resolution) {
		_id = media.getId();
		if(media.isLanguageDependent()) {
			// Checked only when assertions are enabled; otherwise a null language leads to a
			// NullPointerException on the next line.
			assert language != null : media.getId() + " is language dependent but language is null";
			_lang = language.getAbbreviation();
		} else {
			_lang = null;
		}
		// type 0 is a plain file, which has no resolution
		if(media.getType() == Media.FILE) {
			_res = null;
		} else {
			// A non-file medium requires a resolution; null here throws NullPointerException.
			_res = resolution.getUid();
		}
		// A null language or resolution contributes the fixed value 113, so keys without them
		// still hash consistently. The id is truncated to int.
		_hash = ((int)_id) + 31 * ((_lang != null ? _lang.hashCode() : 113) + 31 * (_res != null ? _res.hashCode() : 113));
	}

	/**
	 * Accessor for the media ID.
	 *
	 * @return the id.
	 */
	public long getId() {
		return _id;
	}

	/**
	 * Accessor for the language abbreviation.
	 *
	 * @return the language abbreviation
	 */
	public String getLanguage() {
		return _lang;
	}

	/**
	 * Accessor for the resoltion name.
	 *
	 * @return the resolution name
	 */
	public String getResolution() {
		return _res;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return _hash;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object o) {
		return (o == this) || ((o != null) && (o.getClass() == MediaKey.class) && this.equals((MediaKey) o));
	}

	/**
	 * See {@link #equals(Object)}.
	 */
	private boolean equals(final MediaKey k) {
		return (_id == k._id) && ((_lang != null) ? _lang.equals(k._lang) : k._lang == null) && ((_res != null) ? _res.equals(k._res) : k._res == null);
	}
}
