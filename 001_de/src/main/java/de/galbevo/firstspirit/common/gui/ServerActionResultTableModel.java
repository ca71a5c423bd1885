package de.galbevo.firstspirit.common.gui;

import javax.swing.table.TableModel;

/**
 * Table model of the elements a server action (delete, restore, revert) reports on;
 * each row stands for a store element.
 */
public interface ServerActionResultTableModel extends TableModel
{
  /**
   * Returns the id of the store element of a row.
   *
   * @param modelIndex the row in model coordinates
   * @return the element id
   */
  long getId(int modelIndex);
}
