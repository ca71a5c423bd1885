package de.galbevo.firstspirit.ui.common.popup;

/**
 * This provides necessary methods for manipulating a user interface element regarding radio button specific views.
 */
public interface PopupRadiobuttonMenuItem extends PopupMenuItem {

	/**
	 * Needed model information for a radio button menu item represent.
	 */
	public interface Model {
		/**
		 * Sets the passed tool-object to the current one.
		 * @param tool The new tool-object for the radio button menu item
		 */
		void setTool(PopupRadiobuttonMenuItem tool);

		/**
		 * Is called whenever a {@link PopupRadiobuttonMenuItem} gets selected.
		 * Contains a callback into the current model instance.
		 * @param menuItem the new selected menu item
		 */
		void onSelection(PopupRadiobuttonMenuItem menuItem);

	}

    /**
     * Checks whether the radio button menu item is selected.
     * @return true if the radio button menu item is selected
     */
    boolean isSelected();

	/**
	 * Sets the state of the selection of the radio button menu item.
	 * @param selected sets whether the radio button menu item is selected
	 */
	void setSelected(boolean selected);
}
