package de.galbevo.firstspirit.ui.views;

import de.galbevo.firstspirit.access.Language;

/**
 * A collection of settings used for the view framework.
 */
public interface UiSettings
{

	/**
	 * Returns the currently set display language.
	 *
	 * @return A {@link Language}.
	 */
	Language getDisplayLanguage();
}
