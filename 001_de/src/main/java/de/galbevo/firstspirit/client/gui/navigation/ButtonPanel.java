package de.galbevo.firstspirit.client.gui.navigation;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/** Panel für einzelne Navigationsgruppenbuttons. */
class ButtonPanel extends JPanel {

	/**
	 * Only set in expanding mode; null selects the BoxLayout branch in add.
	 */
	private GridBagConstraints _c;

	/**
	 * Erzeugt ein neues Panel, das sich nicht ausbreitet.
	 */
	ButtonPanel() {
		this(false);
	}

	/**
	 * Erzeugt ein neues Panel.
	 * @param forExpansion gibt an, ob das Panel sich ausbreiten soll.
	 */
	ButtonPanel(boolean forExpansion) {
		if (forExpansion) {
			setLayout(new GridBagLayout());
			// Weight x of 1 with HORIZONTAL fill stretches each button to the full panel width;
			// gridy starts at row 0.
			_c = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
			                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		} else {
			setAlignmentX(Component.CENTER_ALIGNMENT);
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		}
	}

	/**
	 * Fügt dem Panel eine neue Komponente hinzu.
	 * @param button Zu schreibender Button
	 */
	public void add(NavigationButton button) {
		// Each button goes into the next grid row, so the shared constraints object is advanced
		// after each add.
		if (_c != null) {
			add(button, _c);
			_c.gridy++;
		} else {
			// In BoxLayout, buttons are only centred if each one has centre alignment too.
			button.setAlignmentX(Component.CENTER_ALIGNMENT);
			super.add(button);
		}
	}
}
