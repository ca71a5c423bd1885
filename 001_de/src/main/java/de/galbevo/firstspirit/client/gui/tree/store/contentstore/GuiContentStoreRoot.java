/*
 * Root node of the content-store tree. It inherits folder behavior for creating subfolders and
 * content sources, but shows a fixed localized label, ignores label changes, returns no
 * transferable class, and is never deletable or renamable.
 */
package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreRoot;

import javax.swing.Icon;

/**
 * Represents the root node of the ContentStore in the GUI.
 */
public class GuiContentStoreRoot extends GuiContentFolder implements GuiStoreRoot {
	/**
	 * The constructor for the ContentStore Root.
	 *
	 * @param node    the underlying node
	 * @param icon    the icon
	 * @param helpKey the help key
	 */
	public GuiContentStoreRoot(final StoreElement node, final Icon icon, final String helpKey) {
		super(node, icon, helpKey);
	}

	@Override
	public String getLabel() {
		// Every language gets the same label, taken from the language-specific label.
		return getLanguageSpecificLabel();
	}

	@Override
	public String getLanguageSpecificLabel() {
		String label = getHost().getResourceBundle().getString("fs-resource.fs.stores_contentStore");
		// When the host is set to show uids, the uid is appended in parentheses. For example,
		// label L with uid U becomes "L (U)". A null element leaves only L.
		if (getHost().showUidAsTreeLabel()) {
			StringBuilder builder = new StringBuilder(label);
			IDProvider element = getStoreElement();
			if (element != null) {
				builder.append(" (").append(element.getUid()).append(')');
			}
			return builder.toString();
		} else {
			return label;
		}
	}

	@Override
	public void setLabel(final Language language, final String label) { }

	@Override
	public Class getTransferableRepresentationClass() {
		// Returns no transferable class, unlike the folder's ContentFolderTransferable.
		return null;
	}

	@Override
	public boolean canDelete() {
		return false;
	}

	@Override
	public boolean canRename() {
		return false;
	}

	@Override
	public Object getProperty(final String key) {
		if ("ACTION_NEW_LEAF_TEXT".equals(key)) {
			return getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.contentstore_CreateContentSource");
		}
		if ("ACTION_NEW_LEAF_TOOLTIP".equals(key)) {
			return getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.contentstore_CreateContentSource");
		}
		if ("ACTION_NEW_LEAF_ICON".equals(key)) {
			return IconLibrary.CONTENTSTORE_CONTENT;
		}
		return super.getProperty(key);
	}

	@Override
	public boolean canCreateLeaf() {
		// Content sources may be created at the root under the same condition the parent class
		// applies to creating folders.
		return super.canCreateFolder();
	}
}
