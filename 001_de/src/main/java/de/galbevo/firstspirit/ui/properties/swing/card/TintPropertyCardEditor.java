package de.galbevo.firstspirit.ui.properties.swing.card;

import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.common.swing.ColorIcon;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;

/**
 * Card editor for a {@code Tint} property: a button showing the color, which opens a color chooser.
 */
public class TintPropertyCardEditor implements PropertyCardEditor<PropertiesModel.Tint> {

    private final JButton _button = new JButton();
    private final ColorIcon _icon = new ColorIcon();
    private PropertiesModel.Tint _node;
    private Color _color;

    public TintPropertyCardEditor() {
        _button.setHorizontalAlignment(JButton.LEFT);
        _button.setIcon(_icon);
        _button.addActionListener(e -> {
            // A cancelled chooser returns null, which leaves the color unchanged.
            final Color color = JColorChooser.showDialog(_button, _node.getLabel(), _color);
            if (color != null) {
                setColor(color);
            }
        });
    }

    private void setColor(final Color color) {
        _color = color;
        _icon.setColor(color);
        // A null color shows as empty text.
        _button.setText(color != null ? FsColors.toHexString(color) : "");
        _button.repaint();
    }

    @Override
    public void load(final PropertiesModel.Tint node) {
        _node = node;
        setColor(node.getColor());
        // Only the node's editable state counts on load.
        _button.setEnabled(node.isEditable());
    }

    @Override
    public void save() {
        if (_node != null && _node.isEditable()) {
            // Saves the chosen color, which stays null if the node had none and nothing was
            // picked.
            _node.setColor(_color);
        }
    }

    @Override
    public JComponent getComponent() {
        return _button;
    }

    @Override
    public void setEditable(final boolean editable) {
        // Needs a loaded node; the node's own editable state always wins over the argument.
        _button.setEnabled(editable && _node.isEditable());
    }
}
