package de.galbevo.firstspirit.ui.properties.swing.card;

import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Card editor for an {@code Option} property: radio buttons or a combo box, as the property
 * prefers.
 */
public class OptionPropertyCardEditor implements PropertyCardEditor<PropertiesModel.Option> {

    private PropertiesModel.Option _node;
    private JComponent _component;
    private JComboBox<PropertiesModel.Choice> _comboBox;
    private final Map<PropertiesModel.Choice, JRadioButton> _radioButtons = new LinkedHashMap<PropertiesModel.Choice, JRadioButton>();

    @Override
    public void load(final PropertiesModel.Option node) {
        _node = node;
        if (node.getPreferredStyle() == PropertiesModel.Option.Style.RADIO) {
            final JPanel panel = new JPanel();
            panel.setOpaque(false);
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            final ButtonGroup group = new ButtonGroup();
            _radioButtons.clear();
            // A null combo box tells save and setEditable that the radio buttons are in use.
            _comboBox = null;
            for (final PropertiesModel.Choice choice : node.getChoices()) {
                final JRadioButton button = new JRadioButton(choice.getLabel());
                button.setOpaque(false);
                // A selected choice that is not in the list leaves every button unselected; the
                // group keeps the selection exclusive.
                button.setSelected(choice.equals(node.getSelected()));
                group.add(button);
                panel.add(button);
                _radioButtons.put(choice, button);
            }
            _component = panel;
        } else {
            _comboBox = new JComboBox<PropertiesModel.Choice>();
            if (!node.isStrict()) {
                // A non-strict option gets a leading null entry, so that no choice can be
                // selected.
                _comboBox.addItem(null);
            }
            for (final PropertiesModel.Choice choice : node.getChoices()) {
                _comboBox.addItem(choice);
            }
            _comboBox.setSelectedItem(node.getSelected());
            _comboBox.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                                                              final boolean isSelected, final boolean cellHasFocus) {
                    // The null entry is rendered as a space, which keeps its row at normal height.
                    final Object label = value instanceof PropertiesModel.Choice ? ((PropertiesModel.Choice) value).getLabel() : " ";
                    return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
                }
            });
            _component = _comboBox;
        }
        // Enables the controls as far as the node allows.
        setEditable(true);
    }

    @Override
    public void save() {
        if (_node == null || !_node.isEditable()) {
            return;
        }
        if (_comboBox != null) {
            // Stores null when the blank entry of a non-strict option is selected.
            _node.setSelected((PropertiesModel.Choice) _comboBox.getSelectedItem());
        } else {
            for (final Map.Entry<PropertiesModel.Choice, JRadioButton> entry : _radioButtons.entrySet()) {
                // If no button is selected, the node's selection is left unchanged.
                if (entry.getValue().isSelected()) {
                    _node.setSelected(entry.getKey());
                }
            }
        }
    }

    @Override
    public JComponent getComponent() {
        return _component;
    }

    @Override
    public void setEditable(final boolean editable) {
        // Needs a loaded node; the node's own editable state always wins over the argument.
        final boolean enabled = editable && _node.isEditable();
        if (_comboBox != null) {
            _comboBox.setEnabled(enabled);
        }
        for (final JRadioButton button : _radioButtons.values()) {
            button.setEnabled(enabled);
        }
    }
}
