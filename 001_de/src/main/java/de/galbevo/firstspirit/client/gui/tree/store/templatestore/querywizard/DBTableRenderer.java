/*
 * Adapts the stock Swing table and list renderers so that database entity values show readably.
 * Each render call first passes the cell value through replaceValue and then lets the default
 * renderer build the component. An EntityType becomes its name, null becomes a localized "no
 * value" text, and any other value passes through unchanged, so one instance can serve as both a
 * table renderer and a list renderer.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.or.schema.EntityType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renders tables and listboxes containing database entities. <br>
 * Supports rendering <i>de.galbevo.or.schema.EntityType</i> values and <i>null</i> values.
 */
public class DBTableRenderer implements TableCellRenderer, ListCellRenderer
{
  //-----------------------------------------------------------------------------------
  //	Member Variables
  //-----------------------------------------------------------------------------------

  private TableCellRenderer tableRenderer = new DefaultTableCellRenderer();

  /**
   * Two delegates are kept because a table cell and a list cell need different Swing components;
   * each is reused on every call.
   */
  private ListCellRenderer listRenderer = new DefaultListCellRenderer();

  //-----------------------------------------------------------------------------------
  //	Implementation of the 'TableCellRenderer' interface
  //-----------------------------------------------------------------------------------

  public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int col)
  {
    // Only the value is replaced; selection, focus and position go to the default renderer
    // untouched, so highlighting looks like that of an ordinary table.
    return tableRenderer.getTableCellRendererComponent(table, replaceValue(value), selected, hasFocus, row, col);
  }

  //-----------------------------------------------------------------------------------
  //	Implementation of the 'ListCellRenderer' interface
  //-----------------------------------------------------------------------------------

  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    return listRenderer.getListCellRendererComponent(list, replaceValue(value), index, isSelected, cellHasFocus);
  }

  String sf = null;

  //-----------------------------------------------------------------------------------
  //	Internal methods
  //-----------------------------------------------------------------------------------

  private static Object replaceValue(Object value)
  {
    // Example: an EntityType whose getName() returns "orders" is rendered as the text "orders",
    // while a String is rendered as it is.
    if (value instanceof EntityType)
    {
      value = ((EntityType) value).getName();
    }
    else if (value == null)
    {
      // A null cell would otherwise render blank; the resource key supplies a visible placeholder
      // instead.
      value = CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.no_value");
    }
    return value;
  }

}
