package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.firstspirit.access.store.StoreElement;

import javax.swing.Icon;

/**
 * Adapter which allows the creation of a dynamic {@link de.galbevo.firstspirit.client.gui.tree.GuiStoreElement} without
 * the boilerplate of implementing all methods of {@code GuiStoreElement}.
 *
 */
public class GuiStoreElementAdapter extends AbstractGuiStoreElement {
	public GuiStoreElementAdapter(final StoreElement storeElement, final Icon icon, final String helpKey) {
		super(storeElement, icon, helpKey);
	}

	@Override
	public String toString() {
		// Builds the element's full XML on every call, without history and unformatted, and fails
		// if the store element is null.
		return super.toString() + "[XML=" + getStoreElement().toXml(false, false) + ']';
	}
}
