package de.galbevo.firstspirit.client.gui.util.specialsign;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a character centered, or, in decode mode, its code as hex number (e.g. "U+00E4").
 */
public class SpecialSignRenderer extends DefaultTableCellRenderer {

  private boolean _decode;

  public SpecialSignRenderer() {
    this(true);
  }

  /**
   * @param opaque whether the renderer paints its background
   */
  public SpecialSignRenderer(final boolean opaque) {
    setOpaque(opaque);
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  /**
   * @param decode whether the code of the character is shown instead of the character
   */
  public void decode(final boolean decode) {
    _decode = decode;
  }

  @Override
  public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                                                 final boolean hasFocus, final int row, final int column) {
    // The opacity chosen in the constructor is kept across the superclass call, whatever that call
    // sets.
    final boolean opaque = isOpaque();
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    setOpaque(opaque);
    return this;
  }

  @Override
  protected void setValue(final Object value) {
    if (value instanceof Character && _decode) {
      // Formats the code as at least four uppercase hex digits, e.g. 'A' (65) becomes "U+0041".
      setText(String.format("U+%04X", (int) (Character) value));
    } else {
      // Null shows as an empty cell.
      setText(value == null ? "" : value.toString());
    }
  }
}
