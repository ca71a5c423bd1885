/*
 * Adds no behaviour to GuiSection; GuiBody.isDropAllowed checks for this type to refuse link drops
 * and any second content section on a page.
 */
package de.galbevo.firstspirit.client.gui.tree.store.pagestore;

import de.galbevo.firstspirit.access.store.StoreElement;

import javax.swing.Icon;

public class GuiContentSection extends GuiSection
{
	public GuiContentSection(final StoreElement storeElement, final Icon icon, final String helpID)
	{
		super(storeElement, icon, helpID);
	}
}
