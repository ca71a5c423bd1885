/*
 * Radio button whose constructors each pass their arguments to JRadioButton and then turn opacity
 * off, so the container behind it shows through instead of the button filling its bounds.
 */
package de.galbevo.firstspirit.client.ui;

import javax.swing.Icon;
import javax.swing.JRadioButton;

public class TranslucentRadioButton extends JRadioButton {
	public TranslucentRadioButton() {
		// setOpaque(false) follows each super call; a new constructor must repeat it to keep the
		// see-through look.
		setOpaque(false);
	}

	public TranslucentRadioButton(final Icon icon) {
		super(icon); setOpaque(false);
	}

	public TranslucentRadioButton(final Icon icon, final boolean selected) {
		super(icon, selected); setOpaque(false);
	}

	public TranslucentRadioButton(final String text) {
		super(text);
		setOpaque(false);
	}

	public TranslucentRadioButton(final String text, final boolean selected) {
		super(text, selected);
		setOpaque(false);
	}

	public TranslucentRadioButton(final String text, final Icon icon) {
		super(text, icon);
		setOpaque(false);
	}

	public TranslucentRadioButton(final String text, final Icon icon, final boolean selected) {
		super(text, icon, selected);
		setOpaque(false);
	}
}
