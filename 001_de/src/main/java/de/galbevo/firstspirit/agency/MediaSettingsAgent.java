package de.galbevo.firstspirit.agency;

/**
 * Manage the current settings and preferences within the media tab
 */
public interface MediaSettingsAgent {

    /**
     * Type information for Media settings actions.
     */
    SpecialistType<MediaSettingsAgent> TYPE = new SpecialistType<MediaSettingsAgent>(null) { };

    /**
     * Get the selected view mode for the media store.
     * @return The current set view mode.
     */
    ViewMode getViewMode();

    /**
     * Set the view mode to change it throughout the application.
     * @param viewMode The view mode to set.
     */
    void setViewMode(ViewMode viewMode);

    /**
     * Add a listener to listen on changes of settings.
     * @param listener the listener to add.
     */
    void addListener(Listener listener);

    /**
     * Enum to distinguish different view modes.
     */
    public enum ViewMode {

        /**
         * List view mode (default).
         */
        LIST,

        /**
         * Thumbnail view mode.
         */
        THUMBNAILS
    }

    /**
     * Item to observe the changes of the settings.
     */
    public interface Listener {

        /**
         * Callback on view mode changes
         */
        void onViewModeChanged();

    }
}
