package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;
import de.galbevo.firstspirit.store.access.templatestore.WorkflowImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The update element info for the elements of the feature selection tree.
 * It stores some general information about the handled elements.
 *
 * @param <E> The export entry type.
 */
public class UpdateElementInfo<E extends ExportEntry> {

	/**
	 * Entry of the element.
	 */
	private final E _entry;

	/**
	 * Old element.
	 */
	private final IDProvider _localElement;

	/**
	 * The attribute value map.
	 */
	private final Map<String, String> _attributes;

	/**
	 * The folder path of the stored old element.
	 */
	private List<UpdateElementInfo<E>> _folderPath;

	/**
	 * The root IDProvider.
	 */
	private IDProvider _entryRoot;

	/**
	 * The new parent of the element.
	 */
	private IDProvider _parent;

	/**
	 * The layer value of the element (only for SchemaElements).
	 */
	private String _layer;

	/**
	 * The workflowId value of the element (only for workflows).
	 */
	private String _workflowId;

	/**
	 * The new element.
	 */
	private IDProvider _newElement;

	/**
	 * The update tree for the child entries.
	 */
	private UpdateElementTree<E> _updateTree;

	/**
	 * Creates an new UpdateElementInfo object.
	 *
	 * @param entry
	 * 		The element entry.
	 * @param localElement
	 * 		The old element for this entry.
	 */
	public UpdateElementInfo(E entry, IDProvider localElement) {
		_entry = entry;
		_localElement = localElement;
		_attributes = new HashMap<>();
	}

	/**
	 * Returns the entry.
	 *
	 * @return The entry.
	 */
	public E getEntry() {
		return _entry;
	}

	/**
	 * Returns the node identifier.
	 *
	 * @return The node identifier.
	 */
	public String getNodeIdentifier() {
		return _entry.getNodeIdentifier();
	}

	/**
	 * Return the folder path of the local old element (or all ancestor updateElementInfos).
	 *
	 * @return The folder path of the StoreElement or the list of updateElementInfos.
	 */
	public List<UpdateElementInfo<E>> getFolderPath() {
		return _folderPath;
	}

	/**
	 * Sets the folder path of the local old element (or the list of updateElementInfos).
	 *
	 * @param folderPath
	 * 		The folder path of the StoreElement or the list of updateElementInfos.
	 */
	public void setFolderPath(List<UpdateElementInfo<E>> folderPath) {
		_folderPath = folderPath;
	}

	/**
	 * Resets the stored attribute values.
	 */
	public void resetAttributeValues() {
		// The layer and workflow id are cleared together with the map, so a later restore writes
		// nothing until the next save.
		_layer = null;
		_workflowId = null;
		_attributes.clear();
	}

	/**
	 * Saves old attribute values.
	 *
	 * @param element
	 * 		The (old) element where the attribute values are saved from.
	 */
	public void saveAttributeValues(DefaultStoreElement element) {
		// Cleared first so that values saved from an earlier element never carry over to this one.
		resetAttributeValues();
		if (element instanceof SchemaImpl) {
			_layer = element.getAttributePublic("layer");
		}
		if (element instanceof WorkflowImpl) {
			_workflowId = element.getAttributePublic("workflowid");
		}
		// Only attributes with a value are kept, so restoring never writes a null value.
		for (String name : FeatureInstaller.COPY_REMOVE_ATTRIBUTE_NAMES) {
			String value = element.getAttributePublic(name);
			if (value != null) {
				_attributes.put(name, value);
			}
		}
	}

	/**
	 * Restores the old attribute values in the new element.
	 *
	 * @param element
	 * 		The element where the attribute values are set.
	 */
	public void restoreAttributeValues(DefaultStoreElement element) {
		Iterator<Map.Entry<String, String>> it = _attributes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			element.setAttributePublic(entry.getKey(), entry.getValue());
		}
		// Generic attributes are written first. The layer and workflow id are applied afterwards,
		// only when a value was saved and the element has the matching type.
		if (_layer != null && element instanceof SchemaImpl) {
			((SchemaImpl)element).setLayer(_layer);
		}
		if (_workflowId != null && element instanceof WorkflowImpl) {
			element.setAttributePublic("workflowid", _workflowId);
		}
	}

	/**
	 * Returns the element class.
	 *
	 * @return The element class.
	 */
	@SuppressWarnings("unchecked")
	public Class<? extends DefaultStoreElement> getElementClass() {
		// The cast is unchecked, so a class that is not a DefaultStoreElement subtype only fails
		// where the returned class is used.
		return (Class<? extends DefaultStoreElement>) _entry.getEntryReference().getElementClass();
	}

	/**
	 * Returns the old element in the target project.
	 *
	 * @return The old IDProvider stored in this updateElementInfo.
	 */
	public IDProvider getOldElement() {
		return _localElement;
	}

	/**
	 * Returns the entry root IDProvider.
	 *
	 * @return The entry root IDProvider.
	 */
	public IDProvider getEntryRoot() {
		return _entryRoot;
	}

	/**
	 * Initializes the entry root.
	 *
	 * @param store
	 * 		The ParentStoreElement.
	 */
	public void initEntryRoot(Store store) {
		// The entry's root reference must resolve in the given store, otherwise getEntryRoot
		// throws IllegalArgumentException.
		_entryRoot = getEntryRoot(store, _entry.getRootReference());
	}

	/**
	 * Sets the entry root IDProvider (only for the root elements).
	 *
	 * @param entryRoot
	 * 		The entry root IDProvider.
	 */
	public void setEntryRoot(IDProvider entryRoot) {
		_entryRoot = entryRoot;
	}

	/**
	 * Initializes the child entries update tree.
	 *
	 * @param provider
	 * 		The ExportEntryProvider which detects the child entries.
	 * @param newElement
	 * 		The created new element for this entry.
	 */
	public void initTree(ExportEntryProvider<E> provider, IDProvider newElement) {
		_newElement = newElement;
		// The tree receives the parent as it is at this moment and a later setParent does not
		// reach it, so the parent has to be set before this call.
		_updateTree = new UpdateElementTree<>(provider, _entry, _newElement, _localElement, _parent);
	}

	/**
	 * Returns the new element's parent.
	 *
	 * @return The parent of the new new element if exist, otherwise null.
	 */
	public IDProvider getParent() {
		return _parent;
	}

	/**
	 * Sets a new parent element for the updateElementInfo (if the installed feature wants to inject the given element
	 * in another parent).
	 *
	 * @param parent
	 * 		The parent of the new new element.
	 */
	public void setParent(IDProvider parent) {
		_parent = parent;
	}

	/**
	 * Returns the new element for the entry.
	 *
	 * @return The new IDProvider stored in this updateElementInfo.
	 */
	public IDProvider getNewElement() {
		// Set only by initTree, so calling this earlier throws.
		if (_newElement == null) {
			throw new IllegalStateException("NewElement null for element: " + getNodeIdentifier());
		}
		return _newElement;
	}

	/**
	 * Returns the child entries update tree of this entry.
	 *
	 * @return The update tree. Unless method {@link #initTree(ExportEntryProvider, IDProvider)} was called before,
	 * this method throws an {@link IllegalStateException}.
	 */
	public UpdateElementTree<E> getUpdateTree() {
		if (_updateTree == null) {
			throw new IllegalStateException("UpdateElementTree null for element: " + getNodeIdentifier());
		}
		return _updateTree;
	}

	/**
	 * Returns an entry root IDProvider.
	 *
	 * @param store
	 * 		The parent store element.
	 * @param rootReference
	 * 		The root reference.
	 * @return The resolved root IDProvider.
	 */
	public static IDProvider getEntryRoot(final Store store, final ElementReference rootReference) {
		final StoreElement entryRoot;

		// Check whether the given store itself is the requested root
		if (store.getClass().equals(rootReference.getElementClass())) {
			entryRoot = store;
		} else {
			@SuppressWarnings("unchecked")
			final Class<? extends DefaultStoreElement> rootClass = (Class<? extends DefaultStoreElement>) rootReference.getElementClass();

			// Checked only when assertions are enabled.
			assert rootClass != null;
			// Only the first child of the requested class is used, and any further ones are
			// ignored.
			entryRoot = (DefaultStoreElement) store.getChildren(rootClass, true).getFirst();

			// A missing root is reported as an argument error naming the requested class.
			if (entryRoot == null) {
				throw new IllegalArgumentException("Root StoreElement not found! (" + rootClass.getName() + ')');
			}
		}
		return (IDProvider) entryRoot;
	}
}
