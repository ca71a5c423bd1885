/*
 * Describes a toolbar combo-box selector: the model receives the selector through setTool and
 * fills it with options. A chosen option's onSelection() is its callback, and an UpdatableModel is
 * called again on each refresh.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

import java.util.Collection;

import javax.swing.JComponent;

public interface ToolbarSelector {

	void setEnabled(boolean enabled);

	void setTooltip(String tooltip);

	void setOptions(Collection<Option> options);

	void setSelection(Option option, boolean force);

	void setFocusable(boolean focusable);

	void setKeyStroke(JComponent component, String keyStroke, String actionCommand);

	String getKeyStroke();

	public interface Option {

		String getDisplayName();

		void onSelection();
	}

	public interface UpdatableModel extends Model {

		void update(final ToolbarSelector _tool);
	}

	public interface Model {

		void setTool(ToolbarSelector tool);
	}


}
