package de.galbevo.firstspirit.service.permission.gui;

import de.galbevo.firstspirit.service.permission.groups.Group;
import de.galbevo.firstspirit.service.permission.groups.GroupRoot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * Implementation eines ListModels fuer die Permission-Liste.
 * 
 */
public class PermissionListModel implements ListModel {

	private List<String> _names = null;

	/**
	 * Ein neues Permissionlistmodel mit den sortierten Ids aller Gruppen,
	 * die eine Id besitzen.
	 * 
	 * @param root ALle moeglichen Gruppen
	 */
	public PermissionListModel(final GroupRoot root) {
		super();
		// Holds ids only for groups that have one, sorted so that the list order is stable.
		this._names = new ArrayList<String>();
		final List<Group> childs = root.getAllChildren();
		for (final Group group : childs) {
			if (group.hasId()) {
				this._names.add(group.getId());
			}
		}
		Collections.sort(this._names);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSize() {
		return this._names.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getElementAt(final int index) {
		return this._names.get(index);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addListDataListener(final ListDataListener l) {
		//NOP
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeListDataListener(final ListDataListener l) {
		//NOP
	}
}
