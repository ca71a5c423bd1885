package de.galbevo.firstspirit.ui.properties.swing.card;

import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import java.awt.FlowLayout;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Card editor for a {@code Time} property, a duration in milliseconds, edited as days, hours and
 * minutes.
 */
public class TimePropertCardEditor implements PropertyCardEditor<PropertiesModel.Time> {

    /**
     * Hours and minutes are capped at 23 and 59, because load only ever sets remainders.
     */
    private final JSpinner _days = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    private final JSpinner _hours = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
    private final JSpinner _minutes = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
    private final JPanel _panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private PropertiesModel.Time _node;

    public TimePropertCardEditor() {
        _panel.setOpaque(false);
        _panel.add(_days);
        _panel.add(new JLabel("d"));
        _panel.add(_hours);
        _panel.add(new JLabel("h"));
        _panel.add(_minutes);
        _panel.add(new JLabel("min"));
    }

    @Override
    public void load(final PropertiesModel.Time node) {
        _node = node;
        final long millis = node.getTime();
        // Days counts whole days, hours and minutes keep the remainders: 90,000,000 ms gives 1 d,
        // 1 h, 0 min; seconds are dropped.
        _days.setValue((int) TimeUnit.MILLISECONDS.toDays(millis));
        _hours.setValue((int) (TimeUnit.MILLISECONDS.toHours(millis) % 24));
        _minutes.setValue((int) (TimeUnit.MILLISECONDS.toMinutes(millis) % 60));
        // Enables the spinners as far as the node allows.
        setEditable(true);
    }

    @Override
    public void save() {
        if (_node != null && _node.isEditable()) {
            // The stored time is rebuilt from the three fields, so seconds and milliseconds of the
            // loaded time are lost on save.
            _node.setTime(TimeUnit.DAYS.toMillis((Integer) _days.getValue())
                    + TimeUnit.HOURS.toMillis((Integer) _hours.getValue())
                    + TimeUnit.MINUTES.toMillis((Integer) _minutes.getValue()));
        }
    }

    @Override
    public JComponent getComponent() {
        return _panel;
    }

    @Override
    public void setEditable(final boolean editable) {
        final boolean enabled = editable && _node.isEditable();
        _days.setEnabled(enabled);
        _hours.setEnabled(enabled);
        _minutes.setEnabled(enabled);
    }
}
