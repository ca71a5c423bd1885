/*
 * Renders each cell of its column as the same borderless, non-opaque hover button. The button is
 * built on first use and returned for every row, whatever the value, selection or focus. Its icon
 * and settings match the button that the log-file cell editor returns.
 */
package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class ShowLogFileButtonTableCellRenderer implements TableCellRenderer {

	/**
	 * Shared by every rendered cell, so any change made to it shows in all rows.
	 */
	private JButton editBtn;

	public ShowLogFileButtonTableCellRenderer() {
	}

	public Component getTableCellRendererComponent(final JTable table, final Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		if(editBtn == null) {
			editBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
			editBtn.setBorder(null);
			editBtn.setBorderPainted(false);
			editBtn.setFocusPainted(false);
			editBtn.setOpaque(false);
			editBtn.setEnabled(true);
		}

		return editBtn;

	}

}
