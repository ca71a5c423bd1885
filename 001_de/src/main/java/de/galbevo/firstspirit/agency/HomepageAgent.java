package de.galbevo.firstspirit.agency;

/**
 * OSGi service to remotely control the showing /hiding the home page
 */
public interface HomepageAgent {
    /**
     * Key used to look this specialist up through the broker.
     */
    SpecialistType<HomepageAgent> TYPE = new SpecialistType<HomepageAgent>(null) {
    };

    /**
     * Change the visible state of the homepage.
     * If not active, the preview is shown instead
     */
    void setActive(boolean active);

    /**
     * Returns whether the home page is active or not
     *
     * @see #setActive(boolean)
     */
    boolean isActive();

    /**
     * Adds the given listener to the HomepageAgent
     *
     * @param listener the listener to handle state change events
     */
    void addStateListener(HomepageStateListener listener);

    /**
     * Receives the new active state whenever it changes.
     */
    public interface HomepageStateListener {
        void onStateChange(boolean active);
    }
}
