package de.galbevo.firstspirit.client.gui.navigation;

/**
 * Context of a single navigation card.
 */
public interface NavigationCardContext extends NavigationContext<NavigationCardConfiguration>
{
	/**
	 * @return Returns the {@link de.galbevo.firstspirit.client.gui.navigation.NavigationGroupContext} that contains this card.
	 */
	NavigationGroupContext getGroup();

	/**
	 * @param toolTip the tool tip to display.
	 */
	void showTooltip(String toolTip);

	/**
	 * Updates the card.
	 */
	void update();

	/**
	 * Removes the card.
	 */
	void remove();

}
