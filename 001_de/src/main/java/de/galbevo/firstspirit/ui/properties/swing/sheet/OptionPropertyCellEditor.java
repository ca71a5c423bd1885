package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.firstspirit.ui.common.ActionCallback;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A property editor/visualizer for an {@code Option} property: a combo box of the choices;
 * selecting a choice commits it. A non-strict option may stay without selection.
 */
public class OptionPropertyCellEditor implements PropertyCellEditor<PropertiesModel.Option> {

  private ActionCallback _callback = new ActionCallback.Adapter();
  private JComboBox<PropertiesModel.Choice> _comboBox;
  private final List<PropertiesModel.Choice> _choices = new ArrayList<PropertiesModel.Choice>();
  private PropertiesModel.Choice _value;
  private boolean _strict;
  private boolean _editable;
  /**
   * True while the combo box is refilled, so the listener ignores selection changes made by this
   * code.
   */
  private boolean _updating;

  @Override
  public void load(final PropertiesModel.Option property) {
    _choices.clear();
    _choices.addAll(property.getChoices());
    _value = property.getSelected();
    _strict = property.isStrict();
    _editable = property.isEditable();
  }

  @Override
  public void store(final PropertiesModel.Option property) {
    property.setSelected(_value);
  }

  @Override
  public void setActionCallback(final ActionCallback callback) {
    _callback = callback == null ? new ActionCallback.Adapter() : callback;
  }

  @Override
  public JComponent getCellEditorComponent() {
    if (_comboBox == null) {
      _comboBox = new JComboBox<PropertiesModel.Choice>();
      _comboBox.setRenderer(new ChoiceRenderer());
      _comboBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          if (!_updating) {
            // null when the empty entry of a non-strict option is picked.
            _value = (PropertiesModel.Choice) _comboBox.getSelectedItem();
            _callback.onCommit();
          }
        }
      });
    }
    // Removing, adding and selecting items can fire action events. Without the flag, a refill
    // would overwrite _value and commit.
    _updating = true;
    try {
      _comboBox.removeAllItems();
      // A leading null entry lets a non-strict option go back to no selection.
      if (!_strict) {
        _comboBox.addItem(null);
      }
      for (final PropertiesModel.Choice choice : _choices) {
        _comboBox.addItem(choice);
      }
      _comboBox.setSelectedItem(_value);
    } finally {
      _updating = false;
    }
    _comboBox.setEnabled(_editable);
    return _comboBox;
  }

  @Override
  public void stopEditing() {
    // a selection is committed right away
    _callback.onCancel();
  }

  @Override
  public JComponent getCellVisualizerComponent() {
    // Text of the chosen choice, or empty with no selection.
    return new JLabel(_value != null ? _value.getLabel() : "");
  }

  private static class ChoiceRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                                                  final boolean isSelected, final boolean cellHasFocus) {
      // A space rather than an empty text, so the null row keeps the height of the other rows.
      final Object label = value instanceof PropertiesModel.Choice ? ((PropertiesModel.Choice) value).getLabel() : " ";
      return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
    }
  }
}
