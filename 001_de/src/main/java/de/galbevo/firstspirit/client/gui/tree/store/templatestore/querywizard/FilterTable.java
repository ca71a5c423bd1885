/*
 * Shows the attributes of a QueryBuilder2 filter as a table of fixed-width columns. Each column is
 * one attribute and each cell one operator/value pair, drawn by FilterTableRenderer and edited by
 * a single shared FilterTableEditor. The table reads everything through its FilterTableModel, and
 * the tooltip and popup menu map a view column to a model column and then to the facade's
 * attribute key. Right or middle clicks on the header open a menu that removes one column, all
 * columns, or all but the clicked one by calling removeAttribute on the facade. The model drops a
 * column when its update receives ATTRIBUTE_REMOVED. The header also draws the AND/OR connector
 * between attribute columns.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.ui.common.swing.FixedPanel;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A <i>FilterTable</i> is an extension of the <i>JTable</i> with additional editors and rendering components. The <i>FilterTable</i> is used to display attribute
 * values, of a <i>QueryBuilder2</i>
 * 
 * @see QueryBuilder2
 * @see FilterTableModel
 */
public class FilterTable extends JTable
{
  //-----------------------------------------------------------------------------------
  //	Member Variables
  //-----------------------------------------------------------------------------------

  private final FilterTableEditor _editor;

  /**
   * Fixed at construction; FilterTableEditor passes it to EditorManager.getEditor when it picks an
   * editor for a column type.
   */
  private final boolean _simpleMode;

  //-----------------------------------------------------------------------------------
  //	Constructor
  //-----------------------------------------------------------------------------------

  /**
   * Creates a <i>FilterTable</i>
   */
  public FilterTable(final FilterTableModel theModel)
  {
    // Defaults to the full, non-simple mode.
    this(theModel, false);
  }

  /**
   * Creates a <i>FilterTable</i>
   * 
   * @param simpleMode
   *          indicates whether the table should be used in simple mode.
   * @wbp.parser.constructor
   */
  public FilterTable(final FilterTableModel theModel, boolean simpleMode)
  {
    super(theModel);
    _simpleMode = simpleMode;
    // With auto-resize off, columns keep the 220-pixel preferred width set in columnAdded instead
    // of being stretched or squeezed to the table width.
    setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    setRowMargin(0);
    setShowGrid(false);
    setRowHeight(40);
    _editor = new FilterTableEditor();
    // DefaultTableModel reports Object.class for every column, so registering for Object.class
    // makes this editor and FilterTableRenderer handle all cells whatever the attribute type; the
    // per-type choice happens inside them.
    setDefaultEditor(Object.class, _editor);
    setDefaultRenderer(Object.class, new FilterTableRenderer());
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    getTableHeader().setReorderingAllowed(false);
    // The popup listener sits on the header, not on the cells, so the removal menu can only be
    // reached by clicking a column title.
    getTableHeader().addMouseListener(new PopupListener());
    setOpaque(false);
  }

  /**
   * <br>
   * 
   * @return true if simple mode has been enabled.
   */
  public boolean isSimpleMode()
  {
    return _simpleMode;
  }

  //-----------------------------------------------------------------------------------
  //	Methods
  //-----------------------------------------------------------------------------------

  protected JTableHeader createDefaultTableHeader()
  {
    JTableHeader hdr = new JTableHeader()
    {
      // The tooltip repeats the full column name, which a 220-pixel header may cut off; for an
      // attribute path {"a","b"} of type java.lang.String the model names the column "a.b
      // [String]".
      public String getToolTipText(MouseEvent e)
      {
        int x = e.getX();
        final TableColumnModel columnModel = getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(x);
        // getColumnIndexAtX returns -1 when the mouse is right of the last column, so no tooltip
        // is shown there.
        if (viewColumn == -1)
        {
          return null;
        }
        int col = getTable().convertColumnIndexToModel(viewColumn);
        if (col == -1)
        {
          return null;
        }
        return getTable().getColumnName(col);
      }
    };
    // The header is bound to the table's column model so both lay out the same columns;
    // HeaderRenderer replaces the default look for every header cell.
    hdr.setColumnModel(getColumnModel());
    hdr.setDefaultRenderer(new HeaderRenderer());
    hdr.setBackground(GUIResources.getColor("tree-background"));
    return hdr;
  }

  /**
   * Stops editing of the selected table cell.
   */
  public void saveEditing()
  {
    // stopCellEditing fires editingStopped, so the table fetches getCellEditorValue and writes it
    // through the model's setValueAt, which also updates the facade.
    _editor.stopCellEditing();
  }

  public void columnAdded(TableColumnModelEvent e)
  {
    // e.getToIndex() is the view index of the new column; width and fixed size are set before
    // super.columnAdded so its resize and repaint already use them.
    TableColumn col = getColumnModel().getColumn(e.getToIndex());
    col.setPreferredWidth(220);
    col.setResizable(false);
    super.columnAdded(e);
  }

  //-----------------------------------------------------------------------------------
  //	Inner classes
  //-----------------------------------------------------------------------------------
  /**
   * Performs a popupevent and removes selected column(s).
   */
  private class PopupListener extends MouseAdapter implements ActionListener
  {
    /**
     * Masks for the middle and right mouse buttons, tested against the click's modifiers in
     * mouseClicked.
     */
    int btn2 = InputEvent.BUTTON2_MASK;

    int btn3 = InputEvent.BUTTON3_MASK;

    private JMenuItem   delMI, delAllMI, delButThisMI;

    private final JPopupMenu popup;

    /**
     * X position of the last header click made while the facade was enabled; the menu actions use
     * it to find the clicked column, since a menu item's ActionEvent carries no header position.
     */
    private int              currentX = 0;

    /**
     * Creates a customized <i>PopupListener</i>
     */
    PopupListener()
    {

      // One menu holds all three items, and each item reports to this listener; actionPerformed
      // tells them apart by comparing the event source.
      popup = new JPopupMenu();

      delMI = new JMenuItem(CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.remove_column"));
      delMI.addActionListener(this);
      popup.add(delMI);

      delAllMI = new JMenuItem(CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.remove_all_columns"));
      delAllMI.addActionListener(this);
      popup.add(delAllMI);

      delButThisMI = new JMenuItem(CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.remove_all_but_this"));
      delButThisMI.addActionListener(this);
      popup.add(delButThisMI);
    }

    /**
     * Shows the popup menu when the header is clicked with mouse button 2 or 3.
     * 
     * @param e
     *          the <i>MouseEvent</i>
     */
    public void mouseClicked(MouseEvent e)
    {
      // While the facade is disabled, clicks neither open the menu nor update currentX.
      if (!((FilterTableModel) FilterTable.this.getModel()).getFacade().isEnabled())
      {
        return;
      }
      int mods = e.getModifiers();
      this.currentX = e.getX();
      // Either button is enough; a plain left click records currentX but shows nothing.
      if (((mods) & btn2) == btn2 || ((mods) & btn3) == btn3)
      {
        this.popup.show(FilterTable.this, e.getX(), e.getY());
      }
    }

    /**
     * Invoked when an action is notified from the <i>PopupMenu</i>
     * 
     * @param e
     *          the <i>ActionEvent</i>
     */
    public void actionPerformed(ActionEvent e)
    {
      Object src = e.getSource();
      if (src == this.delMI)
      {
        final TableColumnModel columnModel = FilterTable.this.getColumnModel();
        // The remembered x becomes a view column, then a model column, then the attribute key,
        // because removeAttribute takes the key, not an index.
        int viewColumn = columnModel.getColumnIndexAtX(this.currentX);
        int col = FilterTable.this.convertColumnIndexToModel(viewColumn);
        final FilterTableModel model = (FilterTableModel) FilterTable.this.getModel();
        Object key = model.getAttributeKey(col);
        model.getFacade().removeAttribute(key);
        this.popup.setVisible(false);
        this.currentX = 0;
      }
      else if (src == this.delAllMI)
      {
        QueryBuilder2 builder = ((FilterTableModel) FilterTable.this.getModel())
            .getFacade();
        // The keys are copied first, so removeAttribute may change the builder's own key
        // collection while the loop still walks the full original set.
        ArrayList keys = new ArrayList(builder.attributeKeys());
        for (Iterator iterator = keys.iterator(); iterator.hasNext();)
        {
          Object key = iterator.next();
          builder.removeAttribute(key);
        }
      }
      else if (src == this.delButThisMI)
      {
        final FilterTableModel model = (FilterTableModel) FilterTable.this.getModel();
        QueryBuilder2 builder = model.getFacade();
        final TableColumnModel columnModel = FilterTable.this.getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(this.currentX);
        int col = FilterTable.this.convertColumnIndexToModel(viewColumn);
        Object keep = model.getAttributeKey(col);
        ArrayList keys = new ArrayList(builder.attributeKeys());
        for (Iterator iterator = keys.iterator(); iterator.hasNext();)
        {
          Object key = iterator.next();
          // Keys are compared by reference, so exactly the key object of the clicked column
          // survives; with keys k1, k2 and k3 and a click on k2's column, k1 and k3 are removed.
          if (key != keep)
          {
            builder.removeAttribute(key);
          }
        }
      }
    }
  }

  /**
   * Assign this panel as renderer component to the columnheader.
   */
  private static class HeaderRenderer extends DefaultTableCellRenderer implements RenderingConstants
  {
    /**
     * Slot to the right of each title that holds the AND/OR connector label.
     */
    protected JPanel rightComp  = new FixedPanel((byte) 0, 41);
    protected JPanel bottomComp;

    private final JLabel       titleLB;

    /**
     * Creates a <i>HeaderRenderer</i>
     */
    HeaderRenderer()
    {
      this.rightComp.setOpaque(false);
      this.titleLB = new JLabel();
      this.titleLB.setBorder(BorderFactory.createRaisedBevelBorder());
    }

    //-------------------------------------------------------------------------
    // Implemantaion of the 'TableCellRenderer' interface
    //-------------------------------------------------------------------------

    /**
     * create headerpanel
     */
    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int col)
    {
      // One renderer instance draws every header cell, so the title and rightComp are reset on
      // each call; without removeAll, the previous column's connector would still appear on the
      // last column.
      titleLB.setText(value.toString());
      rightComp.removeAll();
      rightComp.setBorder(null);
      // Only columns before the last get a connector; with three columns, columns 0 and 1 show it
      // and column 2 shows an empty, borderless slot.
      if (col < table.getColumnCount() - 1)
      {
        boolean andMode = ((FilterTableModel) table.getModel()).getFacade().isAndMode();
        // Between columns the header shows AND_ITEM in and-mode and OR_ITEM otherwise, the
        // opposite of what FilterTableRenderer shows between rows.
        JLabel label = new JLabel(andMode ? AND_ITEM : OR_ITEM, JLabel.CENTER);
        label.setOpaque(false);
        rightComp.add(label);
        rightComp.setBorder(BorderFactory.createRaisedBevelBorder());
      }
      // A fresh panel is built on each call, with the title in the first grid cell and the
      // connector slot beside it.
      JPanel comp = new JPanel(new GridBagLayout());
      comp.add(titleLB, constraints.create(0, 0, 1.0, 1.0));
      comp.add(rightComp,constraints.create(1, 0,3));
      comp.setOpaque(false);
      return comp;
    }
  }
}
