/*
 * Keeps the ordered list of cards for one navigation group. Cards are registered with the
 * Navigator when added and unregistered when removed. Selection and open state are read from and
 * written to the Navigator, not stored here. When the group's configuration is combinable, a
 * Combinable aspect is installed and used to wrap added cards and to merge or split entries while
 * dragging. Otherwise move only reorders whole cards in the list.
 */
package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.client.gui.navigation.aspects.Combinable;
import de.galbevo.firstspirit.common.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NavigationGroupContextImpl extends AbstractNavigationGroupContext {
    private final Navigator _navigator;
    private final List<NavigationCardContext> _cards;

    NavigationGroupContextImpl(
            final Navigator navigator,
            final NavigationGroupConfiguration configuration) {
        super(configuration);
        _navigator = navigator;
        _cards = new ArrayList<NavigationCardContext>();
        // Only combinable groups get this aspect, and add and the inline path of move rely on it
        // being present.
        if (configuration.isCombinable()) {
            putAspect(Combinable.TYPE, new NavigationGroupCombinable(navigator, this));
        }
    }

    @Override
    public List<NavigationCardContext> getCards() {
        // Callers get a read-only view, so the order can only change through add, move, remove and
        // clear.
        return Collections.unmodifiableList(_cards);
    }

    @Override
    public boolean isSelected() {
        // The group counts as selected only if the navigator remembers a card for it and that card
        // is itself selected.
        final NavigationCardContext selected = _navigator.getSelected(this);
        return selected != null && _navigator.isSelected(selected);
    }

    @Override
    public void select() {
        select(false);
    }

    @Override
    public void select(final NavigationCardContext context) {
        // Rejects cards of other groups; the message uses the card's text with HTML removed.
        if (!_cards.contains(context)) {
            final String message = StringUtil.stripHtml(context.getConfiguration().getText());
            throw new IllegalArgumentException("No card for given context '" + message + "'.");
        }
        _navigator.setSelected(this, context);
    }

    @Override
    public boolean isOpen() {
        final NavigationCardContext selected = _navigator.getSelected(this);
        return selected != null && _navigator.isOpen(selected);
    }

    @Override
    public void open() {
        select(true);
    }

    /**
     * Uses the card the navigator last selected for this group, or else the first card. On an
     * empty group nothing happens.
     */
    private void select(final boolean forceOpen) {
        NavigationCardContext open = _navigator.getSelected(this);
        if (open == null && !getCards().isEmpty()) {
            open = getCards().get(0);
        }
        if (open != null) {
            _navigator.select(open, forceOpen);
        }
    }

    @Override
    public void move(NavigationCardConfiguration configuration, NavigationCardContext targetContext,
                     NavigationCardConfiguration targetConfiguration, final boolean inline) {
        // An inline drop onto a target card merges the entry into that card through the Combinable
        // aspect. Any other drop moves whole cards, using BELOW when there is no target so the
        // card goes to the end.
        if (targetContext != null && inline) {
            final Combinable combinable = getAspect(Combinable.TYPE);
            assert combinable != null;
            combinable.move(configuration, targetConfiguration, inline);
        } else {
            final DropMode dropMode =
                    targetContext != null ? Navigator.Util.getDropMode(this, targetContext, configuration) : DropMode.BELOW;
            NavigationCardContext currentContext = getContext(configuration);
            final NavigationCardConfiguration cardConfiguration = currentContext.getConfiguration();
            // An entry that shares its card with others is first split out into a new card of its
            // own (null target). The lookup is then repeated, because the entry now belongs to
            // that new card.
            if (cardConfiguration instanceof CombinedNavigationCardConfiguration
                    && ((CombinedNavigationCardConfiguration) cardConfiguration).getConfigurations().size() > 1) {
                final Combinable combinable = getAspect(Combinable.TYPE);
                assert combinable != null;
                combinable.move(configuration, null, true);
                currentContext = getContext(configuration);
                move(currentContext, targetContext, dropMode);
            } else if (!Objects.equal(currentContext, targetContext)) {
                move(currentContext, targetContext, dropMode);
            }
        }
    }

    /**
     * The target index is read before removal and then adjusted. For example, with [A,B,C,D],
     * moving A onto C gives newIndex 2, and after removal the list is [B,C,D]. With BELOW the
     * index stays 2, giving [B,C,A,D]; otherwise it drops to 1, giving [B,A,C,D]. Moving D onto B
     * with BELOW gives 1+1=2, so the result is [A,B,D,C]. Without a target, newIndex is size-1
     * before removal, which lands at the end.
     */
    private void move(final NavigationCardContext context, final NavigationCardContext target, final DropMode dropMode) {
        final int currentIndex = _cards.indexOf(context);
        int newIndex = target != null ? _cards.indexOf(target) : _cards.size() - 1;
        _cards.remove(context);
        if (newIndex > currentIndex && dropMode != DropMode.BELOW) {
            newIndex--;
        } else if (newIndex < currentIndex && dropMode == DropMode.BELOW) {
            newIndex++;
        }
        _cards.add(newIndex, context);
        _navigator.onCardMoved(context, newIndex);
    }

    /**
     * Matches the card's configuration or any entry of a combined card. Throws
     * IllegalStateException if the configuration belongs to no card of this group.
     */
    private NavigationCardContext getContext(final NavigationCardConfiguration transferable) {
        for (final NavigationCardContext cardContext : getCards()) {
            final NavigationCardConfiguration cardConfiguration = cardContext.getConfiguration();
            if (transferable.equals( cardConfiguration)) {
                return cardContext;
            }
            if (cardConfiguration instanceof CombinedNavigationCardConfiguration) {
                for (final NavigationCardConfiguration subConfiguration : ((CombinedNavigationCardConfiguration) cardConfiguration).getConfigurations()) {
                    if (transferable.equals(subConfiguration)) {
                        return cardContext;
                    }
                }
            }
        }
        throw new IllegalStateException();
    }
    
    @Override
    public void toggle() {
        // Collapsing goes through the navigator, while opening reopens this group's remembered
        // card or its first card.
        if (isOpen()) {
            _navigator.collapse();
        } else {
            open();
        }
    }

    @Override
    public NavigationCardContext add(final NavigationCardConfiguration configuration) {
        final Combinable combinable = getAspect(Combinable.TYPE);
        // A plain configuration on a combinable group is wrapped in a new combined configuration.
        // The recursive call then takes the registration path because its argument is combined.
        // Both the wrapper and the wrapped entry point to the same card context.
        if (combinable != null &&
                !(configuration instanceof CombinedNavigationCardConfiguration)) {
            final CombinedNavigationCardConfiguration combinedConfiguration = new CombinedNavigationCardConfiguration();
            combinedConfiguration.add(configuration);
            final NavigationCardContext cardContext = add(combinedConfiguration);
            combinedConfiguration.setContext(cardContext);
            configuration.setContext(cardContext);
            return cardContext;
        }
        // The card is registered before it is appended, so the navigator knows the context before
        // it is stored here.
        final NavigationCardContext context = _navigator.register(this, configuration);
        configuration.setContext(context);
        _cards.add(context);
        return context;
    }

    @Override
    public Map<NavigationCardConfiguration, NavigationCardContext> add(final List<NavigationCardConfiguration> combinedConfigurations) {
        final Map<NavigationCardConfiguration, NavigationCardContext> contextResult = new HashMap<NavigationCardConfiguration, NavigationCardContext>();
        final Combinable combinable = getAspect(Combinable.TYPE);
        // Several entries on a combinable group share one card: it is registered while still empty
        // and then filled, and every key maps to that same context. A single entry, or a group
        // that is not combinable, adds each entry separately. An empty list returns an empty map.
        if (combinable != null && combinedConfigurations.size() > 1) {
            final CombinedNavigationCardConfiguration combinedConfiguration = new CombinedNavigationCardConfiguration();
            final NavigationCardContext cardContext = add(combinedConfiguration);
            combinedConfiguration.setContext(cardContext);
            for (final NavigationCardConfiguration configuration : combinedConfigurations) {
                combinedConfiguration.add(configuration);
                configuration.setContext(cardContext);
                contextResult.put(configuration, cardContext);
            }
        } else {
            for (final NavigationCardConfiguration configuration : combinedConfigurations) {
                final NavigationCardContext context = add(configuration);
                contextResult.put(configuration, context);
            }
        }
        return contextResult;
    }

    @Override
    public void remove(final NavigationCardContext context) {
        // Only cards that were in the list are unregistered, so removing an unknown card or
        // removing one twice does nothing.
        if (_cards.remove(context)) {
            _navigator.unregister(context);
        }
    }

    @Override
    public void clear() {
        // Every card is unregistered from the navigator before the list is emptied.
        for (final NavigationCardContext card : _cards) {
            _navigator.unregister(card);
        }
        _cards.clear();
    }
}
