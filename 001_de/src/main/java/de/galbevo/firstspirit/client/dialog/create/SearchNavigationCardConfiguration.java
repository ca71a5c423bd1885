/*
 * Disabled navigation card labelled "Search" whose icon follows its selection state. It registers
 * itself as its own Disabled aspect and provides no component, so getComponent throws.
 */
package de.galbevo.firstspirit.client.dialog.create;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.AbstractNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.aspects.Disabled;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Marker card configuration for the search.
 *
 */
public class SearchNavigationCardConfiguration extends AbstractNavigationCardConfiguration implements Disabled {
	private static final String SEARCH_CARD_IDENTIFIER = "Search";

	public SearchNavigationCardConfiguration() {
		// Registering this object under Disabled.TYPE is what marks the card as disabled.
		putAspect(Disabled.TYPE, this);
	}

	@Override
	public Icon getIcon(boolean selected) {
		return selected ? IconLibrary.navigationCardSearchActive : IconLibrary.navigationCardSearch;
	}

	@Override
	public String getText() {
		return SEARCH_CARD_IDENTIFIER;
	}

	@Override
	public JComponent getComponent() {
		throw new UnsupportedOperationException();
	}
}
