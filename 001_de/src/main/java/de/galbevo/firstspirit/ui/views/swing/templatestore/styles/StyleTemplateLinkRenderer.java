package de.galbevo.firstspirit.ui.views.swing.templatestore.styles;

import de.galbevo.firstspirit.access.store.templatestore.StyleTemplateLink;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a display rule as a small table preview: the cells of a 4x4 table the rule applies to
 * are filled.
 */
public class StyleTemplateLinkRenderer implements TableCellRenderer {

  private static final int CELLS = 4;
  private static final int CELL_SIZE = 4;

  /**
   * One preview is shared by all cells; each call sets its link and colours right before it is
   * painted.
   */
  private final Preview _preview = new Preview();

  @Override
  public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                                                 final boolean hasFocus, final int row, final int column) {
    // A value that is not a link leaves the link null, so only the background is painted.
    _preview._link = value instanceof StyleTemplateLink ? (StyleTemplateLink) value : null;
    _preview.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
    _preview.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
    return _preview;
  }

  private static class Preview extends JComponent {
    private static final long serialVersionUID = 1L;

    private StyleTemplateLink _link;

    Preview() {
      setOpaque(true);
      // The grid is 4 cells of 4 pixels plus a 1 pixel gap, 20 pixels in all, so the preferred
      // size is 25 x 23.
      setPreferredSize(new Dimension(CELLS * (CELL_SIZE + 1) + 5, CELLS * (CELL_SIZE + 1) + 3));
    }

    @Override
    protected void paintComponent(final Graphics g) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
      if (_link == null) {
        return;
      }
      // Centres the 20-pixel grid; integer division puts any odd pixel on the right or bottom.
      final int x0 = (getWidth() - CELLS * (CELL_SIZE + 1)) / 2;
      final int y0 = (getHeight() - CELLS * (CELL_SIZE + 1)) / 2;
      for (int r = 0; r < CELLS; r++) {
        for (int c = 0; c < CELLS; c++) {
          // The two flags passed to matches are true only for the last row and column.
          final int x = x0 + c * (CELL_SIZE + 1);
          final int y = y0 + r * (CELL_SIZE + 1);
          // rows and columns are counted from 1
          if (_link.matches(r + 1, r == CELLS - 1, c + 1, c == CELLS - 1)) {
            g.setColor(getForeground());
            g.fillRect(x, y, CELL_SIZE, CELL_SIZE);
          } else {
            g.setColor(Color.LIGHT_GRAY);
            // drawRect covers width + 1 pixels, so CELL_SIZE - 1 makes the outline as large as a
            // filled cell.
            g.drawRect(x, y, CELL_SIZE - 1, CELL_SIZE - 1);
          }
        }
      }
    }
  }
}
