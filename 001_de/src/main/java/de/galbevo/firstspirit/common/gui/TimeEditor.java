/*
 * Edits a time of day in three two-character fields for hours, minutes and seconds. Each field
 * uses a TimeDocument that accepts only digits and clamps the value to its range. setDate loads
 * the Date into one shared Calendar and writes zero-padded fields; getDate writes the fields back
 * into that same Calendar. The date part and milliseconds therefore come from the last setDate.
 */
package de.galbevo.firstspirit.common.gui;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Swing-editor component for time values.
 *
 */
public class TimeEditor extends JPanel {
  /**
   * Keeps the date part and milliseconds of the last setDate, or of construction time, for getDate
   * to reuse.
   */
  private Calendar m_calendar = new GregorianCalendar();
  private FsTextField _hourField;
  private FsTextField _minuteField;
  private FsTextField _secondsField;

  public TimeEditor() {
    this(new Date());
  }

  public TimeEditor(final Date time) {
    init();
    setDate(time);
  }

  private void init() {
    setOpaque(false);

    _hourField = new FsTextField(2);
    _minuteField = new FsTextField(2);
    _secondsField = new FsTextField(2);

    _hourField.setDocument(new TimeDocument(0, 23));
    _minuteField.setDocument(new TimeDocument(0, 59));
    _secondsField.setDocument(new TimeDocument(0, 59));

    add(_hourField);
    add(new JLabel(":"));
    add(_minuteField);
    add(new JLabel(":"));
    add(_secondsField);
  }

  public Date getDate() {
    String hour = _hourField.getText();
    String min = _minuteField.getText();
    String sec = _secondsField.getText();

    // An empty field counts as 0, because Integer.parseInt would throw on an empty string.
    if (hour.length() == 0) {
      hour = "0";
    }
    if (min.length() == 0) {
      min = "0";
    }
    if (sec.length() == 0) {
      sec = "0";
    }

    m_calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
    m_calendar.set(Calendar.MINUTE, Integer.parseInt(min));
    m_calendar.set(Calendar.SECOND, Integer.parseInt(sec));
    return m_calendar.getTime();
  }

  public void setDate(final Date date) {
    m_calendar.setTime(date);
    _hourField.setText(getCalendarValue(Calendar.HOUR_OF_DAY));
    _minuteField.setText(getCalendarValue(Calendar.MINUTE));
    _secondsField.setText(getCalendarValue(Calendar.SECOND));
  }

  private String getCalendarValue(final int field) {
    final int value = m_calendar.get(field);
    final String numberString = Integer.toString(value);
    // Pads to two digits: 7 becomes "07", while 42 stays "42".
    return value < 10 ? "0" + numberString : numberString;
  }

  @Override
  public void setEnabled(final boolean enable) {
    // Only the three fields are switched; isEnabled is true only while all three are enabled.
    _hourField.setEnabled(enable);
    _minuteField.setEnabled(enable);
    _secondsField.setEnabled(enable);
  }

  @Override
  public boolean isEnabled() {
    return _hourField.isEnabled() && _minuteField.isEnabled() && _secondsField.isEnabled();
  }

  private static class TimeDocument extends PlainDocument {
    private int _minValue;
    private int _maxValue;

    public TimeDocument(final int minValue, final int maxValue) {
      _minValue = minValue;
      _maxValue = maxValue;
    }

    @Override
    public void insertString(final int offset, final String string, final AttributeSet attributes) throws BadLocationException {
      // Input is accepted only while the field holds fewer than 2 characters; once it has 2, every
      // insert is dropped. A longer paste into an emptier field is still accepted and then
      // clamped.
      if (getLength() < 2) {
        for (int i = 0; i < string.length(); i++) {
          final char c = string.charAt(i);
          // One non-digit rejects the whole inserted string, not just that character.
          if ("0123456789".indexOf(c) == -1) {
            return;
          }
        }

        super.insertString(offset, string, attributes);

        String text = super.getText(0, super.getLength());
        boolean overwrite = false;
        try {
          // Out-of-range values are clamped: in the minute field, "7" followed by "8" gives 78,
          // which is stored as "59"; in the hour field, "25" becomes "23".
          final int value = Integer.parseInt(text);
          if (value < _minValue) {
            text = Integer.toString(_minValue);
            overwrite = true;
          } else if (value > _maxValue) {
            text = Integer.toString(_maxValue);
            overwrite = true;
          }
        } catch (NumberFormatException e1) {
          // text is not a parsable number, fall back to the minimum
          text = Integer.toString(_minValue);
          // Digit-only text can still fail to parse when it overflows int, for example a pasted
          // "99999999999", and is then replaced by the minimum, "0".
          overwrite = true;
        }
        if (overwrite) {
          // Calls to super avoid running this filter again, so the clamped value replaces the
          // whole content.
          super.remove(0, super.getLength());
          super.insertString(0, text, attributes);
        }
      }
    }
  }
}
