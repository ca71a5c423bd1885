/*
 * Draws each group tree row as a checkbox icon that mirrors the node's state next to the group
 * name, or as a name alone for groups that cannot be selected. A single panel, label and checkbox
 * are reused for every row and refilled on each call. An inherited state is resolved by walking up
 * to the nearest ancestor whose state is not INHERITED. The renderer registers as a property
 * listener on whichever tree it last rendered and moves that registration when the tree changes,
 * so the label colour is refreshed when "editable" changes.
 */
package de.galbevo.firstspirit.service.permission.gui;

import de.galbevo.firstspirit.service.permission.PermissionGuiEditor;
import de.galbevo.firstspirit.service.permission.groups.Group;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Implementation der Schnittstelle TreeCellRenderer, welche die Editierbarkeit von
 * Cells in gewuenschter Weise implementiert.
 * 
 */
public class GroupTreeCellRenderer implements TreeCellRenderer, PropertyChangeListener {

    /**
     * The label-panel.
     */
    private JPanel _panel = null;

    /**
     * The label.
     */
    private JLabel _label = null;

    /**
     * The checkbox.
     */
    private GroupTreeCheckBox _cb = null;

    /**
     * The permission editor this renderer is used for.
     */
    private PermissionGuiEditor _permissionEditor = null;
    
    /**
     * The tree the renderer is currently registered on; it is null before the first render.
     */
    private JTree _tree;

    /**
     * Creates a new GroupTreeCellRenderer for a given permission editor.
     * @param editor the permission editor
     */
    public GroupTreeCellRenderer(final PermissionGuiEditor editor) {
        _permissionEditor = editor;
        _panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        _panel.setOpaque(false);
        _label = new JLabel();
        _cb = new GroupTreeCheckBox();
    }

    /**
     * {@inheritDoc}
     */
    public Component getTreeCellRendererComponent(
        final JTree tree, final Object value,
        final boolean selected, final boolean expanded,
        final boolean leaf, final int row, final boolean hasFocus) {
        
        // Called on every render; the renderer is registered as a listener only once per tree.
        if (_tree != tree) {
            // Detaching from the old tree first means only one tree at a time sends property
            // events to this renderer.
            if (_tree != null) {
                _tree.removePropertyChangeListener(this);
            }
            _tree = tree;
            _tree.addPropertyChangeListener(this);
        }
        // The panel is shared by all rows, so this row's components are added to an empty panel.
        _panel.removeAll();
        if (value instanceof GroupTreeNode) {
            final GroupTreeNode node = (GroupTreeNode) value;
            final Group group = node.getGroup();
           
            // The colour is recomputed for every row from the current flags of the permission
            // editor.
            setLabelForeground();
            
            if (group.hasId() && group.isSelectable()) {
                final int state = node.getState();

                // Example: a node that is INHERITED, with an INHERITED parent and a DESELECTED
                // grandparent, stops at the grandparent and keeps INHERITED_DESELECTED. A SELECTED
                // grandparent would give INHERITED_SELECTED.
                if (state == GroupTreeNode.INHERITED) {
                    GroupTreeNode parent = (GroupTreeNode) node.getParent();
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
                _label.setText(group.getName());
                _panel.add(_cb);
                _panel.add(_label);
                return _panel;
            } else {
                _label.setText(group.getName());
                return _label;
            }
        } else {
            // A value that is not a GroupTreeNode is shown as its class name, "@" and its hash
            // code.
            _label.setText(value.getClass().getName() + "@" + value.hashCode());
            return _label;
        }
    }
    
    private void setLabelForeground() {
        // The text is black only when the editor is locked and not inheriting; all other cases
        // give light gray, matching the editor's rule.
        if (_permissionEditor.isLocked()) {
            if (!_permissionEditor.inherits()) {
                _label.setForeground(Color.black);
            } else {
                _label.setForeground(Color.lightGray);
            }
        } else {
            _label.setForeground(Color.lightGray);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (_tree == evt.getSource() && "editable".equals(evt.getPropertyName())) {
            setLabelForeground();
        }
    }
    

}
