package de.galbevo.firstspirit.client.gui.model.selection;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.gui.model.ModelType;

/**
 * The SelectionModel provides the selected element.
 * 
 * Depending on type of the editor, the selection model can change while the selected {@link IDProvider} stays the same.
 */
public interface SelectionModel {

	/**
	 * Type token for subscribing to changes of the editorial selection.
	 */
	ModelType<SelectionModel> EDITORIAL = new ModelType<SelectionModel>() {};
	
	/**
	 * Selected element; it can stay the same while the model itself changes.
	 */
	IDProvider getElement();
}
