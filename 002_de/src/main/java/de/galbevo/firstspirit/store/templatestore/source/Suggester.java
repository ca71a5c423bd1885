package de.galbevo.firstspirit.store.templatestore.source;

import java.util.List;

/**
 * A suggester provides completions for code.
 *
 * @see XmlSuggester
 */
public interface Suggester {

    /**
     * Returns suggestions for the given position in the text.
     *
     * @param text the text to provide suggestions for.
     * @param caret the caret to suggest completions for.
     * @return the suggestions for the position.
     */
    List<Suggestion> suggest(String text, int caret);

    /**
     * Resolves a reference pointed at by the text to the defining resource.
     *
     * @param text the text to search for a reference in.
     * @param caret the caret position to start from.
     * @return the referenced resource or null.
     */
    ReferenceString findReference(String text, int caret);
}
