package de.galbevo.firstspirit.generate.docgroup;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * wrapper class for PageRefFolder
 */
public class FolderWrapper extends ElementWrapper {

	private final PageRefFolder _folder;
	private final int _folderIndex;
	private boolean _pageFirst;
	private List<ElementWrapper> _childList;

	public FolderWrapper(final FolderWrapper parent, final PageRefFolder folder, final int depth, final int index, final int folderIndex) {
		super(parent, depth, index);
		// Page-first order is copied from the parent once, at construction. The root has no parent
		// and starts with false.
		if (parent != null) _pageFirst = parent.getPageFirst();
		_folder = folder;
		_folderIndex = folderIndex;
	}


	/**
	 * get folder index (index within folder)
	 */
	public int getFolderIndex() {
		return _folderIndex;
	}


	/**
	 * set pages first order in folder
	 */
	public void setPageFirst(final boolean value) {
		// The cached list is dropped only when the value changes, so the next getChilds rebuilds
		// it in the new order. Child wrappers built earlier keep the value they copied.
		if (value != _pageFirst) {
			_pageFirst = value;
			_childList = null;
		}
	}

	/**
	 * return true if pages are sorted before folders
	 */
	public boolean getPageFirst() {
		return _pageFirst;
	}


	/**
	 * documentgroup, I am part of
	 */
	public DocumentGroup getDocumentGroup() {
		return getParent().getDocumentGroup();
	}

	/**
	 * wrapped store element is the folder (PageRefFolder)
	 */
	public StoreElement getNode() {
		return _folder;
	}

	/**
	 * Am i a folder? Yes
	 */
	public boolean isFolder() {
		return true;
	}

	/**
	 * Am i a page reference? No
	 */
	public boolean isPageRef() {
		return false;
	}

	/**
	 * get comment for folder
	 */
	public String getComment(final Language language) {
		final FolderLangSpec spec = _folder.getFolderLangSpec(language);
		return spec != null ? spec.getComment() : "";
	}

	/**
	 * get label for folder
	 */
	public String getLabel(final Language language) {
		final FolderLangSpec spec = _folder.getFolderLangSpec(language);
		return spec != null ? spec.getLabel() : "";
	}

	/**
	 * get list of children (for folders depending on _pageFirst order pages/folders)
	 */
	public final List<ElementWrapper> getChilds() {
		if (_childList == null) {
			// Built lazily, then cached as unmodifiable until setPageFirst changes the order.
			_childList = Collections.unmodifiableList(constructChildList());
		}
		return _childList;
	}


	/**
	 * Construct list of children, This
	 * method is called lazily by getChilds
	 */
	protected ArrayList<ElementWrapper> constructChildList() {
		final ArrayList<ElementWrapper> childList = new ArrayList<>();

		if (getPageFirst()) {
			for (final PageRef pageRef : getNode().getChildren(PageRef.class)) {
				// The index is the position in the combined list, so pages take 0..n-1 when they
				// come first.
				childList.add(new PageRefWrapper(this, pageRef, getDepth() + 1, childList.size()));
			}
		}

		// folderIndex counts folders only. Example: with two pages first, the first folder has
		// index 2 but folderIndex 0.
		int folderIndex = 0;
		for (final PageRefFolder folder : getNode().getChildren(PageRefFolder.class)) {
			childList.add(new FolderWrapper(this, folder, getDepth() + 1, childList.size(), folderIndex++));
		}

		if (!getPageFirst()) {
			for (final PageRef pageRef : getNode().getChildren(PageRef.class)) {
				childList.add(new PageRefWrapper(this, pageRef, getDepth() + 1, childList.size()));
			}
		}

		return childList;
	}


	/**
	 * the subtree contains uid?
	 */
	public boolean contains(final String ref) {
		// Depth-first search that returns on the first match.
		for (final ElementWrapper wrapper : getChilds()) {
			if (wrapper.contains(ref)) {
				return true;
			}
		}
		return false;
	}



	/**
	 * append section number to buffer
	 * 
	 * @param buffer target buffer
	 */
	public void getSection(final StringBuffer buffer) {
		// Uses the folder-only index, so the section number does not shift when pages sit before
		// the folder.
		if (!getParent().isRoot()) {
			getParent().getChapter(buffer);
			buffer.append('.');
		}
		buffer.append(getFolderIndex() + 1);
	}


	/**
	 * print folder document (recursively)
	 */
	public void print(final AbstractGenerationContext genContext) throws IOException {
		// Matched by popContext in finally, so the stack stays balanced if a child throws.
		genContext.pushContext(FOLDER_VARIABLE, this);

		try {
			// set node and depth variable
			genContext.setVariableValue(NODE_VARIABLE, this);
			// Set after the push, so the values belong to this folder's context frame.
			genContext.setVariableValue(DEPTH_VARIABLE, getDepth());

			// render PREFIX
			renderPrefix(genContext.getEvaluator());

			// render childs (recursively)
			for (final ElementWrapper wrapper : getChilds()) {
				wrapper.print(genContext);
			}

			// render SUFFIX
			renderSuffix(genContext.getEvaluator());
		} finally {
			genContext.popContext();
		}
	}

}
