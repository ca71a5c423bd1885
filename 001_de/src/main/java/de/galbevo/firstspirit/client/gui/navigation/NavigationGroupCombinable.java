/*
 * Implements drag-and-drop of single entries between combined cards of one group. Every card of
 * the group must hold a CombinedNavigationCardConfiguration, because both methods cast to it. move
 * finds the source and target cards and decides whether to insert before or after the target
 * entry. It then takes the entry out of its source card, removing that card if it becomes empty,
 * and puts the entry into the target card or a new card. Finally it points the entry's context at
 * its new card and can open it.
 */
package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.firstspirit.client.gui.navigation.aspects.Combinable;

import java.util.List;

class NavigationGroupCombinable implements Combinable {
    private final Navigator _navigator;
    private final NavigationGroupContext _groupContext;

    NavigationGroupCombinable(final Navigator navigator, final NavigationGroupContext groupContext) {
        _navigator = navigator;
        _groupContext = groupContext;
    }

    @Override
    public void move(
            final NavigationCardConfiguration moveConfiguration,
            final NavigationCardConfiguration targetConfiguration,
            final boolean openTarget) {
        final NavigationCardContext currentCardContext = getContext(moveConfiguration);
        // Returns early when there is neither a source card nor a target. It also returns when a
        // card's only entry would be moved into a new card of its own, which would just recreate
        // the same card.
        if (currentCardContext == null && targetConfiguration == null
                || (targetConfiguration == null && ((CombinedNavigationCardConfiguration) currentCardContext.getConfiguration()).
                getConfigurations().size() == 1)) {
            return;
        }

        boolean insertAfter = true;
        NavigationCardContext targetCardContext = getContext(targetConfiguration);
        // Dropping the only entry of a card onto that same card leaves everything in place.
        if (targetCardContext != null && targetCardContext.equals(currentCardContext)
                && ((CombinedNavigationCardConfiguration) currentCardContext.getConfiguration()).getConfigurations().size() == 1) {
            if (openTarget) {
                targetCardContext.open();
            }
            return;
        }
        // The direction is fixed before the entry is removed, because removal shifts the indices.
        // For example, with entries [A,B,C], dropping C on A gives 0 < 2, so C goes before A:
        // [C,A,B]. Dropping A on C gives 2 > 0, so A goes after C: [B,C,A].
        if (targetCardContext != null && currentCardContext != null) {
            if (targetCardContext.equals(currentCardContext)) {
                final CombinedNavigationCardConfiguration configuration = (CombinedNavigationCardConfiguration) currentCardContext.getConfiguration();
                if (configuration.indexOf(targetConfiguration) < configuration.indexOf(moveConfiguration)) {
                    insertAfter = false;
                }
            } else {
                final List<NavigationCardContext> cards = _groupContext.getCards();
                if (cards.indexOf(targetCardContext) < cards.indexOf(currentCardContext)) {
                    insertAfter = false;
                }
            }
        }
        // An emptied source card is removed from the group. A source card that still has entries
        // is refreshed by the navigator.
        if (currentCardContext != null) {
            final CombinedNavigationCardConfiguration configuration = (CombinedNavigationCardConfiguration) currentCardContext.getConfiguration();
            configuration.remove(moveConfiguration);
            if (configuration.getConfigurations().isEmpty()) {
                _groupContext.remove(currentCardContext);
            } else {
                _navigator.update(currentCardContext);
            }
        }
        if (targetCardContext != null) {
            final CombinedNavigationCardConfiguration configuration = (CombinedNavigationCardConfiguration) targetCardContext.getConfiguration();
            // If the target is a whole combined card rather than one of its entries, the entry is
            // appended at the end.
            if (targetConfiguration instanceof CombinedNavigationCardConfiguration) {
                configuration.add(moveConfiguration);
            } else if (insertAfter) {
                configuration.insertAfter(moveConfiguration, targetConfiguration);
            } else {
                configuration.insertBefore(moveConfiguration, targetConfiguration);
            }
            _navigator.update(targetCardContext);
        } else {
            // No card matched the target, so the group adds a new card, which on a combinable
            // group wraps the entry in a fresh combined configuration.
            targetCardContext = _groupContext.add(moveConfiguration);
        }
        moveConfiguration.setContext(targetCardContext);
        if (openTarget) {
            targetCardContext.open();
        }
    }

    /**
     * A card matches if its combined configuration equals the argument or contains it as an entry.
     * Returns null if no card matches.
     */
    private NavigationCardContext getContext(final NavigationCardConfiguration configuration) {
        for (final NavigationCardContext cardContext : _groupContext.getCards()) {
            final CombinedNavigationCardConfiguration parentConfiguration =
                    (CombinedNavigationCardConfiguration) cardContext.getConfiguration();
            if (parentConfiguration.equals(configuration) || parentConfiguration.getConfigurations().contains(configuration)) {
                return cardContext;
            }
        }
        return null;
    }
}
