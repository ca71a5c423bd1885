package de.galbevo.firstspirit.client.gui.navigation;

/**
 * Interface for the top-level navigation component of the FirstSpirit client.
 */
public interface Navigator {

	/**
	 * Registers a navigation card context.
	 *
	 * @param context       The group
	 * @param configuration The configuration of the navigation card that is registered
	 * @return The context for the registered navigation card
	 */
	NavigationCardContext register(AbstractNavigationGroupContext context, NavigationCardConfiguration configuration);

	/**
	 * Unregisters the given card context.
	 *
	 * @param context The card context to be unregistered
	 */
	void unregister(NavigationCardContext context);

	/**
	 * Signal that the given card can be updated (e.g. icons).
	 *
	 * @param context The card context
	 */
	void update(NavigationCardContext context);

	/**
	 * Selects the given card within its group.
	 *
	 * @param context The card context
	 * @param open    should the card also be open?
	 */
	void select(NavigationCardContext context, boolean open);

	/**
	 * Toggle the selection of the card in the group. If the card is selected it is deselected, otherwise selected.
	 *
	 * @param context The card context
	 */
	void toggle(NavigationCardContext context);

	/**
	 * Show a tooltip under the given card
	 *
	 * @param context The card context
	 * @param text    The text of the tooltip
	 */
	void showTooltip(NavigationCardContext context, String text);

	/**
	 * Returns the currently selected card.
	 *
	 * @return The currently selected card.
	 */
	public NavigationCardContext getSelected();

	/**
	 * Returns, whether the given card is in the {@code selected} state or not.
	 *
	 * @param context The card context to be investigated
	 * @return {@code true}, if the card is in the selected state, otherwise {@code false}
	 */
	boolean isSelected(NavigationCardContext context);

	/**
	 * Returns, whether the given card is in the {@code open} state or not.
	 *
	 * @param context The card context to be investigated
	 * @return {@code true}, if the card is in the open state, otherwise {@code false}
	 */
	boolean isOpen(NavigationCardContext context);

	/**
	 * Return the currently selected card for the given group context.
	 *
	 * @param context The group context
	 * @return The selected card within the group
	 */
	NavigationCardContext getSelected(NavigationGroupContext context);

	/**
	 * Signal that the given card has been selected.
	 *
	 * @param group The group context
	 * @param card  The card that should be selected
	 */
	void setSelected(NavigationGroupContext group, NavigationCardContext card);

	/**
	 * Collapse all groups.
	 */
	void collapse();

	/**
	 * Signal that the given card has been moved.
	 *
	 * @param context The mover
	 * @param index   The new index
	 */
	void onCardMoved(NavigationCardContext context, int index);

	/**
	 * Utility methods.
	 */
	static class Util {

		/**
		 * Determines for the drop target which {@link DropMode} is allowed.
		 *
		 * @param group       The group
		 * @param target      The target of the drop event.
		 * @param source      The card that is moved
		 * @return The appropriate drop mode
		 */
		public static DropMode getDropMode(final NavigationGroupContext group, final NavigationCardContext target, final NavigationCardConfiguration source) {
			// Use flags to remember, whether the source or the target have been encountered
			boolean foundSource = false, foundTarget = false;

			// Cards are compared by configuration, including the parts of combined cards.
			final NavigationCardConfiguration targetConfiguration = target.getConfiguration();

			for (final NavigationCardContext navigationCardContext : group.getCards()) {
				final NavigationCardConfiguration configuration = navigationCardContext.getConfiguration();
				if (source.equals(configuration)) {
					foundSource = true;
				}
				if (targetConfiguration.equals(configuration)) {
					foundTarget = true;
				}
				if (configuration instanceof CombinedNavigationCardConfiguration) {
					for (final NavigationCardConfiguration navigationCardConfiguration : ((CombinedNavigationCardConfiguration) configuration).getConfigurations()) {
						if (source.equals(navigationCardConfiguration)) {
							foundSource = true;
						}
						if (targetConfiguration.equals(navigationCardConfiguration)) {
							foundTarget = true;
						}
						// Within a combined card, scanning goes on until both source and target
						// are found, so both flags are set when they share this card.
						if (foundSource && foundTarget) {
							break;
						}
					}
				}
				if (foundSource || foundTarget) {
					break;
				}
			}
			// If the flags are different, the drop mode is above or below, otherwise ignored.
			if (foundSource != foundTarget) {
				// If the source comes first, the drop goes below the target; if the target comes
				// first, above. If neither is found, or both sit in the same card, null means no
				// drop.
				return foundSource ? DropMode.BELOW : DropMode.ABOVE;
			}
			return null;
		}
	}

}
