/*
 * Renders permission list entries, which are group id strings. Each entry gets an icon showing
 * whether the id is allowed, forbidden or both, and its text is the group's name. The constructor
 * copies the ids from the allowed and forbidden group arrays. Rendering then checks each value
 * against both lists and looks up its name in the root.
 */
package de.galbevo.firstspirit.service.permission.gui;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.service.permission.groups.Group;
import de.galbevo.firstspirit.service.permission.groups.GroupRoot;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Cellrenderer fuer die Permissionlist.
 * 
 */
public class PermissionListCellRenderer extends DefaultListCellRenderer { 

	private GroupRoot _root = null;
	private List<String> _allowedNames = null;
	private List<String> _forbiddenNames = null;
	private JLabel _label = null;

	/**
	 * groups[0] holds the allowed groups and groups[1] the forbidden ones, so the array needs at
	 * least two rows.
	 */
	public PermissionListCellRenderer(final GroupRoot root, final Group[][] groups) {
		this._allowedNames = new ArrayList<String>();
		this._forbiddenNames = new ArrayList<String>();
		this._label = new JLabel();
		this._label.setOpaque(false);
		this._root = root;
		final Group[] allowed = groups[0];
		
		for (int i = 0; i < allowed.length; i++) {
			final Group group = allowed[i];
			this._allowedNames.add(group.getId());
		}
		final Group[] forbidden = groups[1];
		
		for (int i = 0; i < forbidden.length; i++) {
			final Group group = forbidden[i];
			this._forbiddenNames.add(group.getId());
		}
	}

	public Component getListCellRendererComponent(
		final JList list, final Object value,
		final int index, final boolean isSelected,
		final boolean cellHasFocus) {
        
        // The shared label's icon is cleared so that an id in neither list shows no icon rather
        // than the previous row's icon.
        this._label.setIcon(null);
        String name = null;
        if (value instanceof String) {
            final String id = (String) value;
            // An id in both lists gets the error icon instead of either the allowed or the
            // forbidden one.
            if (_allowedNames.contains(id) && _forbiddenNames.contains(id)) {
                _label.setIcon(IconLibrary.permError);
            } else if (_allowedNames.contains(id)) {
                _label.setIcon(IconLibrary.permAllowed);
            } else if (_forbiddenNames.contains(id)) {
                _label.setIcon(IconLibrary.permNotAllowed);
            }
            // If the root has no group for the id, the id itself is shown as the text.
            final Group group = _root.getGroupById(id);
            if (group != null) {
                name = group.getName();
            } else {
                name = (String) value;
            }
        }
        
        // A value that is not a String leaves the name null, so the label shows no text.
        _label.setText(name);
        return _label;
    }
}
