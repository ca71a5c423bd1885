package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard;

import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.AbstractEditor;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.EditorManager;
import de.galbevo.firstspirit.ui.common.swing.FixedPanel;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * A <i>FilterTableEditor</i> is a <i>TableCellEditor</i> used to edit and setup the attribute values. Between the rows the and/or
 * combination of the values is shown.
 */
public class FilterTableEditor extends AbstractCellEditor implements RenderingConstants, ActionListener, TableCellEditor
{
  //-----------------------------------------------------------------------------------
  //	Member Variables
  //-----------------------------------------------------------------------------------
  protected AbstractEditor editor;

  /**
   * Fixed strip to the right of the editor, kept empty here so cells line up with the header.
   */
  protected JPanel rightComp   = new FixedPanel((byte) 0, 40);

  protected JPanel bottomComp;

  //-----------------------------------------------------------------------------------
  //	Constructor
  //-----------------------------------------------------------------------------------
  /**
   * Creates a <i>FilterTableEditor</i>
   */
  public FilterTableEditor()
  {
    this.rightComp.setOpaque(false);

    // A 20-pixel strip below the editor that shows the connector to the next row.
    bottomComp = new FixedPanel((byte) 1, 20);
    bottomComp.setOpaque(false);
  }

  //------------------------------------------------------------------------
  // Implemantaion of the 'TableCellEditor' interface
  //------------------------------------------------------------------------

  /**
   * Sets up the editor for the given cell and returns the component for editing.
   * 
   * @param table
   *          the FilterTable that is asking the editor to edit
   * @param value
   *          the value of the cell to be edited; null is a valid value
   * @param isSelected
   *          true if the cell is to be rendered with highlighting
   * @param row
   *          the row of the cell being edited
   * @param col
   *          the column of the cell being edited
   * @return the component for editing
   */
  public Component getTableCellEditorComponent(
      JTable table,
      Object value,
      boolean isSelected,
      int row,
      int col)
  {
    FilterTableModel tableModel = ((FilterTableModel) table.getModel());
    Class type = tableModel.getAttributeClass(col);

    boolean simpleMode = ((FilterTable) table).isSimpleMode();

    // The inner editor is made lazily on first edit, because the attribute type is only known once
    // a cell is given.
    if (this.editor == null)
    {
      this.editor = EditorManager.getEditor(type, simpleMode);
      this.editor.addActionListener(this);
    }
    // On a type change the listener is moved to the new editor, so only the current editor can end
    // the edit.
    if (!this.editor.getType().equals(type))
    {
      this.editor.removeActionListener(this);
      this.editor = EditorManager.getEditor(type, simpleMode);
      this.editor.addActionListener(this);
    }
    // Facade and wrapper are reset on every call, since one editor is shared across all cells.
    this.editor.setFacade(tableModel.getFacade());
    this.editor.setWrapper((OperatorValueWrapper) value);
    this.rightComp.removeAll();
    this.rightComp.setBorder(null);
    bottomComp.removeAll();
    bottomComp.setBorder(null);
    // The last row, kept empty for new input, gets no connector below it.
    if (row < table.getRowCount() - 1)
    {
      boolean andMode = tableModel.getFacade().isAndMode();
      // Values within one column are joined by the opposite of the column mode: OR_ITEM in and
      // mode, AND_ITEM otherwise.
      bottomComp.add(new JLabel(andMode ? OR_ITEM : AND_ITEM,
                                JLabel.CENTER));
      bottomComp.setBorder(BorderFactory.createLoweredBevelBorder());
    }
    JPanel comp = new JPanel(new GridBagLayout());
    comp.add(this.editor, constraints.create(0, 0, 1.0, 1.0));
    comp.add(rightComp, constraints.create(1, 0,3));
    comp.add(bottomComp, constraints.create(0, 1,2));
    comp.setOpaque(false);
    return comp;
  }

  /**
   * Returns the value contained in the editor
   * 
   * @return 'Object' value that should be used to initialize the cell value
   */
  public Object getCellEditorValue()
  {
    // The editor's value is wrapped in an OperatorValueWrapper again, the type that the model's
    // setValueAt expects.
    return this.editor.getWrapper(this.editor.getValue());
  }

  /**
   * Asks the editor if it can start editing using anEvent. This editor always allows editing.
   * 
   * @param anEvent
   *          the event the editor should use to consider whether to begin editing or not
   * @return true if editing can be started
   */
  public boolean isCellEditable(EventObject anEvent)
  {
    return true;
  }

  /**
   * Returns true if the editing cell should be selected, false otherwise. Typically, the return value is true, because is most editing behavior is performed
   * when a cell is selected. In other words, if a value is editable, then it should also be selectable. If you override shouldSelectCell to return true, be sure
   * to override isCellEditable.
   * 
   * @param anEvent
   *          the event the editor should use to start editing
   * @return true if the editor would like the editing cell to be selected; otherwise returns false
   */
  public boolean shouldSelectCell(EventObject anEvent)
  {
    return true;
  }

  /**
   * Tells the editor to stop editing and accept any partially edited value as the value of the editor.
   * 
   * @return true if editing was stopped; false otherwise
   */
  public boolean stopCellEditing()
  {
    // Stopping always succeeds; the edited value is not checked here.
    fireEditingStopped();
    return true;
  }

  /**
   * Tells the editor to cancel editing and not accept any partially edited value.
   */
  public void cancelCellEditing()
  {
    fireEditingCanceled();
  }

  //-----------------------------------------------------------------------------------
  //	ActionListener methods
  //-----------------------------------------------------------------------------------

  /**
   * Stop editing after action event
   */
  public void actionPerformed(ActionEvent e)
  {
    // Any action from the inner editor ends the edit and commits its value at once.
    this.stopCellEditing();
  }
}
