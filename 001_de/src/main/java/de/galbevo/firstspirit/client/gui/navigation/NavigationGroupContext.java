package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.firstspirit.aspects.Aspectable;

import java.util.List;
import java.util.Map;

/**
 * Provides the context of the navigation group.
 *
 */
public interface NavigationGroupContext extends NavigationContext<NavigationGroupConfiguration>, Aspectable {

    /**
     * Adds a card for the specified navigation card configuration.
     *
     * @param configuration The configuration of the card that should be added.
     *
     * @return {@link NavigationCardContext} of the added card for handling.
     */
    NavigationCardContext add(final NavigationCardConfiguration configuration);

    /**
     * Adds a Map with cards and the appropriate context of the given List of navigation cards to the navigation.
     *
     * @param configurations The configuration of the card that should be added.
     * @return A map of card contexts
     */
    Map<NavigationCardConfiguration, NavigationCardContext> add(final List<NavigationCardConfiguration> configurations);

    /**
     * Removes the card for the specified navigation card configuration.
     *
     * @param context The context of the card that should be removed.
     */
    void remove(final NavigationCardContext context);

    /**
     * Selects the card for the specified navigation card.
     *
     * @param context The context of the card that should be selected.
     *
     * @throws IllegalArgumentException If the card is not registered.
     */
    void select(final NavigationCardContext context);

    /**
     * Removes all cards of this group.
     */
    void clear();

    /**
     * Returns a list of all cards in this group.
     *
     * @return The contexts of the cards.
     */
    List<NavigationCardContext> getCards();

    /**
     * Moves a card of the dragged item in navigation bar.
     *
     * @param transferable The transferable of the card item that should be moved.
     * @param targetCard The context of the new target card of the item. If {@code null} it will be appended to the end.
     * @param targetConfiguration The configuration to be moved to.
     * @param inline If {@code true} the item will be combined with the new target card.
     */
    void move(NavigationCardConfiguration transferable, NavigationCardContext targetCard, NavigationCardConfiguration targetConfiguration, boolean inline);
}
