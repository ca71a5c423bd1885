package de.galbevo.firstspirit.generate.docgroup;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.parser.Printable;

import java.io.IOException;
import java.util.List;

/**
 * abstract base class for root, folder and pageref wrapper
 */
public abstract class ElementWrapper {

	/** global variable name definitions */
	public static final String FOLDER_VARIABLE = "#docFolder";
	/**
	 * Names under which the wrappers and the depth are stored as variables while printing.
	 */
	public static final String NODE_VARIABLE = "#docNode";
	public static final String DEPTH_VARIABLE = "#depth";
	public static final String DOCGROUP_VARIABLE = "#docGroup";

	/**
	 * The root has depth 0 and each child level adds 1.
	 */
	private final int _depth;
	private final FolderWrapper _parent;
	/**
	 * Zero-based position in the parent's child list, counting pages and folders together.
	 */
	private final int _index;
	private boolean _selected;


	/**
	 * constructor
	 * 
	 * @param parent parent folder
	 * @param depth depth distance from root
	 * @param index index position within parent
	 */
	ElementWrapper(final FolderWrapper parent, final int depth, final int index) {
		_depth = depth;
		_parent = parent;
		_index = index;
	}

	/**
	 * documentgroup whe wrapper is part of
	 */
	public DocumentGroup getDocumentGroup() {
		// Delegates upward until RootWrapper, which overrides this and returns its own group, so
		// every wrapper needs a root ancestor.
		return getParent().getDocumentGroup();
	}

	/**
	 * node wrapped
	 */
	public abstract StoreElement getNode();

	/**
	 * Am i a root?
	 */
	public boolean isRoot() {
		return false;
	}

	/**
	 * is element selected
	 */
	public boolean isSelected() {
		return _selected;
	}

	/**
	 * set selectes state
	 */
	public void setSelected(final boolean value) {
		_selected = value;
	}

	/**
	 * node depth (the root has depth=0)
	 */
	public int getDepth() {
		return _depth;
	}

	/**
	 * index position within parent folder
	 */
	public int getIndex() {
		return _index;
	}

	/**
	 * get parent folder
	 */
	public FolderWrapper getParent() {
		return _parent;
	}

	/**
	 * get root wrapper
	 */
	public ElementWrapper getRoot() {
		// Only the root has a null parent.
		if (_parent == null) {
			return this;
		}
		// Walk the parent chain up to the topmost wrapper.
		ElementWrapper actual = _parent;
		while (actual.getParent() != null) {
			actual = actual.getParent();
		}
		return actual;
	}


	/**
	 * get chapter, the section number (i.e. 2.3.5), the <code>depth</code>
	 * must be added to get the full section number.
	 */
	public String getChapter() {
		final StringBuffer result = new StringBuffer();
		getChapter(result);
		return result.toString();
	}

	/**
	 * append chapter number to buffer
	 * @param buffer buffer to append chapter number to
	 */
	public void getChapter(StringBuffer buffer) {
		// Recursion stops at the root because the root adds no number. Example: the third child of
		// the second top-level element gives "2.3". A null parent would fail here, so RootWrapper
		// overrides this method.
		if (!_parent.isRoot()) {
			_parent.getChapter(buffer);
			buffer.append('.');
		}
		// Chapter numbers are one-based.
		buffer.append(_index + 1);
	}

	/**
	 * get section number (appended to chapter depending on depth) for section
	 */
	public String getSection() {
		final StringBuffer result = new StringBuffer();
		getSection(result);
		return result.toString();
	}

	/**
	 * get section number (appended to chapter depending on depth) to buffer
	 * @param buffer target buffer
	 */
	public void getSection(final StringBuffer buffer) {}

	/**
	 * render template variable PREFIX
	 */
	void renderPrefix(final Evaluator evaluator) throws IOException {
		render(evaluator, "PREFIX");
	}
	/**
     * render template variable SUFFIX
     */
	void renderSuffix(final Evaluator evaluator) throws IOException {
		render(evaluator, "SUFFIX");
	}

	private void render(final Evaluator evaluator, final String varName) throws IOException {
		// Only Printable values are printed; a missing variable or any other type is skipped
		// without error.
		final Object value = evaluator.getContext().getVariableValue(varName);
		if (value instanceof Printable) {
			evaluator.pushContext(varName, "document group "
					+ varName + " template");
			// Popping in finally keeps the evaluator's context stack balanced even if printing
			// throws.
			try {
				evaluator.print(value);
			} finally {
				evaluator.popContext();
			}
		}
	}


	/**
	 * am i a folder reference?
	 */
	public abstract boolean isFolder();

	/**
	 * am i a reference to a page?
	 */
	public abstract boolean isPageRef();

	/**
	 * get child wrappers
	 */
	public abstract List getChilds();


	/**
	 * get comment for language
	 */
	public abstract String getComment(final Language language);

	/**
	 * get label for language
	 */
	public abstract String getLabel(final Language language);

	/**
	 * the subtree contains uid?
	 */
	public abstract boolean contains(final String id);

	/**
	 * print node
	 */
	public abstract void print(final AbstractGenerationContext genContext) throws IOException;

}
