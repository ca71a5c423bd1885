package de.galbevo.firstspirit.ui.common.popup;

/**
 * This provides functions for adding subelements to the implementing element.
 */
public interface PopupMenuContainer {
	
	/**
	 * Returns whether the container contains no subelement.
	 * @return true if no subelement is assigned yet
	 */
	boolean isEmpty();
	
	/**
	 * Adds a normal menu item.
	 * @param item The Model for the new menu item
	 */
	void addItem(PopupMenuItem.Model item);
	
	/**
	 * Adds a checkbox menu item.
	 * @param item The Model for the new menu item
	 */
	void addCheckboxItem(PopupCheckboxMenuItem.Model item);
	
	/**
	 * Adds a radio buttom menu item.
	 * @param item The Model for the new menu item
	 */
	void addRadiobuttonItem(PopupRadiobuttonMenuItem.Model item);
	
	/**
	 * Adds a popup menu.
	 * @param item The Model for the menu
	 */
	void addMenu(PopupMenu.Model item);
	
	/**
	 * Adds a separator.
	 */
	void addSeparator();
}
