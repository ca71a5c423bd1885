/*
 * Supplies each card's title parts and content; a null header means icon plus text.
 */
package de.galbevo.firstspirit.client.ui.register;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface RegisterCardConfiguration {

	JComponent getCardHeaderComponent();

	Icon getIcon(boolean selected);

	String getText();

	JComponent getComponent();
}
