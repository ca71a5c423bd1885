package de.galbevo.firstspirit.client.gui.navigation;

/**
 * The context for navigation components.
 *
 */
public interface NavigationComponentContext extends NavigationContext<NavigationComponentConfiguration> {
}
