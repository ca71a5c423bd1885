package de.galbevo.firstspirit.common.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.Serializable;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

/**
 * Allows to adjust the size of columns to the content of the cells,
 * while taking the editors and renderer into account.<br><br>
 * All methods in this class are <code>static</code>, no instances need to be created explicitly.
 *
 */
public class AutofitTableColumns implements Serializable
{
	private static final long serialVersionUID = 0L;

	/**
	 * Minimum width for columns containing cells without a value.
	 */
	private static final int EMPTY_COL_WIDTH = 100;

	/**
	 * Freely adjust the size of all columns to the content of the cells.
	 * @param table <code>JTable</code> to adjust.
	 * @see #packAllColumns(JTable, int)
	 * @see #packColumn(JTable, int, int)
	 */
	public static void packAllColumns(JTable table)
	{
		// Default spacing of 4 pixels per side.
		packAllColumns(table, 4);
	}

	/**
	 * Freely adjust the size of all columns to the content of the cells.
	 * @param table <code>JTable</code> to adjust.
	 * @param extraSpacing extra amount of space between cells.
	 * @see #packAllColumns(JTable)
	 * @see #packColumn(JTable, int, int)
	 */
	public static void packAllColumns(JTable table, int extraSpacing)
	{
		for(int c = 0; c < table.getColumnCount(); c++)
		{
			packColumn(table, c, extraSpacing);
		}
	}

	/**
	 * Packs (sets the width of) the specified column to fit the width of the widest cell or header in the column
	 * while taking the renderer and editor widths into account if influencing these on a per row/column base.
	 *
	 * @param table <code>JTable</code> to adjust.
	 * @param columnIndex index of the column to pack.
	 * @param extraSpacing extra amount of space between cells.
	 * @see #packAllColumns(JTable)
	 * @see #packColumn(JTable, int, int)
	 */
	public static void packColumn(JTable table, int columnIndex, int extraSpacing)
	{
		TableColumnModel colModel = table.getColumnModel();
		TableColumn col = colModel.getColumn(columnIndex);
		// Columns that may not be resized are left at their current width.
		if(!col.getResizable())
		{
			return;
		}

		TableCellRenderer renderer = col.getHeaderRenderer();
		if (renderer == null)
		{
			renderer = table.getTableHeader().getDefaultRenderer();
		}

		// The header is measured first so the column is never narrower than its title; row 0 is
		// passed only because the renderer API needs a row.
		Component comp = renderer.getTableCellRendererComponent(table, col.getHeaderValue(), false, false, 0, columnIndex);
		int maxCellWidth = comp.getPreferredSize().width;

		for(int r = 0; r < table.getRowCount(); r++)
		{
			Object value = table.getValueAt(r, columnIndex);
			TableCellEditor editor = table.getCellEditor(r, columnIndex);

			// if a editor is defined for a column or a cell -> use editors preferred size
			if(table.isCellEditable(r, columnIndex) && editor != null)
			{
				comp = editor.getTableCellEditorComponent(table, value, false, r, columnIndex);
				maxCellWidth = Math.max(comp.getPreferredSize().width, maxCellWidth);
			}
			else if (value == null && table.getColumnClass(columnIndex) != Boolean.class)
			{
				//General clause for non booleans
				maxCellWidth = Math.max(EMPTY_COL_WIDTH, maxCellWidth);
			}
			else
			{
				renderer = table.getCellRenderer(r, columnIndex);
				comp = renderer.getTableCellRendererComponent(table, value, false, false, r, columnIndex);
				int minRendererWidth = comp.getPreferredSize().width;
				maxCellWidth = Math.max(minRendererWidth, maxCellWidth);
			}
		}

		//Use calculated maximum
		col.setPreferredWidth(maxCellWidth + 2 * extraSpacing);
	}

	/**
	 * Computes and returns the preferred width of the header of the specific column.
	 * @param table <code>JTable</code> the column is assigned to.
	 * @param column index of the column whose width we want to know.
	 * @param tableColumn {@link TableColumn} used to find the header value and/or specific header renderer.
	 * @return preferred width of the header of the specified column.
	 */
	public static int computeHeaderWidth(JTable table, int column, TableColumn tableColumn)
	{
		int width = 0;

		TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
		Object headerValue = tableColumn.getHeaderValue();
		if(headerRenderer != null)
		{
			Component comp = headerRenderer.getTableCellRendererComponent(table, headerValue, false, false, 0, column);
			// For text components only the text width is counted, so borders and insets are not
			// included.
			if(comp instanceof JTextComponent)
			{
				JTextComponent jtextComp = (JTextComponent)comp;
				Font font = jtextComp.getFont();
				FontMetrics fontMetrics = jtextComp.getFontMetrics(font);
				width = SwingUtilities.computeStringWidth(fontMetrics, jtextComp.getText());
			}
			else
			{
				width = comp.getPreferredSize().width;
			}
		}
		else if(headerValue instanceof String)
		{
			JLabel defaultLabel = new JLabel();
			Font font = defaultLabel.getFont();
			FontMetrics fontMetrics = defaultLabel.getFontMetrics(font);
			width = SwingUtilities.computeStringWidth(fontMetrics, (String)headerValue);
		}
		return width;
	}
}
