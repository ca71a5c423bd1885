package de.galbevo.firstspirit.ui.common.swing;

/**
 * Interface to provide data for the ColumnToolTip of a Table header
 *
 */

public interface ColumnToolTipProvider
{
  /**
   * Returns the ToolTip Text for the Column
   *
   * @param columnIndex index of the column
   * @return tool tip text of the column
   */
  String getColumnToolTipText(int columnIndex);
}
