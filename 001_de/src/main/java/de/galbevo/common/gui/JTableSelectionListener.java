package de.galbevo.common.gui;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dispatches selection events of a table to row or column selection handlers.
 *
 */
public abstract class JTableSelectionListener implements ListSelectionListener {

  public JTable _table;

  /**
   * Constructs a new selection listener
   * 
   * @param table the table
   */
  public JTableSelectionListener(JTable table) {
    _table = table;
  }

  public void valueChanged(ListSelectionEvent e) {
    // Row and column selection models are told apart by event source; events from a model whose
    // selection kind is disabled on the table are ignored.
    if (e.getSource() == _table.getSelectionModel() && _table.getRowSelectionAllowed()) {
      rowSelectionChanged(e);
    } else if (e.getSource() == _table.getColumnModel().getSelectionModel() && _table.getColumnSelectionAllowed()) {
      columnSelectionChanged(e);
    }
  }

  public abstract void rowSelectionChanged(ListSelectionEvent e);

  public abstract void columnSelectionChanged(ListSelectionEvent e);
}
