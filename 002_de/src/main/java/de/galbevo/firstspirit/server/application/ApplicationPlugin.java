package de.galbevo.firstspirit.server.application;

import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.client.plugin.Plugin;

/**
 * Plugin shown in the application browser, with an icon, a label, an optional description and a
 * URL. Visibility and enablement are reported by the plugin itself.
 */
public interface ApplicationPlugin extends Plugin {

    /**
     * Types of background for which different icons can be returned.
     */
    enum IconType {
        /**
         * Lets a plugin supply a separate icon for each background so it stays visible on both.
         */
        WHITE_BACKGROUND,
        DARK_BACKGROUND
    }

    /**
     * Provides the icon to display in the application start button.
     *
     * @param type type of the background for which an icon shall be provided
     * @return the icon image.
     */
    Image<?> getIcon(IconType type);

    /**
     * Provides a user facing label.
     *
     * @return the label to use in the application browser.
     */
    String getLabel();

    /**
     * Provides an optional short, human readable description of the application.
     *
     * @return the description of the application.
     */
    String getDescription();

    String getUrl();

    boolean isVisible();

    boolean isEnabled();
}
