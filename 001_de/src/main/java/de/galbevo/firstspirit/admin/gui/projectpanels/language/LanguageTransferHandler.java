/*
 * Lets the user reorder languages by dragging rows within the language table. A drag exports the
 * selected row index wrapped in a DataHandler; canImport accepts only drops on that table at rows
 * 1 to rowCount and shows a move or no-drop cursor; importData moves the language in a copy of the
 * list and writes it back to the project. Row 0 can be neither dragged nor dropped before, so this
 * handler never moves the first language.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels.language;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

public class LanguageTransferHandler extends TransferHandler {

	private final ProjectLanguagePanel _languagePanel;
	private final DataFlavor localObjectFlavor;

	LanguageTransferHandler(final ProjectLanguagePanel languagePanel) {
		localObjectFlavor = new DataFlavor(Integer.class, "Integer Row Index");
		_languagePanel = languagePanel;
	}

	protected Transferable createTransferable(final JComponent comp) {
		assert comp.equals(_languagePanel.getLanguageTbl());
		final int row = _languagePanel.getLanguageTbl().getSelectedRow();
		// Narrows the selection to one row, the one whose index is exported.
		_languagePanel.getLanguageTbl().setRowSelectionInterval(row, row);
		return new DataHandler(row, localObjectFlavor.getMimeType());
	}

	public boolean canImport(final TransferHandler.TransferSupport info) {
		boolean canImport = info.getComponent().equals(_languagePanel.getLanguageTbl()) && info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);

		if (canImport) {
			final JTable.DropLocation location = (JTable.DropLocation)info.getDropLocation();
			final int row = location.getRow();
			final int maxRow = _languagePanel.getLanguageTbl().getRowCount();
			// A row equal to the row count means a drop after the last language.
			canImport = row > 0 && row <= maxRow;
		}

		_languagePanel.getLanguageTbl().setCursor(canImport ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);

		return canImport;
	}

	public int getSourceActions(final JComponent comp) {
		return TransferHandler.COPY_OR_MOVE;
	}

	public boolean importData(final TransferHandler.TransferSupport info) {
		final JTable.DropLocation location = (JTable.DropLocation)info.getDropLocation();
		int newIndex = location.getRow();
		final int max = _languagePanel.getLanguageTbl().getRowCount();

		if (newIndex < 0 || newIndex > max) {
			// An out-of-range drop row falls back to the end of the list.
			newIndex = max;
		}

		_languagePanel.getLanguageTbl().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		try {
			final int oldIndex = (Integer)info.getTransferable().getTransferData(localObjectFlavor);

			if (oldIndex <= 0) {
				return false;
			}

			final List<Language> languages = new ArrayList<Language>(_languagePanel.getProject().getLanguages());
			final Language lang = languages.get(oldIndex);
			languages.remove(oldIndex);

			if (newIndex > oldIndex) {
				// Removing the dragged row first shifts later positions down by one; e.g. with A,
				// B, C, D, dragging B (1) onto row 3 gives index 2 and the order A, C, B, D.
				newIndex--;
			}

			if (newIndex <= 0 || newIndex > languages.size()) {
				return false;
			}

			languages.add(newIndex, lang);

			try {
				_languagePanel.getProject().setLanguages(languages);
				_languagePanel.getLanguageTableModel().fireTableDataChanged();
				_languagePanel.getLanguageTbl().getSelectionModel().addSelectionInterval(newIndex, newIndex);
			} catch (final Exception ex) {
				Logging.logError("error setting language - " + ex.getMessage(), ex, ProjectLanguagePanel.getLOGGER());
			}

			// Returns true even when setLanguages failed, since that failure is only logged.
			return true;
		} catch (final Exception e) {
			Logging.logError("error moving language - " + e.getMessage(), e, ProjectLanguagePanel.getLOGGER());
			return false;
		}
	}

	protected void exportDone(final JComponent comp, final Transferable transferable, final int act) {
		// Restores the default cursor that canImport replaced during the drag.
		_languagePanel.getLanguageTbl().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

}
