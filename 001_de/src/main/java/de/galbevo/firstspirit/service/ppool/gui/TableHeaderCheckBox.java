package de.galbevo.firstspirit.service.ppool.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * A check box used as renderer of a table column header; a click on the header of its column toggles it
 * (item listeners get the check box as item).
 */
class TableHeaderCheckBox extends JCheckBox implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	private int _column = -1;
	private JTableHeader _header;

	TableHeaderCheckBox() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(true);
	}

	/** the model index of the column the check box is the header of */
	int getColumn() {
		return _column;
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
	                                               final boolean hasFocus, final int row, final int column) {
		// The model index is kept so that a click still matches this column after the columns are
		// reordered. Without a table, the view index is used as it is.
		_column = table != null ? table.convertColumnIndexToModel(column) : column;
		// The renderer runs on every paint, so the mouse listener is added only once per header.
		// Without this check, every paint would add another listener.
		if (table != null && table.getTableHeader() != null && _header != table.getTableHeader()) {
			_header = table.getTableHeader();
			setForeground(_header.getForeground());
			setBackground(_header.getBackground());
			setFont(_header.getFont());
			_header.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					final JTableHeader header = (JTableHeader) e.getSource();
					final int viewColumn = header.columnAtPoint(e.getPoint());
					// columnAtPoint gives -1 outside every column.
					if (viewColumn >= 0 && header.getTable().convertColumnIndexToModel(viewColumn) == _column) {
						// doClick toggles the box and fires its listeners. The header must then be
						// repainted to show the new state.
						doClick();
						header.repaint();
					}
				}
			});
		}
		setText(value != null ? value.toString() : "");
		// Uses the look-and-feel border so the cell matches the other header cells.
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
