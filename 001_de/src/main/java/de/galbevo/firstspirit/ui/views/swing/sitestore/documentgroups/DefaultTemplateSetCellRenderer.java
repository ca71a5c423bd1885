/*
 * Uses one JRadioButton as both the renderer and the editor of a boolean table column. The button
 * shows the cell value and takes the table's selection colours. It is enabled only when column 0
 * of the same row is true and the table allows editing the cell. A click ends editing, so the
 * table reads the new value at once.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore.documentgroups;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer fuer die Spalte "Standard".
 */
class DefaultTemplateSetCellRenderer extends AbstractCellEditor implements TableCellRenderer, // NOSONAR - all methods are within the same class
                                                                           TableCellEditor {

	/**
	 * The same button is reused for every cell, so each call resets all of its state.
	 */
	private final JRadioButton _radioButton; // NOPMD

	public DefaultTemplateSetCellRenderer() {
		_radioButton = new JRadioButton();
		_radioButton.setHorizontalAlignment(SwingConstants.CENTER);
		// Must be opaque, or the background set per row would not be painted.
		_radioButton.setOpaque(true);
		_radioButton.addActionListener(new ActionListener() {

			@SuppressWarnings("synthetic-access")
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Makes the JTable read getCellEditorValue and call setValueAt straight after the
				// click, without waiting for focus to leave the cell.
				fireEditingStopped();
			}
		});
	}

	@Override
	public Object getCellEditorValue() {
		return _radioButton.isSelected();
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		// Null or non-Boolean values show as unselected.
		_radioButton.setSelected(value instanceof Boolean && (Boolean) value);
		_radioButton.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());

		// Expects a non-null Boolean in column 0 of this row.
		final Boolean templateSetSelected = (Boolean) table.getValueAt(row, 0);
		_radioButton.setEnabled(templateSetSelected && table.isCellEditable(row, column));

		return _radioButton;
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
			final int row, final int column) {
		// The editor looks like the renderer, drawn as if the cell had focus.
		return getTableCellRendererComponent(table, value, isSelected, true, row, column);
	}

}
