package de.galbevo.firstspirit.client.gui.applications;

/**
 * Instances of this interface represent the status of an application tab.
 */
public interface ApplicationTab<T> {

	/**
	 * Listeners hear of selection, deselection and closing of this tab.
	 */
	void addTabListener(final TabListener l);

	void removeTabListener(final TabListener l);

	/**
	 * Closes the tab.
	 */
	void close();

	/**
	 * Return true if the tab was closed.
	 * 
	 * @return true if the tab is closed, false otherwise.
	 */
	boolean isClosed();

	/**
	 * Changes the appearance of this tab.
	 * 
	 * @param appearance the desired appearance
	 */
	void setAppearance(final ApplicationTabAppearance appearance);

	/**
	 * Returns the application instance
	 * 
	 * @return the application instance
	 */
	T getApplication();

	/**
	 * Returns true if this tab is selected.
	 * 
	 * @return true if the tab is selected, false otherwise.
	 */
	boolean isSelected();

	/**
	 * If possible, make this tab the selected tab.
	 */
	void setSelected();

}
