package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.TransitionDisplaySequence;

import de.galbevo.firstspirit.agency.LocalizationAgent;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Sequence model
 *
 */
class TransitionDisplaySequenceTableModel extends AbstractTableModel {

	/**
	 *  column index for the name
	 */
	private static final int COLUMN_TRANSITION = 0;

	/**
	 * List of transitions
	 */
	private List<String> _transitionUids;
	/**
	 * Localization agent for I18n text
	 */
	private final LocalizationAgent _localizationAgent;

	/**
	 *  Generated serial version UID.
	 */
	private static final long serialVersionUID = 4576156040954303843L;

	/**
	 * Constructor - creates a new instance of TransitionDisplaySequenceTableModel with
	 * the given parameters
	 * @param transitionUids List of input transitions
	 * @param localizationAgent localizationAgent for UI text
	 */
	TransitionDisplaySequenceTableModel(List<String> transitionUids, LocalizationAgent localizationAgent) {
		// The list is kept by reference, not copied, so every reorder made through this model also
		// changes the caller's list.
		_transitionUids = transitionUids;
		_localizationAgent = localizationAgent;
	}

	/**
	 * returns the amount of rows
	 * @return number of rows of the table
	 */
	@Override
	public int getRowCount() {
		return _transitionUids.size();
	}

	/**
	 * returns the amount columns
	 * @return number of columns of the table
	 */
	@Override
	public int getColumnCount() {
		// There is only one column, so COLUMN_TRANSITION is the only index that returns real data.
		return 1;
	}

	/**
	 * returns the localized name of the given column
	 * @param column column index
	 * @return localized column name
	 */
	@Override
	public String getColumnName(int column) {
		// Any other column index gets an empty header rather than an exception.
		if( column == COLUMN_TRANSITION ) { return _localizationAgent.getMessage("fs.workflow.control.actions.NewTransitionAction.InitName"); }
		return "";
	}

	/**
	 * returns the transition for the given row
	 * @param rowIndex selected row
	 * @param columnIndex selected column
	 * @return the transition at the given row and column
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// An empty UID is shown as a placeholder so its row stays visible. The list entry itself
		// is left unchanged.
		if( columnIndex == COLUMN_TRANSITION ) { return _transitionUids.get(rowIndex).isEmpty() ? "*empty_name*" : _transitionUids.get(rowIndex); }
		return "";
	}

	/**
	 * all the given transitions
	 * @return all the given transitions
	 */
	List<String> getTransitionUids() {
		return _transitionUids;
	}

	/**
	 * set the given transitions
	 * @param transitionUids all the given transitions
	 */
	void setTransitionUids(List<String> transitionUids) {
		_transitionUids = transitionUids;
	}
}
