/*
 * Shared renderer that shows table cell values as date-time text in the default format, and shows
 * an empty cell for null or unformattable values.
 */
package de.galbevo.common.gui;

import java.text.DateFormat;

import javax.swing.table.DefaultTableCellRenderer;

public final class DateTimeCellRenderer extends DefaultTableCellRenderer {

  private static final long serialVersionUID = 7565097897797126712L;

  public static final DateTimeCellRenderer INSTANCE = new DateTimeCellRenderer();
  private DateFormat _formatter;

  private DateTimeCellRenderer() {
    // nobody can construct me
  }

  @Override
  public final void setValue(Object value) {
    if (value == null) {
      setText("");
      return;
    }

    // The formatter is created on the first non-null value and reused after that.
    if (_formatter == null) {
      _formatter = DateFormat.getDateTimeInstance();
    }
    try {
      setText(_formatter.format(value));
    } catch (IllegalArgumentException e) {
      setText("");
    }
  }
}
