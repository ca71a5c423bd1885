package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * A button found in a {@link Toolbar}.
 * See {@link Model}.
 */
public interface ToolbarButton {

	/**
	 * Sets the {@link ToolbarButton} naming its component.
	 *
	 * @param name {@link ToolbarButton} name
	 */
	void setName(String name);

	/**
	 * Sets the specified icon as the main renderer for the {@link ToolbarButton}.
	 *
	 * @param icon {@link Icon} {@link ToolbarButton} renderer
	 */
	void setIcon(Icon icon);

	/**
	 * Sets the <i>tooltip</i> displayed time the {@link ToolbarButton} gets hovered.
	 *
	 * @param text Tooltip text
	 */
	void setTooltip(String text);

	/**
	 * Sets the specified keystroke to activate the control.
	 *
	 * @param keyStroke Keystroke representation as string
	 */
	void setKeyStroke(String keyStroke);

	/**
	 * Enables control as long as <code>true</code> is specified.
	 *
	 * @param b Whether control is enabled
	 */
	void setEnabled(boolean b);

	/**
	 * Displays the specified popup menu at the acquired position.
	 *
	 * @param popupMenu The {@link JPopupMenu} to be shown
	 */
	void showMenu(JPopupMenu popupMenu);


	/**
	 * A {@link ToolbarButton.Model Model} which can additionally update its {@link ToolbarButton}.
	 */
	interface UpdatableModel extends Model {
		/**
		 * Lets the model refresh its button state, for example when Toolbar.update is called.
		 */
		void update(ToolbarButton b);
	}

	/**
	 * Defines a data model to provide data for an <i>action aspect</i> of a {@link ToolbarButton}.
	 */
	interface Model {

		/**
		 * Attaches the specified {@link ToolbarButton gadget}.
		 *
		 * @param apiTool {@link ToolbarButton} to attach
		 */
		void setTool(ToolbarButton apiTool);


		/**
		 * Implements the concrete activation task.
		 *
		 * @param evt Incoming activation {@link ActionEvent}
		 */
		void onActivation(ActionEvent evt);

	} // Model

}
