package de.galbevo.firstspirit.client.gui.model;

import de.galbevo.firstspirit.access.Language;

/**
 * Provides access to language of editorial applications.
 */
public interface EditorialLanguageModel {
	/**
	 * Type token under which listeners subscribe to changes of the editorial language.
	 */
	ModelType<EditorialLanguageModel> EDITORIAL_LANGUAGE = new ModelType<EditorialLanguageModel>() {};
	/**
	 * Language currently selected for editorial applications.
	 */
	Language getLanguage();
}
