/*
 * Builds the editing component for group tree rows and cycles a node's state when its checkbox is
 * clicked. getTreeCellEditorComponent stores the node in _lastTreeNode and returns either a
 * checkbox-and-label panel or a plain label. actionPerformed then advances that node's state, and
 * updateState sets the checkbox icon, repaints the tree and notifies the permission editor. A
 * click therefore acts on whichever node the component was last built for. The label colour
 * follows the permission editor's lock and inherit flags and is recomputed when the tree's
 * "editable" property changes.
 */
package de.galbevo.firstspirit.service.permission.gui;

import de.galbevo.firstspirit.service.permission.PermissionGuiEditor;
import de.galbevo.firstspirit.service.permission.groups.Group;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreeCellEditor;

/**
 * Implementation der Schnittstelle TreeCellEditor, welche die Editierbarkeit von
 * Cells in gewuenschter Weise implementiert.
 * 
 */
public class GroupTreeCellEditor implements TreeCellEditor, ActionListener, PropertyChangeListener {

    private JPanel _panel = null;
    private JLabel _label = null;
    private GroupTreeCheckBox _cb = null;
    /**
     * Node the current editor component was built for and the target of checkbox clicks; it stays
     * null until the first call to getTreeCellEditorComponent.
     */
    private GroupTreeNode _lastTreeNode = null;
    private JTree _tree = null;
    private PermissionGuiEditor _permissionEditor = null;

    /**
     * Erzeugt einen neuen GroupTreeCellEditor
     * @param editor Der PermissionGuiEditor fuer den dieser Editor erzeugt wird.
     * @param tree Der Baum fuer den dieser Editor erzeugt wird.
     */
    public GroupTreeCellEditor(final PermissionGuiEditor editor, final JTree tree) {
        _permissionEditor = editor;
        _tree = tree;
        // The editor listens on the tree so that toggling its "editable" property recolours the
        // label through propertyChange.
        _tree.addPropertyChangeListener(this);
        // LEFT alignment with zero gaps places the checkbox directly beside the label, and the
        // non-opaque panel lets the tree background show through.
        _panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        _panel.setOpaque(false);
        _label = new JLabel();
        _cb = new GroupTreeCheckBox();
        // Checkbox clicks come back to this editor's actionPerformed.
        _cb.addActionListener(this);
    }

    /**
     * {@inheritDoc}
     */
    public Component getTreeCellEditorComponent(
        final JTree tree, final Object value,
        final boolean isSelected, final boolean expanded,
        final boolean leaf, final int row) {

        // The one panel is shared by every row, so it is emptied before this row's components are
        // added.
        _panel.removeAll();
        _tree = tree;
        if (value instanceof GroupTreeNode) {
           setLabelForeground();
           
            final GroupTreeNode node = (GroupTreeNode) value;
            final Group group = node.getGroup();
           
            // This must be set before updateState, which reads the state from _lastTreeNode.
            _lastTreeNode = node;
            // Only groups that have an id and are selectable get a checkbox; any other group shows
            // just its name.
            if (group.hasId() && group.isSelectable()) {
                updateState();
                _label.setText(group.getName());
                _panel.add(_cb);
                _panel.add(_label);
                return _panel;
            } else {
                _label.setText(group.getName());
                return _label;
            }
        } else {
            _label.setText(value.getClass().getName() + "@" + value.hashCode());
            return _label;
        }
    }
    
    private void setLabelForeground() {
        // The label is black only when the editor is locked and does not inherit; every other
        // combination, such as locked and inheriting, gives light gray.
        if (_permissionEditor.isLocked() && !_permissionEditor.inherits()) {
            _label.setForeground(Color.black);
        } else {
            _label.setForeground(Color.lightGray);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void cancelCellEditing() {
    }

    /**
     * {@inheritDoc}
     */
    public boolean stopCellEditing() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public Object getCellEditorValue() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCellEditable(final EventObject anEvent) {
        // Any event may start editing, so a click on a row brings up the editor with its checkbox.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean shouldSelectCell(final EventObject anEvent) {
        // Returning false keeps the start of an edit from changing the tree's selection.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void addCellEditorListener(final CellEditorListener l) {
    }

    /**
     * {@inheritDoc}
     */
    public void removeCellEditorListener(final CellEditorListener l) {
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed(final ActionEvent e) {
        // Clicks change nothing while the tree is not editable.
        if (_tree.isEditable()) {
            if (e.getSource() == _cb) {
                if (_lastTreeNode != null) {
                    final int state = _lastTreeNode.getState();
                    // Each click advances the state in a cycle: INHERITED to SELECTED to
                    // DESELECTED and back to INHERITED. Any other value is left as it is, but the
                    // icon is still refreshed.
                    if (state == GroupTreeNode.INHERITED) {
                        _lastTreeNode.setState(GroupTreeNode.SELECTED);
                    } else if (state == GroupTreeNode.SELECTED) {
                        _lastTreeNode.setState(GroupTreeNode.DESELECTED);
                    } else if (state == GroupTreeNode.DESELECTED) {
                        _lastTreeNode.setState(GroupTreeNode.INHERITED);
                    }
                    updateState();
                    // The click script runs only after the new state and icon are in place.
                    _permissionEditor.executeClickScript();
                }
            }
        }
    }

    private void updateState() {
        final int state = _lastTreeNode.getState();
        if (state == GroupTreeNode.INHERITED) {
            // An inherited node takes its icon from the nearest ancestor whose state is not
            // INHERITED. If that ancestor is SELECTED, the icon is INHERITED_SELECTED; otherwise,
            // or when every ancestor up to the root inherits, it stays INHERITED_DESELECTED. For
            // example, an INHERITED parent under a SELECTED grandparent gives INHERITED_SELECTED.
            GroupTreeNode parent = (GroupTreeNode) _lastTreeNode.getParent();
            _cb.setState(GroupTreeCheckBox.INHERITED_DESELECTED);
            while (parent != null) {
                if (parent.getState() != GroupTreeNode.INHERITED) {
                    if (parent.getState() == GroupTreeNode.SELECTED) {
                        _cb.setState(GroupTreeCheckBox.INHERITED_SELECTED);
                    }
                    break;
                } else {
                    parent = (GroupTreeNode) parent.getParent();
                }
            }
        } else if (state == GroupTreeNode.SELECTED) {
            _cb.setState(GroupTreeCheckBox.SELECTED);
        } else if (state == GroupTreeNode.DESELECTED) {
            _cb.setState(GroupTreeCheckBox.DESELECTED);
        }
        // The whole tree is repainted because descendants that inherit may show a different icon
        // after this change.
        _tree.repaint();
        _permissionEditor.stateChanged(new ChangeEvent(this));
    }
    

    /**
     * {@inheritDoc}
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Only an "editable" change on the tree this editor last worked with triggers a recolour.
        if (_tree == evt.getSource() && "editable".equals(evt.getPropertyName())) {
            setLabelForeground();
        }
    }
}
