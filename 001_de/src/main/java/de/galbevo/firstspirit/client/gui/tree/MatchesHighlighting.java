package de.galbevo.firstspirit.client.gui.tree;

import de.galbevo.firstspirit.aspects.AspectType;

import java.util.regex.Pattern;

/**
 * Marks matches on a tree component.
 */
public interface MatchesHighlighting {
    /**
     * Aspect key under which a tree component offers match marking; the anonymous subclass keeps
     * the generic type MatchesHighlighting available at runtime.
     */
    AspectType<MatchesHighlighting> TYPE = new AspectType<MatchesHighlighting>() {};

    /**
     * Returns whether this component can mark matches for a given search pattern.
     *
     * @param pattern A search pattern.
     * @return {@code true}, if this component can mark matches for a given search pattern.
     */
    boolean canHighlight(Pattern pattern);

    /**
     * Marks matches with a given search pattern.
     *
     * @param pattern A search pattern.
     */
    void highlight(Pattern pattern);

    /**
     * Clears match marker.
     */
    void clearHighlights();
}
