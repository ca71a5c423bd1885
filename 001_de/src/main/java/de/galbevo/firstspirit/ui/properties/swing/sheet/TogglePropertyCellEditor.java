package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.firstspirit.ui.common.ActionCallback;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A property editor/visualizer for a {@code Toggle} property: a check box; every click commits.
 */
public class TogglePropertyCellEditor implements PropertyCellEditor<PropertiesModel.Toggle> {

  private ActionCallback _callback = new ActionCallback.Adapter();
  private JCheckBox _checkBox;
  private boolean _value;
  private boolean _editable;

  @Override
  public void load(final PropertiesModel.Toggle property) {
    _value = property.isSelected();
    _editable = property.isEditable();
  }

  @Override
  public void store(final PropertiesModel.Toggle property) {
    property.setSelected(_value);
  }

  @Override
  public void setActionCallback(final ActionCallback callback) {
    _callback = callback == null ? new ActionCallback.Adapter() : callback;
  }

  @Override
  public JComponent getCellEditorComponent() {
    if (_checkBox == null) {
      _checkBox = new JCheckBox();
      _checkBox.setOpaque(false);
      _checkBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          // The box has already toggled when the event arrives, so its state is the new value.
          _value = _checkBox.isSelected();
          _callback.onCommit();
        }
      });
    }
    // setSelected fires no action event, so reloading the box commits nothing.
    _checkBox.setSelected(_value);
    _checkBox.setEnabled(_editable);
    return _checkBox;
  }

  @Override
  public void stopEditing() {
    // every change is committed right away
    _callback.onCancel();
  }

  @Override
  public JComponent getCellVisualizerComponent() {
    // A new box on every call, so the shown cell never shares state with the editing box.
    final JCheckBox checkBox = new JCheckBox();
    checkBox.setOpaque(false);
    checkBox.setSelected(_value);
    checkBox.setEnabled(_editable);
    return checkBox;
  }
}
