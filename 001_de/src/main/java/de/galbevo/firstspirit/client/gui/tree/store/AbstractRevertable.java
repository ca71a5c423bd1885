package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContent;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiBody;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiPage;
import de.galbevo.firstspirit.store.access.MetaDataContainer;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * This is a basis class for gui representations of store elements that have revert capabilities.
 * On the one hand, this class handles the revertable types.
 * And on the other hand it offers some often used methods.
 *
 */
public abstract class AbstractRevertable extends AbstractGuiStoreElement {

	public AbstractRevertable(final StoreElement guiStoreElement, final Icon icon, final String helpKey) {
		super(guiStoreElement, icon, helpKey);
	}

	/**
	 * Returns the type visible on user interface.
	 * @return the type
	 */
	public Type getSourceType() {
		// Subclasses override this; the base returns null.
		return null;
	}

	/**
	 * This method returns all the types (incl. pairs for attributes) that
	 * can be compared
	 * @return a map with all the {@link Type} usable for compare
	 */
	protected Map<Type, String> getTypes() {
		final Map<Type, String> types = new LinkedHashMap<Type, String>();
		// getAttributesType always returns a pair, so this check never fails with the shown code.
		final Pair<Type, Type> pair = getAttributesType();
		if (pair != null) {
			types.put(pair.getKey(), getHost().getResourceBundle().getString("fs.client.gui.tree.store_Attributes"));
			// The child list is offered for folders other than content folders, and always for
			// pages and bodies.
			if ((isFolder() && !(this instanceof GuiContent)) ||
					(this instanceof GuiPage || this instanceof GuiBody))
			{
				final String bundleKey = "fs-resource.fs.client.gui.tree.store.AbstractRevertable_ChildList";
				final String name = getHost().getResourceBundle().getString(bundleKey);
				types.put(pair.getValue(), name);
			}
		}

		// Insertion order of this LinkedHashMap is attributes, child list, then preview picture,
		// which sets the display order.
		if (getStoreElement() instanceof PreviewImageProvider) {
			types.put(Types.TEMPLATE_PREVIEW_PICTURE, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_Preview"));
		}

		return types;
	}

	/**
	 * Returns the complete type map for the given store element.
	 * This means, it contains the standard types of all elements and
	 * the types configured for this element itself.
	 * @return the type map
	 * @see #getTypes()
	 */
	public final Map<Type, String> getTypeMap() {
		final Map<Type, String> types = getTypes();
		// A metadata template id of -1 means no template is configured; metadata is then left out
		// even for containers.
		if (getStoreElement() instanceof MetaDataContainer && getProject().getMetadataTemplate() != -1L && canSeeMetaData()) {
		    types.put(Types.META_XML, getHost().getResourceBundle().getString("global_MetaData"));
		}
		return types;
	}

	private Pair<Type, Type> getAttributesType() {
		final Store.Type storeType = getStoreType();
		// Any store type not listed, including null, falls back to the global store types.
		final Type type = storeType == Store.Type.PAGESTORE ? Types.PAGE_STORE_NODE_XML
				: storeType == Store.Type.CONTENTSTORE ? Types.CONTENT_STORE_NODE_XML
						: storeType == Store.Type.MEDIASTORE ? Types.MEDIA_STORE_NODE_XML
								: storeType == Store.Type.SITESTORE ? Types.SITE_STORE_NODE_XML
										: storeType == Store.Type.TEMPLATESTORE ? Types.TEMPLATE_STORE_NODE_XML : Types.GLOBAL_STORE_NODE_XML;
		final Type childType = storeType == Store.Type.PAGESTORE ? Types.PAGE_STORE_NODE_CHILDS
				: storeType == Store.Type.CONTENTSTORE ? Types.CONTENT_STORE_NODE_CHILDS
						: storeType == Store.Type.MEDIASTORE ? Types.MEDIA_STORE_NODE_CHILDS
								: storeType == Store.Type.SITESTORE ? Types.SITE_STORE_NODE_CHILDS
										: storeType == Store.Type.TEMPLATESTORE ? Types.TEMPLATE_STORE_NODE_CHILDS : Types.GLOBAL_STORE_NODE_CHILDS;
		return Pair.create(type, childType);
	}
}
