/*
 * Root workflow folder node in the tree: it keeps the creation and drop handling of
 * GuiWorkflowFolder but has a fixed label from the resource bundle and cannot be renamed or
 * deleted.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;

import javax.swing.Icon;

public class GuiWorkflows extends GuiWorkflowFolder
{
	public GuiWorkflows(final StoreElement storeElement, final Icon icon, final String helpKey)
	{
		super(storeElement, icon, helpKey);
	}

	@Override
	public String getLabel()
	{
		// The label ignores the stored element's names, so each language shows the same text.
		return this.getHost().getResourceBundle().getString("fs-resource.fs.stores.templatestore_Workflows");
	}

	@Override
	public String getLanguageSpecificLabel()
	{
		return this.getLabel();
	}

	@Override
	public void setLabel(final Language language, final String name)
	{
		// the root folder can not be renamed
	}

	@Override
	public boolean canRename()
	{
		return false;
	}

	@Override
	public Class getTransferableRepresentationClass()
	{
		// Returns null instead of the parent's WorkflowFolderTransferable, so the root offers no
		// transferable representation of itself but still accepts the inherited dropped classes.
		return null;
	}

	@Override
	public boolean canDelete()
	{
		return false;
	}
}
