package de.galbevo.firstspirit.ui.common.popup;

/**
 * This is a handle for manipulating a user interface element as popup menu.
 */
public interface PopupMenu extends PopupMenuContainer, PopupMenuItem {
	
	/**
	 * Provides a model for a specific popup menu-object.
	 */
	public interface Model {
		/**
		 * Sets the passed tool-object to the current one.
		 * @param tool The new tool-object for the popup menu
		 */
		void setTool(PopupMenu tool);
		
		/**
		 * This is called just before a menu is displayed, allowing for adding any filler and subsequently a separator
		 * directly before displaying this menu. Contains a callback into the current model instance
		 * @param menu the menu about to be displayed
		 */
		void onActivation(PopupMenu menu);
		
		/**
		 * Is called when this menu is selected in his parent menu and contains a callback into the current model instance.
		 * @return true, if all elements of this menu should be removed.
		 */
		boolean onSelection();
	}
}
