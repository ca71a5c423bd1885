package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.firstspirit.ui.common.ActionCallback;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import java.awt.FlowLayout;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A property editor/visualizer for a {@code Time} property, a duration in milliseconds, edited as
 * days, hours and minutes.
 */
public class TimePropertyCellEditor implements PropertyCellEditor<PropertiesModel.Time> {

  private ActionCallback _callback = new ActionCallback.Adapter();
  private JPanel _panel;
  private JSpinner _days;
  private JSpinner _hours;
  private JSpinner _minutes;
  /**
   * Duration in milliseconds; only whole minutes are shown and edited.
   */
  private long _value;
  private boolean _editable;

  @Override
  public void load(final PropertiesModel.Time property) {
    _value = property.getTime();
    _editable = property.isEditable();
  }

  @Override
  public void store(final PropertiesModel.Time property) {
    property.setTime(_value);
  }

  @Override
  public void setActionCallback(final ActionCallback callback) {
    _callback = callback == null ? new ActionCallback.Adapter() : callback;
  }

  @Override
  public JComponent getCellEditorComponent() {
    if (_panel == null) {
      // Days are unbounded, hours run 0 to 23 and minutes 0 to 59, so each whole-minute duration
      // has exactly one form.
      _days = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
      _hours = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
      _minutes = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
      _panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
      _panel.setOpaque(false);
      _panel.add(_days);
      _panel.add(new JLabel("d"));
      _panel.add(_hours);
      _panel.add(new JLabel("h"));
      _panel.add(_minutes);
      _panel.add(new JLabel("min"));
    }
    // Example: 184,500,000 ms gives 2 days, 51 % 24 = 3 hours and 3,075 % 60 = 15 minutes.
    _days.setValue((int) TimeUnit.MILLISECONDS.toDays(_value));
    _hours.setValue((int) (TimeUnit.MILLISECONDS.toHours(_value) % 24));
    _minutes.setValue((int) (TimeUnit.MILLISECONDS.toMinutes(_value) % 60));
    _days.setEnabled(_editable);
    _hours.setEnabled(_editable);
    _minutes.setEnabled(_editable);
    return _panel;
  }

  @Override
  public void stopEditing() {
    // There is nothing to read if the spinners were never built or the value is read-only.
    if (_panel == null || !_editable) {
      _callback.onCancel();
      return;
    }
    // Seconds and milliseconds of the loaded value are not in the spinners. Such a value differs
    // from this sum and is committed rounded down to whole minutes.
    final long value = TimeUnit.DAYS.toMillis((Integer) _days.getValue())
        + TimeUnit.HOURS.toMillis((Integer) _hours.getValue())
        + TimeUnit.MINUTES.toMillis((Integer) _minutes.getValue());
    // An unchanged value cancels instead of committing.
    if (value != _value) {
      _value = value;
      _callback.onCommit();
    } else {
      _callback.onCancel();
    }
  }

  @Override
  public JComponent getCellVisualizerComponent() {
    return new JLabel(format(_value));
  }

  /**
   * Formats a duration as e.g. "2d 3h 15min".
   */
  static String format(final long millis) {
    final long days = TimeUnit.MILLISECONDS.toDays(millis);
    final long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
    final long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
    return days + "d " + hours + "h " + minutes + "min";
  }
}
