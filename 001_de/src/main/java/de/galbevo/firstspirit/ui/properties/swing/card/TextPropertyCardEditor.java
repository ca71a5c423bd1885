package de.galbevo.firstspirit.ui.properties.swing.card;

import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Card editor for a {@code Text} property: a text field for a preferred height of 1, otherwise
 * a text area (with that many rows; 0 lets it fill the available height).
 */
public class TextPropertyCardEditor implements PropertyCardEditor<PropertiesModel.Text> {

    private PropertiesModel.Text _node;
    private JTextComponent _field;
    private JComponent _component;

    @Override
    public void load(final PropertiesModel.Text node) {
        _node = node;
        // The field kind is fixed by the first loaded node's height; later loads reuse it whatever
        // their height.
        if (_field == null) {
            final int height = node.getPreferredHeight();
            if (height == 1) {
                _field = new FsTextField();
                _component = _field;
            } else {
                final FsTextArea area = new FsTextArea();
                // A height of 3 gives 3 rows; 0 or a negative height gets 4 rows.
                area.setRows(height > 1 ? height : 4);
                _field = area;
                _component = new WheelingScrollPane(area);
            }
        }
        _field.setText(node.getText());
        // Editability is taken from each loaded node.
        _field.setEditable(node.isEditable());
    }

    @Override
    public void save() {
        if (_node != null && _node.isEditable()) {
            _node.setText(_field.getText());
        }
    }

    @Override
    public JComponent getComponent() {
        return _component;
    }

    @Override
    public void setEditable(final boolean editable) {
        _field.setEditable(editable && _node.isEditable());
    }
}
