package de.galbevo.firstspirit.store.snippets;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.Image;

/**
 * Provides access to a set of snippet attributes for an underlying object.<br>
 * All methods accept the {@link Language} via which the results should be localized and return {@code null} if the requested attribute is not provided.
 */
public interface SnippetProvider {

	/**
	 * Returns the thumbnail of the underlying object
	 *
	 * @param language Response language requested for the attribute. {@code null} indicates the standard language.
	 * @return a {@code Image} of the underlying object if available or {@code null}.
	 */
	Image<?> getThumbnail(Language language);

	/**
	 * Returns the header of the underlying object
	 *
	 * @param language Response language requested for the attribute. {@code null} indicates the standard language.
	 * @return the header of the underlying object if available or {@code null}.
	 */
	String getHeader(Language language);

	/**
	 * Returns the extract of the underlying object
	 *
	 * @param language Response language requested for the attribute. {@code null} indicates default language.
	 * @return the extract of the underlying object if available or {@code null}.
	 */
	String getExtract(Language language);

}
