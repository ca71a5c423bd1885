package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.EventObject;
import java.util.List;

/**
 * Event describing a selection within a group.
 */
public class SelectionEvent extends EventObject {
	private SelectionProvider.Group _group;
	private List<IDProvider> _selection;

	public SelectionEvent(Object source, SelectionProvider.Group group, List<IDProvider> selection) {
		super(source);
		// The group and selection list are stored as given, so a null selection or later changes
		// to the list pass through to listeners.
		_group = group;
		_selection = selection;
	}

	/**
	 * Returns the group the selection is based on.
	 */
	public SelectionProvider.Group getGroup() {
		return _group;
	}

	/**
	 * Returns the selection in the group.
	 */
	public List<IDProvider> getSelection() {
		return _selection;
	}
}
