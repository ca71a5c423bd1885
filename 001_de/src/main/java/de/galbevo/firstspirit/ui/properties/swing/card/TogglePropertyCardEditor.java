package de.galbevo.firstspirit.ui.properties.swing.card;

import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Card editor for a {@code Toggle} property: a check box labelled with the property; the editors
 * of the toggle's children are editable only while it is selected.
 */
public class TogglePropertyCardEditor implements PropertyCardEditor<PropertiesModel.Toggle>, Fosterer {

    private final JCheckBox _checkBox = new JCheckBox();
    private final List<PropertyCardEditor> _children = new ArrayList<PropertyCardEditor>();
    private PropertiesModel.Toggle _node;
    /**
     * Editability set from outside. The children are editable only while this is true and the box
     * is selected.
     */
    private boolean _editable = true;

    public TogglePropertyCardEditor() {
        _checkBox.setOpaque(false);
        _checkBox.addActionListener(e -> updateChildren());
    }

    @Override
    public void load(final PropertiesModel.Toggle node) {
        _node = node;
        _checkBox.setText(node.getLabel());
        _checkBox.setSelected(node.isSelected());
        _checkBox.setEnabled(node.isEditable());
        // setSelected fires no action event, so the children are updated here by hand.
        updateChildren();
    }

    @Override
    public void save() {
        if (_node != null && _node.isEditable()) {
            _node.setSelected(_checkBox.isSelected());
        }
    }

    @Override
    public JComponent getComponent() {
        return _checkBox;
    }

    @Override
    public void setEditable(final boolean editable) {
        _editable = editable;
        // _node is read without a check, so load must come first.
        _checkBox.setEnabled(editable && _node.isEditable());
        updateChildren();
    }

    @Override
    public void foster(final List<PropertyCardEditor> editors) {
        // Replaces any earlier children. Their editability follows this toggle at once.
        _children.clear();
        _children.addAll(editors);
        updateChildren();
    }

    private void updateChildren() {
        for (final PropertyCardEditor child : _children) {
            child.setEditable(_editable && _checkBox.isSelected());
        }
    }
}
