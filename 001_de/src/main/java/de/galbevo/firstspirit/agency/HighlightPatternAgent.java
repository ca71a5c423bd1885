package de.galbevo.firstspirit.agency;

/**
 * An OSGi-service to configure the highlight pattern independent from the UI.
 */
public interface HighlightPatternAgent {
    /**
     * Key used to look this specialist up through the broker.
     */
    SpecialistType<HighlightPatternAgent> TYPE = new SpecialistType<HighlightPatternAgent>(null) {
    };

    /**  Set the current pattern. */
    void setPattern(String pattern);

    /** @return pattern. @see #setPattern(String) */
    String getPattern();

    /** Add a listener listening for pattern changes. */
    void addChangeListener(final Listener listener);

    /** A listener listening for changes of the highlight pattern. */
    interface Listener {
        /**  Callback for pattern changes. */
        void patternChanged(final String pattern);
    }
}
