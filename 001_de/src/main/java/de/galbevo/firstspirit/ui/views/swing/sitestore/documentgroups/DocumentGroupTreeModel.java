package de.galbevo.firstspirit.ui.views.swing.sitestore.documentgroups;

import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.sitestore.DocLink;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Model fuer den Baum.
 */
public class DocumentGroupTreeModel implements TreeModel { // NOSONAR - method's order

	private final DocumentGroup _documentGroup; // NOPMD

	/**
	 * Top-level targets of the group's links, in link order; this order is written back by
	 * store().
	 */
	private final List<IDProvider> _elements; // NOPMD

	private final EventListenerList _eventListenerList; // NOPMD

	private boolean _changed;

	/**
	 * Konstruktor des Modells.
	 *
	 * @param documentGroup Anzugebene Passeinheit
	 */
	public DocumentGroupTreeModel(final DocumentGroup documentGroup) {
		_documentGroup = documentGroup;

		_elements = new ArrayList<IDProvider>();

		_eventListenerList = new EventListenerList(); // NOCHECK
	}

	@Override
	public Object getRoot() {
		return _documentGroup;
	}

	@Override
	public Object getChild(final Object parent, final int index) {
		// The root's children come from the in-memory list, while deeper levels are read live from
		// the store.
		if (_documentGroup.equals(parent)) {
			return _elements.get(index);
		} else if (parent instanceof IDProvider) {
			final List<IDProvider> children = getChildren((IDProvider) parent);
			return children.get(index);
		} else {
			return null;
		}
	}

	@Override
	public int getChildCount(final Object parent) {
		if (_documentGroup.equals(parent)) {
			return _elements.size();
		} else if (parent instanceof IDProvider) {
			final List<IDProvider> children = getChildren((IDProvider) parent);
			return children.size();
		} else {
			return 0;
		}
	}

	@Override
	public boolean isLeaf(final Object node) {
		if (_documentGroup.equals(node)) {
			return false;
		} else if (node instanceof IDProvider) {
			// Folders count as inner nodes even when they have no children.
			return !((IDProvider) node).isFolder();
		} else {
			return true;
		}
	}

	@Override
	public void valueForPathChanged(final TreePath path, final Object newValue) {
		// NOCOM
	}

	@Override
	public int getIndexOfChild(final Object parent, final Object child) {
		if (child instanceof IDProvider) {
			if (_documentGroup.equals(parent)) {
				return _elements.indexOf(child);
			} else if (parent instanceof IDProvider) {
				final List<IDProvider> children = getChildren((IDProvider) parent);
				return children.indexOf(child);
			}
		}

		// Also returned for an unknown child, so callers cannot tell it apart from index 0.
		return 0;
	}

	@Override
	public void addTreeModelListener(final TreeModelListener l) {
		_eventListenerList.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(final TreeModelListener l) {
		_eventListenerList.remove(TreeModelListener.class, l);
	}

	/**
	 * Erzeugt eine gefilterte Liste der Kinder.
	 * @param element Element, dessen Kinder gesucht werden
	 * @return Kinder
	 */
	private List<IDProvider> getChildren(final IDProvider element) {
		final Listable<IDProvider> children = element.getChildren(IDProvider.class);
		return children.toList();
	}

	/**
	 * Laedt die Daten.
	 */
	public void load() {
		_elements.clear();

		// Each link is resolved to its target in the group's own store.
		for (final DocLink docLink : _documentGroup.getChildren(DocLink.class)) {
			final IDProvider element = docLink.getTarget(_documentGroup.getStore());
			_elements.add(element);
		}

		notifyStructureChanged();

		// Reset last because notifyStructureChanged() above sets the flag.
		_changed = false;
	}

	/**
	 * Speichert die Daten.
	 */
	public void store() {
		// All existing links are removed and then recreated from the list, so the stored order
		// follows the list.
		for (final DocLink docLink : _documentGroup.getChildren(DocLink.class)) {
			_documentGroup.removeChild(docLink);
		}

		for (final IDProvider element : _elements) {
			_documentGroup.addLink(element);
		}

		_changed = false;
	}

	/**
	 * Fuegt den Knoten hinzu.
	 * @param element Hinzuzufuegender Knoten
	 * @return Angabe, ob Hinzufuegen eines Knotens erfolgreich war
	 */
	public boolean add(final IDProvider element) {
		// Rejects an element that is already present, or whose ancestor or descendant is already
		// present, so no node appears twice in the tree.
		if (_elements.contains(element)) {
			return false;
		}

		// Comparison uses ids, because ancestors and descendants are distinct objects from the
		// listed ones.
		final Set<Long> ids = new HashSet<Long>();
		for (final IDProvider child : _elements) {
			ids.add(child.getId());
		}

		IDProvider parent = element.getParent();
		while (parent != null) {
			if (ids.contains(parent.getId())) {
				return false;
			}

			parent = parent.getParent();
		}

		// The second argument asks for all descendants, not only direct children.
		for (final IDProvider child : element.getChildren(IDProvider.class, true)) {
			if (ids.contains(child.getId())) {
				return false;
			}
		}

		_elements.add(element);
		notifyStructureChanged();
		return true;
	}

	/**
	 * Entfernt den Knoten.
	 * @param element Zu entfernender Knoten
	 * @throws NoSuchElementException wenn der Knoten nicht enthalten ist
	 */
	public void remove(final IDProvider element) {
		if (_elements.contains(element)) {
			_elements.remove(element);
			notifyStructureChanged();
		} else {
			// Keeps callers from silently removing something never added.
			throw new NoSuchElementException();
		}
	}

	/**
	 * Verschiebt den Knoten nach oben.
	 * @param element Zu verschiebender Knoten
	 */
	public void moveUp(final IDProvider element) {
		final int index = _elements.indexOf(element);
		// For the first element, or one not in the list, the index goes out of range and swap
		// throws.
		Collections.swap(_elements, index, index - 1);
		notifyStructureChanged();
	}

	/**
	 * Verschiebt den Knoten nach unten.
	 * @param element Zu verschiebender Knoten
	 */
	public void moveDown(final IDProvider element) {
		final int index = _elements.indexOf(element);
		// For the last element the index goes one past the end and swap throws.
		Collections.swap(_elements, index, index + 1);
		notifyStructureChanged();
	}

	/**
	 * Benachrichtigt die Listener.
	 */
	private void notifyStructureChanged() {
		_changed = true;

		// Every change reports the whole structure as changed from the root, which collapses and
		// redraws the tree.
		final TreePath treePath = new TreePath(getRoot());
		final TreeModelEvent event = new TreeModelEvent(this, treePath);
		for (final TreeModelListener listener : _eventListenerList.getListeners(TreeModelListener.class)) {
			listener.treeStructureChanged(event);
		}
	}

	/**
	 * Gibt Zurueck, ob Aenderungen vorliegen.
	 * @return Angabe, ob Aenderungen vorliegen
	 */
	public boolean hasChanged() {
		return _changed;
	}

}
