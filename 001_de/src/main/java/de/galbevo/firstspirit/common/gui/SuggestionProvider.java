package de.galbevo.firstspirit.common.gui;

import java.util.List;

/**
 * The SuggestionProvider interface.
 *
 */
public interface SuggestionProvider {
	/**
	 * Gets a list of suggestions for the given word.
	 *
	 * @param word the word to get suggestions for
	 *
	 * @return list of suggestions for the given word
	 */
	List<String> getSuggestions(String word);
}
