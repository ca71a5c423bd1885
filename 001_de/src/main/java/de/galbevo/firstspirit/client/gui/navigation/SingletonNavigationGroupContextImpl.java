/*
 * Wraps exactly one card as a navigation group: the constructor registers the card with the
 * navigator, and selection, open state, opening and toggling are all delegated to the navigator
 * for that one card. Adding, removing and moving cards throw UnsupportedOperationException, so the
 * card list cannot grow. The flyout checks for this type to show only the group button, with no
 * per-card buttons.
 */
package de.galbevo.firstspirit.client.gui.navigation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation for a singleton navigation group.
 */
class SingletonNavigationGroupContextImpl extends AbstractNavigationGroupContext {
	private final Navigator _navigator;
	private final NavigationCardContext _cardContext;

	/**
	 * Creates a new singleton navigation group.
	 *
	 * @param navigator     Navigator (for callbacks)
	 * @param configuration The configuration of the singleton card
	 */
	SingletonNavigationGroupContextImpl(final Navigator navigator, final NavigationCardConfiguration configuration) {
		super(new SingletonNavigationGroupConfigurationImpl(configuration));
		_navigator = navigator;
		// The context returned here is the only card; every method below that touches a card uses
		// it.
		_cardContext = _navigator.register(this, configuration);
	}

	@Override
	public NavigationCardContext add(final NavigationCardConfiguration configuration) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<NavigationCardConfiguration, NavigationCardContext> add(final List<NavigationCardConfiguration> combinedConfigurations) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove(final NavigationCardContext context) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		// Unregisters the card but keeps the field, so getCards still returns it afterwards.
		_navigator.unregister(_cardContext);
	}

	@Override
	public List<NavigationCardContext> getCards() {
		return Collections.singletonList(_cardContext);
	}

	@Override
	public boolean isSelected() {
		return _navigator.isSelected(_cardContext);
	}

	@Override
	public void select() {
		// Passes false to select without opening; open passes true.
		_navigator.select(_cardContext, false);
	}

	@Override
	public void select(final NavigationCardContext context) {
	}

	@Override
	public boolean isOpen() {
		return _navigator.isOpen(_cardContext);
	}

	@Override
	public void move(final NavigationCardConfiguration configuration, final NavigationCardContext targetContext, final NavigationCardConfiguration targetConfiguration, final boolean inline) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void open() {
		_navigator.select(_cardContext, true);
	}

	@Override
	public void toggle() {
		// An open card collapses every group through the navigator; a closed one is opened.
		if (isOpen()) {
			_navigator.collapse();
		} else {
			open();
		}
	}
}
