package de.galbevo.firstspirit.client.gui.tree.store.pagestore;

import de.galbevo.firstspirit.access.store.StoreElement;

import javax.swing.Icon;

/**
 * This class represents a section reference in the gui-tree.
 */
public class GuiSectionReference extends GuiSection {

	/**
	 * Adds no behaviour of its own.
	 */
	public GuiSectionReference (final StoreElement storeElement, final Icon icon, final String helpref)
	{
		super(storeElement, icon, helpref);
	}

}
