/*
 * Pairs a store element with one of its revisions for display in a revision tree. The icon and the
 * element's Type are computed on first request and cached for the wrapper's lifetime. Identity
 * depends only on the element and the revision.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.storage.Revision;

import javax.swing.Icon;

/**
 * This class implements a Wrapper around revisions to show them in the dialogs tree.
 */
public abstract class AbstractRevisionWrapper implements RevisionWrapper {

	private IDProvider _element;
	private Revision _revision;
	/**
	 * Both caches start null and are filled by their getters; since the element never changes,
	 * they are never recomputed.
	 */
	private Type _type;
	private Icon _icon;

	/**
	 * Creates a new revision wrapper.
	 * @param element the element
	 * @param revision the revision
	 */
	public AbstractRevisionWrapper(final IDProvider element, final Revision revision) {
		_element = element;
		_revision = revision;
	}

	@Override
	public IDProvider getElement() {
		return _element;
	}

	@Override
	public final Icon getIcon() {
		if (_icon == null) {
			_icon = AccessChildTreeModel.getIconForStoreElement(_element);
		}
		return _icon;
	}

	@Override
	public Revision getRevision() {
		return _revision;
	}

	@Override
	public final Type getType() {
		if (_type == null) {
			_type = _getType();
		}
		return _type;
	}

	/**
	 * The first matching instanceof wins, so the order only matters for an element that implements
	 * several of these types; anything matching none, such as a plain folder, yields UNKNOWN.
	 */
	private Type _getType() {
		if (_element instanceof Page) {
			return Type.PAGE;
		} else if (_element instanceof Body) {
			return Type.BODY;
		} else if (_element instanceof Section) {
			return Type.SECTION;
		} else if (_element instanceof PageRef) {
			return Type.PAGEREF;
		} else if (_element instanceof Media) {
			return Type.MEDIA;
		} else if (_element instanceof Template) {
			return Type.TEMPLATE;
		} else if (_element instanceof Dataset) {
			return Type.DATASET;
		} else {
			return Type.UNKNOWN;
		}
	}

	@Override
	public int hashCode() {
		// Hashing is consistent with equals because both use only element and revision. Both must
		// be non-null, since their hashCode is called directly.
		return _element.hashCode() ^ _revision.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof AbstractRevisionWrapper) {
			final AbstractRevisionWrapper wrapper = (AbstractRevisionWrapper) obj;
			// Any AbstractRevisionWrapper subclass qualifies, so wrappers of different concrete
			// classes for the same element and revision are equal.
			return _element.equals(wrapper.getElement()) && _revision.equals(wrapper.getRevision());
		}
		return false;
	}

}
