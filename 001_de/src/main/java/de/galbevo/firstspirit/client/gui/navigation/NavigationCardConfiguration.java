package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.firstspirit.aspects.Aspectable;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Configuration of a navigation card: its icon, text, border color and component.
 */
public interface NavigationCardConfiguration extends Aspectable
{
	/**
	 * @param selected Should the icon be for a selected card?
	 * @return the Icon of the card's button.
	 */
	Icon getIcon(boolean selected);

	/**
	 * @return the border color or <code>null</code>
	 */
	Color getBorderColor();

	/**
	 * @return the text of the card's button.
	 */
	String getText();

	/**
	 * @return the content area component
	 */
	JComponent getComponent();

	/**
	 * Sets a new context to this configuration.
	 *
	 * @param context new context for this configuration
	 */
	void setContext(NavigationCardContext context);

}
