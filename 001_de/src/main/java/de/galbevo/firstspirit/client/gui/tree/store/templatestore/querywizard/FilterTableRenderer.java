/*
 * Draws each filter cell with a type-specific component from EditorManager.getRenderer, chosen by
 * the attribute class of the cell's column, and wraps it in a panel with a connector strip below.
 * The strip shows OR_ITEM in and-mode and AND_ITEM otherwise, and stays empty for the last row.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard;

import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.AbstractEditor;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.EditorManager;
import de.galbevo.firstspirit.ui.common.swing.FixedPanel;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A <i>FilterTableRenderer</i> is a <i>TableCellRenderer</i> used to display an attribute value. Attribute values will be rendered depending on the
 * attribute type.
 */
public class FilterTableRenderer extends DefaultTableCellRenderer implements RenderingConstants
{
  //-----------------------------------------------------------------------------------
  //	Member Variables
  //-----------------------------------------------------------------------------------
  protected JPanel rightComp   = new FixedPanel((byte) 0, 40);
  
  /**
   * Strip under each cell for the connector; it is built once and emptied on every render call.
   */
  protected JPanel bottomComp;

  //-----------------------------------------------------------------------------------
  //	Constructor
  //-----------------------------------------------------------------------------------
  /**
   * Creates a <i>FilterTableRenderer</i>
   */
  public FilterTableRenderer()
  {
    this.rightComp.setOpaque(false);

    bottomComp = new FixedPanel((byte) 1, 20);
    bottomComp.setOpaque(false);
    
    setOpaque(false);
  }

  //-----------------------------------------------------------------------------------
  //	Implementation of the 'TableCellRenderer' interface
  //-----------------------------------------------------------------------------------

  /**
   * 
   * Returns a rendering component depending on the type of the column object.
   * Between the rows the and/or combination of the values is rendered.
   * 
   * 
   */
  public Component getTableCellRendererComponent(
      JTable table,
      Object value,
      boolean isSelected,
      boolean hasFocus,
      int row,
      int col)
  {
    FilterTableModel tableModel = ((FilterTableModel) table.getModel());
    // getAttributeClass falls back to Object.class when the model finds no attribute for the
    // column.
    Class type = tableModel.getAttributeClass(col);
    AbstractEditor renderer = EditorManager.getRenderer(type);
    renderer.setFacade(tableModel.getFacade());
    // Empty cells hold null, so the renderer gets a null wrapper for them; any other value must be
    // an OperatorValueWrapper, or the cast fails.
    renderer.setWrapper((OperatorValueWrapper) value);
    // This renderer serves every cell, so both shared panels are cleared before each use;
    // rightComp is never filled here and stays a blank slot beside the value.
    this.rightComp.removeAll();
    this.rightComp.setBorder(null);
    bottomComp.removeAll();
    bottomComp.setBorder(null);
    // Example: with six rows, rows 0 to 4 get a connector below them and row 5 gets none.
    if (row < table.getRowCount() - 1)
    {
      boolean andMode = tableModel.getFacade().isAndMode();
      JLabel label = new JLabel(andMode ? OR_ITEM : AND_ITEM, JLabel.CENTER);
      label.setOpaque(false);
      bottomComp.add(label);
      bottomComp.setBorder(BorderFactory.createLoweredBevelBorder());
    }
    JPanel comp = new JPanel(new GridBagLayout());
    comp.add(renderer, constraints.create(0, 0, 1.0, 1.0));
    comp.add(rightComp, constraints.create(1, 0, 3));
    comp.add(bottomComp, constraints.create(0, 1,2));
    comp.setOpaque(false);
    return comp;
  }
}
