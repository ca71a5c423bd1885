package de.galbevo.firstspirit.common.gui;

import java.text.DateFormat;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Formats a java.util.Date using java.text.DateFormat with a short date and a medium time.
 *
 */
public class DateRenderer extends DefaultTableCellRenderer {
  static final DateRenderer INSTANCE = new DateRenderer();

  DateFormat formatter;

  public DateRenderer() {
    super();
  }

  @Override
  public final void setValue(final Object value) {
    if (value == null) {
      setText("-");
      return;
    }

    // The format is created lazily and kept on this renderer. DateFormat is not thread safe, which
    // fits rendering on the event thread. The shared INSTANCE reuses it.
    if (formatter == null) {
      formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    }
    setText(formatter.format(value));
  }
}
