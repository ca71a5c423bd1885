/*
 * Toolbar button contract. A Model receives its Button through setTool and gets an
 * ExecutionContext on activation. An UpdatableModel is also handed the button again whenever the
 * toolbar updates.
 */
package de.galbevo.firstspirit.ui.views.aspects.toolbar;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;

import javax.swing.Icon;

public interface Button
{
	void setStoreType(Store.Type storeType);

	void setIcon(Icon icon);

	void setTooltipText(String tooltipText);

	void setEnabled(boolean enabled);

	boolean isSelected();

	void setSelected(boolean selected);

	//-------------------------------------------
	// NESTS
	//-------------------------------------------

	public interface Model
	{
		void setTool(Button tool);

		void onActivation(ExecutionContext executionContext);
	}


	public interface UpdatableModel extends Model
	{
		void update(Button tool);
	}
}
