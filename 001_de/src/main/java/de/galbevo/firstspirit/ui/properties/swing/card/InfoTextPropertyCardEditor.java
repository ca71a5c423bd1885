package de.galbevo.firstspirit.ui.properties.swing.card;

import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Card editor for an {@code InfoText} property: shows its text and icon, nothing to edit.
 */
public class InfoTextPropertyCardEditor implements PropertyCardEditor<PropertiesModel.InfoText> {

    private final JLabel _label = new JLabel();

    @Override
    public void load(final PropertiesModel.InfoText node) {
        // Text and icon are set on every load, so a reused editor shows only the latest node.
        _label.setText(node.getText());
        _label.setIcon(node.getIcon());
    }

    @Override
    public void save() {
        // nothing to save
    }

    @Override
    public JComponent getComponent() {
        return _label;
    }

    @Override
    public void setEditable(final boolean editable) {
        // not editable
    }
}
