package de.galbevo.firstspirit.ui.gadgets.aspects.statusbar;

import java.awt.Color;

import javax.swing.Icon;

/**
 * A label found in a {@link Statusbar}.
 * See {@link Label.Model}.
 */
public interface Label {

	/**
	 * Sets a new icon which is to be displayed at this label.
	 *
	 * @param icon The new icon
	 */
	void setIcon(Icon icon);

	/**
	 * Sets the text for this label.
	 *
	 * @param text The label text
	 */
	void setText(String text);

	/**
	 * Sets the label's foreground color.
	 *
	 * @param color The new color
	 */
	void setForeground(Color color);

	/**
	 * Sets a tooltip for this label.
	 *
	 * @param text The tooltip text
	 */
	void setToolTipText(String text);



	/**
	 * Defines a data model to provide data for a {@link Label}.
	 */
	interface Model {

		/**
		 * Attaches the specified {@link Label label}.
		 *
		 * @param toolbarLabel {@link Label} to attach to
		 */
		void setTool(Label toolbarLabel);

	} // Model

}
