/*
 * Turns search words, literal text or a regular expression into a pattern string and hands it to
 * the HighlightPatternAgent obtained from the broker. A null argument or reset clears highlighting
 * by passing null.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.client.gui.navigation.search.SearchUtil;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * An implementation of the {@link de.galbevo.firstspirit.agency.HighlightAgent} interface.
 */
public class HighlightAgentImpl implements HighlightAgent {

    final private SpecialistsBroker _broker;

    public HighlightAgentImpl(final SpecialistsBroker broker) {
        _broker = broker;
    }

    @Override
    public void highlightWords(final String words) {
        // The words are converted into a regular expression by SearchUtil.toRegExp.
        setPattern(words != null ? SearchUtil.toRegExp(words) : null);
    }

    public void highlightExactMatch(final String text) {
        // Pattern.quote makes regex metacharacters literal, so "a.b" matches only that exact text.
        setPattern(text != null ? Pattern.quote(text) : null);
    }

    @Override
    public void highlightPattern(final String regex) {
        if (regex != null) {
            try {
                // The expression is compiled only to check its syntax; the source string is passed
                // on, and invalid syntax becomes an IllegalArgumentException.
                final Pattern pattern = Pattern.compile(regex);
                setPattern(pattern.pattern());
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("The expression's syntax is invalid", e);
            }
        } else {
            setPattern(null);
        }
    }

    @Override
    public void reset() {
        setPattern(null);
    }

    private void setPattern(final String pattern) {
        // The specialist is looked up on every call rather than being cached.
        _broker.requireSpecialist(HighlightPatternAgent.TYPE).setPattern(pattern);
    }

}
