/*
 * Root node of the page store: a page folder with a fixed label from the resource bundle,
 * optionally followed by the root uid in parentheses. Relabelling is ignored. Renaming, deleting
 * and dragging are refused, and it cannot be pointed at another store element.
 */
package de.galbevo.firstspirit.client.gui.tree.store.pagestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreRoot;

import javax.swing.Icon;

/**
 * This class represents the page-store in the gui-tree.
 */
public class GuiPageStore
	extends GuiPageFolder implements GuiStoreRoot
{

	public GuiPageStore (final StoreElement storeElement, final Icon icon, final String helpref)
	{
		super(storeElement, icon, helpref);
	}

	@Override
	public String getLabel ()
	{
		return getLanguageSpecificLabel();
	}

	@Override
	public String getLanguageSpecificLabel ()
	{
		final String label = getHost().getResourceBundle().getString("fs-resource.fs.stores_pageStore");
		// With UID labels enabled and a root uid "root", the label becomes the bundle text
		// followed by " (root)".
		if (getHost().showUidAsTreeLabel())
		{
			final StringBuilder builder = new StringBuilder(label);
			final IDProvider storeElement = getStoreElement();
			if (storeElement != null)
			{
				builder.append(" (").append(storeElement.getUid()).append(')');
			}
			return builder.toString();
		}
		return label;
	}

	@Override
	public void setLabel (final Language language, final String text)
	{
		// Labels come only from the resource bundle, so per-language text is ignored.
		;
	}

    @Override
    public Class getTransferableRepresentationClass()
    {
        // Returns null instead of the folder's transferable class, so the store root has no drag
        // representation.
        return null;
    }

    @Override
    public boolean canRename()
    {
        return false;
    }

    @Override
    public boolean canDelete()
    {
        return false;
    }

    @Override
    public void setStoreElement(final StoreElement storeElement)
    {
        // Setting the same instance again is a no-op; any other element throws
        // UnsupportedOperationException.
        if (storeElement != getStoreElement())
        {
            throw new UnsupportedOperationException();
        }
    }
}
