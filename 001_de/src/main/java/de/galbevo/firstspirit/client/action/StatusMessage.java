/*
 * Pairs a message text with a failure flag and supplies a table cell renderer that shows failures
 * in red.
 */
package de.galbevo.firstspirit.client.action;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class StatusMessage
{
  public static class CellRenderer extends DefaultTableCellRenderer
  {

    /**
     * One label is reused for every cell; it is opaque so that the background set for each cell is
     * actually painted.
     */
    private JLabel _label;
    
    
    public CellRenderer()
    {
      _label = new JLabel();
      _label.setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      if (value instanceof StatusMessage)
      {
        final StatusMessage statusMessage = (StatusMessage)value;
        _label.setText(statusMessage.message);

        if (statusMessage.failure)
        {
          _label.setForeground(Color.red);
        } else
        {
          // Text that is not a failure uses the look and feel's tree colour for selected or normal
          // text.
          _label.setForeground(UIManager.getColor(isSelected ? "Tree.selectionForeground" : "Tree.textForeground"));
        }

        _label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
      } else
      {
        // Other values only get their text set, or an empty string for null; the colours are left
        // as they were.
        _label.setText(value != null ? value.toString() : "");
      }

      return _label;
    }

  }

  public final String message;
  public final boolean failure;
  
  public StatusMessage(String message, boolean failure)
  {
    this.message = message;
    this.failure = failure;
  }
}
