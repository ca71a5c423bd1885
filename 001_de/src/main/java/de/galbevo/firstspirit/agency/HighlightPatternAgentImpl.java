/*
 * Stores the current highlight pattern and calls each registered listener when the pattern
 * actually changes. Listeners are held weakly, so registering one does not keep it alive.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.NullSafe;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * An implementation of the {@link HighlightPatternAgent} interface.
 */
public class HighlightPatternAgentImpl implements HighlightPatternAgent {
    private String _pattern;
    /**
     * Used as a weak set: the values are unused, and a listener with no other strong reference can
     * vanish.
     */
    private final WeakHashMap<Listener, Object> _listeners = new WeakHashMap<Listener, Object>();

    @Override
    public void setPattern(String pattern) {
        // The empty string is normalised to null, so changing between "" and null fires no event.
        if (pattern != null && pattern.length() == 0) pattern = null;

        if (!(NullSafe.equal(_pattern, pattern))) {
            _pattern = pattern;
            // Iterates over a snapshot of the keys, so listeners added during a callback do not
            // disturb the loop.
            for (final Listener listener : new ArrayList<Listener>(_listeners.keySet())) {
                listener.patternChanged(pattern);
            }
        }
    }

    @Override
    public String getPattern() {
        return _pattern;
    }

    @Override
    public void addChangeListener(final Listener listener) {
        _listeners.put(listener, null);
    }
}
