package de.galbevo.firstspirit.client.gui.navigation;

/**
 * Provides the context of a navigation item.
 *
 */
public interface NavigationContext<C> {

    /**
     * Returns the navigation item's configuration.
     *
     * @return The configuration to provide the detailed functionality of the navigation item.
     */
    C getConfiguration();

    /**
     * Returns whether the navigation item associated with this context is selected.
     *
     * @return {@code true} if this context is selected, {@code false} otherwise.
     */
    boolean isSelected();

    /**
     * Selects the navigation item associated with this context.
     */
    void select();

    /**
     * Returns whether the navigation item associated with this context is open.
     *
     * @return {@code true} if this context is open, {@code false} otherwise.
     */
    boolean isOpen();

    /**
     * Opens the navigation item associated with this context.
     */
    void open();

    /**
     * Opens or collapses the navigation item associated with this context.
     */
    void toggle();
}
