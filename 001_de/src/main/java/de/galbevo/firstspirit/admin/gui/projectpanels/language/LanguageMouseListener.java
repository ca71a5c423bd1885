/*
 * Forwards each click, press and release to showPopup of the panel's current LanguageHandler,
 * fetched on every event; that method acts only on right-button events, and enter and exit events
 * are ignored.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels.language;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class LanguageMouseListener implements MouseListener {

	private final ProjectLanguagePanel _languagePanel;

	LanguageMouseListener(final ProjectLanguagePanel languagePanel) {
		_languagePanel = languagePanel;
	}

	public void mouseClicked(final MouseEvent e) {
		_languagePanel.getLanguageHandler().showPopup(e);
	}

	public void mousePressed(final MouseEvent e) {
		_languagePanel.getLanguageHandler().showPopup(e);
	}

	public void mouseReleased(final MouseEvent e) {
		_languagePanel.getLanguageHandler().showPopup(e);
	}

	public void mouseEntered(final MouseEvent e) {
		// intentionall empty
	}

	public void mouseExited(final MouseEvent e) {
		// intentionall empty
	}
}
