package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

public interface ToolbarSplitButton {

	void setName(String name);

	void setIcon(Icon icon);

	void setTooltip(String tooltip);

	void setKeyStroke(String keyStroke);

	void setEnabled(boolean enabled);

	/**
	 * Shows the specified popup menu for this button.
	 * @param menu The popup menu to show.
	 */
	void showMenu(JPopupMenu menu);

	public interface UpdatableModel extends Model {
		public void update(ToolbarSplitButton button);
	}

	/**
	 * onActivation handles the main button and onArrowActivation handles the drop-down arrow;
	 * setTool is called once, when the button is added.
	 */
	public interface Model {
		void setTool(ToolbarSplitButton button);
		void onActivation(ActionEvent event);
		void onArrowActivation(ActionEvent event);
	}

}
