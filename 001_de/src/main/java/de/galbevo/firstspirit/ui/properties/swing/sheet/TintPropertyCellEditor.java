package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.common.ActionCallback;
import de.galbevo.firstspirit.ui.common.swing.ColorIcon;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A property editor/visualizer for a {@code Tint} property: shows the color, a click opens a
 * color chooser; choosing a color commits it.
 */
public class TintPropertyCellEditor implements PropertyCellEditor<PropertiesModel.Tint> {

  private ActionCallback _callback = new ActionCallback.Adapter();
  private JButton _button;
  private Color _value;
  private boolean _editable;
  /**
   * Used as the title of the color chooser dialog.
   */
  private String _label;

  @Override
  public void load(final PropertiesModel.Tint property) {
    _value = property.getColor();
    _editable = property.isEditable();
    _label = property.getLabel();
  }

  @Override
  public void store(final PropertiesModel.Tint property) {
    property.setColor(_value);
  }

  @Override
  public void setActionCallback(final ActionCallback callback) {
    _callback = callback == null ? new ActionCallback.Adapter() : callback;
  }

  @Override
  public JComponent getCellEditorComponent() {
    if (_button == null) {
      _button = new JButton();
      _button.setHorizontalAlignment(JButton.LEFT);
      _button.setContentAreaFilled(false);
      _button.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          // Modal; returns null when the chooser is cancelled.
          final Color color = JColorChooser.showDialog(_button, _label, _value);
          if (color != null) {
            _value = color;
            // Updated at once, so the button shows the new color without being fetched again.
            update(_button);
            _callback.onCommit();
          } else {
            _callback.onCancel();
          }
        }
      });
    }
    // Refreshed on every call, since load may have changed the value since the last one.
    update(_button);
    _button.setEnabled(_editable);
    return _button;
  }

  @Override
  public void stopEditing() {
    // a chosen color is committed right away
    _callback.onCancel();
  }

  @Override
  public JComponent getCellVisualizerComponent() {
    final JLabel label = new JLabel();
    update(label);
    return label;
  }

  private void update(final JLabel label) {
    label.setIcon(createIcon());
    // A null color shows no text, and the icon is given the null color as well.
    label.setText(_value != null ? FsColors.toHexString(_value) : "");
  }

  /**
   * Same as for the label; JLabel and JButton share no setter for icon and text.
   */
  private void update(final JButton button) {
    button.setIcon(createIcon());
    button.setText(_value != null ? FsColors.toHexString(_value) : "");
  }

  private ColorIcon createIcon() {
    final ColorIcon icon = new ColorIcon();
    icon.setColor(_value);
    return icon;
  }
}
