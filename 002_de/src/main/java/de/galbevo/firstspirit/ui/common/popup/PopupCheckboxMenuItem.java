package de.galbevo.firstspirit.ui.common.popup;

/**
 * This provides necessary methods for manipulating a user interface element regarding checkbox menu item specific views.
 */
public interface PopupCheckboxMenuItem extends PopupMenuItem {
	
	/**
	 * Checks whether the checkbox menu item is selected.
	 * @return true if the checkbox menu item is selected
	 */
	boolean isSelected();
	
	/**
	 * Sets the state of the selection of the checkbox menu item.
	 * @param selected sets whether the checkbox menu item is selected
	 */
	void setSelected(boolean selected);
	
	/**
	 * Needed model information for a checkbox menu item represent.
	 */
	public interface Model {
		/**
		 * Sets the passed tool-object to the current one.
		 * @param tool The new tool-object for the checkbox menu item
		 */
		void setTool(PopupCheckboxMenuItem tool);
		
		/**
		 * Is called whenever the selection-state of the checkbox menu item changes. Contains a callback into the
		 * current model instance.
		 * @param menuItem the checkbox menu item whose selection-state has changed
		 */
		void onSelection(PopupCheckboxMenuItem menuItem);
	}
}
