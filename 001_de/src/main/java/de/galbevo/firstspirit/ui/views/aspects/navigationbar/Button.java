package de.galbevo.firstspirit.ui.views.aspects.navigationbar;

import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Handle to a navigation bar button, handed to its model through setTool.
 */
public interface Button
{
	void setIcon(Icon icon);

	void setRolloverIcon(Icon icon);

	void setPressedIcon(Icon icon);

	void setToolTipText(String toolTipText);

	/**
	 * Binds a key stroke that activates the button while its window has the focus.
	 */
	void setKeyStroke(KeyStroke keyStroke);

	//-------------------------------------------
	// NESTS
	//-------------------------------------------

	public interface Model
	{
		/**
		 * Gives the model its button when it is added to a bar, so the model can set icons,
		 * tooltip and key stroke.
		 */
		void setTool(Button tool);

		/**
		 * Called on a click and on the bound key stroke.
		 */
		void onActivation(ExecutionContext executionContext);
	}
}
