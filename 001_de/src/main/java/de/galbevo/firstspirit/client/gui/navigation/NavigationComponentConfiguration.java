package de.galbevo.firstspirit.client.gui.navigation;

import java.awt.Component;

/**
 * Provides the navigation item.
 *
 */
public interface NavigationComponentConfiguration {

    /**
     * Returns the custom component.
     *
     * @return The custom component.
     */
    Component getComponent();

    /**
     * Returns the component to be added to the component panel if this card is expanded.
     *
     * @return expanded component
     */
    Component getExpansionComponent();
}
