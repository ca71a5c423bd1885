package de.galbevo.firstspirit.client.gui.tree.store.mediastore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreRoot;
import de.galbevo.firstspirit.client.wizard.drop.flavors.MediaDropTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.MediaFolderTransferable;

import javax.swing.Icon;

/**
 * Gui node for media store roots.
 */
public class GuiMediaStoreRoot extends GuiMediaFolder implements GuiStoreRoot {

	/**
	 * The store element, icon and help key are passed to the media folder node unchanged; this
	 * class only changes labels, rename/delete rights and drop behaviour.
	 */
	public GuiMediaStoreRoot(final StoreElement storeElement, final Icon icon, final String helpKey) {
		super(storeElement, icon, helpKey);
	}

	/**
	 * The label for store roots.
	 *
	 * @return the tree label
	 */
	@Override
	public String getLabel() {
		// The root label comes from the resource bundle rather than the element, so it is the same
		// for every language.
		final String nodeLabel = getHost().getResourceBundle().getString("fs-resource.fs.stores_mediaStore");

		if (getHost().showUidAsTreeLabel()) {
			final StringBuilder sb = new StringBuilder(nodeLabel);
			final IDProvider element = getStoreElement();
			// With no store element the label stays plain, without the uid suffix.
			if (element != null) {
				// Example: a root with uid "media" shows as the bundle label followed by "
				// (media)".
				sb.append(" (").append(element.getUid()).append(')');
			}
			return sb.toString();
		}

		return nodeLabel;
	}

	/**
	 * Returns the same label as {@link #getLabel()}.
	 *
	 * @return the tree label
	 */
	@Override
	public String getLanguageSpecificLabel() {
		// Store roots have no language-specific name, so every language gets the bundle label.
		return getLabel();
	}

	/**
	 * Does nothing.
	 *
	 * @param language the language for which the label may get changed
	 * @param newLabel the new label
	 */
	@Override
	public void setLabel(final Language language, final String newLabel) {
	}

	/**
	 * Returns false: Nodes of this type can not be renamed.
	 *
	 * @return false
	 */
	public boolean canRename() {
		return false;
	}

	/**
	 * Returns false: Nodes of this type can not be deleted.
	 *
	 * @return false
	 */
	public boolean canDelete() {
		return false;
	}

	/**
	 * This node supports two transferable-classes.
	 *
	 * @return an array containing two transferable-classes: MediaDropTransferable and MediaFolderTransferable
	 */
	@Override
	public Class[] getAllowedTransferableClasses() {
		return new Class[] {MediaDropTransferable.class, MediaFolderTransferable.class};
	}

	/**
	 * Media store roots have no transferable representation.
	 *
	 * @return always {@code null}
	 */
	@Override
	public Class getTransferableRepresentationClass() {
		return null;
	}

	@Override
	public Object getProperty(final String propertyName) {
		if ("ACTION_NEW_LEAF_TEXT".equals(propertyName)) {
			// Text and tooltip read the same resource key, so both show the same string.
			return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.gui.tree.store.mediastore.new_leaf");
		} else if ("ACTION_NEW_LEAF_TOOLTIP".equals(propertyName)) {
			return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.gui.tree.store.mediastore.new_leaf");
		} else if ("ACTION_NEW_LEAF_ICON".equals(propertyName)) {
			return IconLibrary.MEDIASTORE_PICTURE;
		}
		// Any other property falls through to the media folder behaviour.
		return super.getProperty(propertyName);
	}

}
