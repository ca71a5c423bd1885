package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import java.awt.event.MouseEvent;

/**
 * Support hovering effects of a rendered tree row
 */
public interface TreeRowHoverSupport {

	/**
	 * A row of -1 means the mouse is no longer over any row.
	 */
	void hoverChanged(int row, final MouseEvent e);

}
