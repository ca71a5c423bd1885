package de.galbevo.firstspirit.client.gui.navigation;

import javax.swing.Icon;

/**
 * Configuration for a singleton navigation group.
 */
public class SingletonNavigationGroupConfigurationImpl implements NavigationGroupConfiguration {
	/**
	 * All group properties are taken from this single card.
	 */
	private final NavigationCardConfiguration _cardConfiguration;

	/**
	 * Creates a new singleton navigation group configuration
	 *
	 * @param cardConfiguration The card configuration of the singleton navigation group
	 */
	public SingletonNavigationGroupConfigurationImpl(final NavigationCardConfiguration cardConfiguration) {
		_cardConfiguration = cardConfiguration;
	}

	@Override
	public Icon getIcon(final boolean selected) {
		return _cardConfiguration.getIcon(selected);
	}

	@Override
	public Icon getHeaderIcon() {
		// The header always shows the selected variant of the card icon.
		return _cardConfiguration.getIcon(true);
	}

	@Override
	public String getText() {
		return _cardConfiguration.getText();
	}

	@Override
	public boolean isCombinable() {
		// A singleton group is never combined with other cards.
		return false;
	}
}
