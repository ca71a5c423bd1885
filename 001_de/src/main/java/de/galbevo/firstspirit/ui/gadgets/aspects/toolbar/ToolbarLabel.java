/*
 * Describes a toolbar label that a model sets text, icon and tooltip on; an UpdatableModel is also
 * called again on refresh.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

import javax.swing.Icon;

public interface ToolbarLabel {

	void setText(String text);
	void setToolTipText(String text);

	void setIcon(Icon icon);

	public interface UpdatableModel extends Model {
		public void update(ToolbarLabel label);
	}

	public interface Model {
		void setTool(ToolbarLabel label);
	}

}
