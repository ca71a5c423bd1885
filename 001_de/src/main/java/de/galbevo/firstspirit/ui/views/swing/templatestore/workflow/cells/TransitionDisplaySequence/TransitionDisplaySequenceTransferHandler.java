package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.TransitionDisplaySequence;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.ui.common.swing.FsTable;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.util.List;

import javax.activation.DataHandler;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Implementation of a transfer handler for drag and drop
 *
 */
public class TransitionDisplaySequenceTransferHandler extends TransferHandler {

	/**
	 * table
	 */
	private final FsTable _table;

	/**
	 * Transition Sequence Model
	 */
	private final TransitionDisplaySequenceTableModel _tableModel;

	/**
	 * Data Flavor
	 */
	private final DataFlavor localObjectFlavor;

	/**
	 * Constructor - creates a new instance of TransitionDisplaySequenceTransferHandler with
	 * the given parameters
	 * @param table target table
	 * @param tableModel model of current sequence table
	 */
	TransitionDisplaySequenceTransferHandler(FsTable table, TransitionDisplaySequenceTableModel tableModel) {
		super();

		// The transfer carries only the dragged row index as an Integer, so it makes sense only
		// within this table.
		localObjectFlavor = new DataFlavor(Integer.class, "Integer Row Index");
		_table = table;
		_tableModel = tableModel;
	}

	/**
	 * Create the data transfer
	 * @param comp target table component
	 */
	@Override
	protected Transferable createTransferable(JComponent comp) {
		assert comp.equals(_table);
		int row = _table.getSelectedRow();
		_table.setRowSelectionInterval(row, row);
		return new DataHandler(row, localObjectFlavor.getMimeType());
	}

	@Override
	public boolean canImport(TransferHandler.TransferSupport info) {
		boolean canImport = info.getComponent().equals(_table) && info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);

		if (canImport) {
			final JTable.DropLocation location = (JTable.DropLocation) info.getDropLocation();
			final int row = location.getRow();
			final int maxRow = _table.getRowCount();
			// In INSERT_ROWS mode, row equal to the row count means "after the last row", so it is
			// accepted.
			canImport = row <= maxRow;
		}

		// The cursor shows whether the current position will accept the drop.
		_table.setCursor(canImport ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);

		return canImport;
	}

	/**
	 * Transfer types
	 * @param comp component
	 * @return Combined transfer type
	 */
	@Override
	public int getSourceActions(JComponent comp) {
		return TransferHandler.COPY_OR_MOVE | TransferHandler.MOVE;
	}

	/**
	 * import the data
	 * @param info Transfer information
	 */
	@Override
	public boolean importData(TransferHandler.TransferSupport info) {

		final JTable.DropLocation location = (JTable.DropLocation) info.getDropLocation();
		int drop_index = location.getRow();// an out of bounds row drops at the end

		final int max = _table.getRowCount();

		// A negative or too-large drop row appends the item at the end.
		if (drop_index < 0 || drop_index > max) {
			drop_index = max;
		}

		_table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		try {
			int drag_index = (Integer) info.getTransferable().getTransferData(localObjectFlavor);
			List<String> transitionUids = _tableModel.getTransitionUids();
			final String drag_trans = transitionUids.get(drag_index);
			transitionUids.remove(drag_index);
			// Removing the dragged row shifts later rows up by one, so a target below it moves
			// back one place. Example: with [A,B,C,D], dragging B (1) to before D (3) removes B to
			// give [A,C,D]. The target becomes 2, giving [A,C,B,D].
			if (drop_index > drag_index) drop_index--;
			transitionUids.add(drop_index, drag_trans);
			// This passes back the same list instance that was changed in place.
			_tableModel.setTransitionUids(transitionUids);
			_table.getSelectionModel().addSelectionInterval(drop_index, drop_index);
			_table.updateUI();
			return true;
		} catch (Exception e) {
			// Any failure is logged, and the drop reports false.
			Logging.logError("error changing transition position - " + e.getMessage(), e, this.getClass());
		}

		return false;
	}

	/**
	 * reset the cursor after the drag has finished
	 * @param comp table component
	 * @param transferable data prevously transfered
	 * @param act action
	 */
	@Override
	protected void exportDone(JComponent comp, Transferable transferable, int act) {
		// The cursor is reset after every drag, whether or not the drop succeeded.
		_table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

}
