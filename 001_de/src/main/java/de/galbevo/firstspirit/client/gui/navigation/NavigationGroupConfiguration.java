package de.galbevo.firstspirit.client.gui.navigation;

import javax.swing.Icon;

/**
 * Provides the settings of the navigation group.
 *
 */
public interface NavigationGroupConfiguration {

    /**
     * Returns the icon of the navigation group.
     *
     * @param large {@code true} if large icon should be returned, {@code false} for small
     *
     * @return The icon of the navigation group, scaled according to {@code large}.
     */
    Icon getIcon(final boolean large);

    /**
     * Returns the header icon of the navigation group
     * @return the icon when the group is expanded
     */
    Icon getHeaderIcon();

    /**
     * Returns the text of the navigation group.
     *
     * @return The text of the navigation group.
     */
    String getText();

    /**
     * Returns whether this group's cards are automatically combined when added.
     *
     * @return {@code true} if cards of this group get combined into
     * a combined card automatically, {@code false} for adding separate cards.
     */
    boolean isCombinable();
}
