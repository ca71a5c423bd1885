/*
 * Backs the variables table with a sorted list of names and reads each row's value and state from
 * the Variables object. As that object's listener, it adds and removes names to stay in sync and
 * sets a changed flag, which load and store clear. Row indices passed in by the view are positions
 * in this sorted list.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore.variables;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class VariablesTableModel extends AbstractTableModel implements Variables.Listener {

	private static final int COLUMN_NAME = 0;
	private static final int COLUMN_VALUE = 1;

	private final SpecialistsBroker _broker;
	private final Language _persistencyLanguage;
	/**
	 * Kept sorted; row i shows the name at index i.
	 */
	private final List<String> _variableNames;
	private Variables _variables;
	/**
	 * Set by every handled listener event and cleared by load and store.
	 */
	private boolean _changed;

	public VariablesTableModel(final SpecialistsBroker broker, final Language persistencyLanguage) {
		this._broker = broker;
		this._variableNames = new ArrayList<String>();
		this._persistencyLanguage = persistencyLanguage;
	}

	public int getRowCount() {
		return _variableNames.size();
	}

	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(final int column) {
        // Headers are looked up again through the localization agent on each call.
        return switch (column) {
            case COLUMN_NAME -> _broker
                    .requireSpecialist(LocalizationAgent.TYPE)
                    .getMessage("de.galbevo.firstspirit.client_VarNameColumn");
            case COLUMN_VALUE -> _broker
                    .requireSpecialist(LocalizationAgent.TYPE)
                    .getMessage("de.galbevo.firstspirit.client_VarValueColumn");
            default -> super.getColumnName(column);
        };
	}

	public Object getValueAt(final int rowIndex, final int columnIndex) {
		final String variableName = _variableNames.get(rowIndex);

		return switch (columnIndex) {
			case COLUMN_NAME -> variableName;
			// Values are read for this model's language only.
			case COLUMN_VALUE -> _variables.get(variableName, _persistencyLanguage);
			default -> null;
		};
	}

	public Variables.State getState(final int rowIndex) {
		final String variableName = _variableNames.get(rowIndex);
		return _variables.getState(variableName);
	}

	public String getVariableName(final int rowIndex) {
		return _variableNames.get(rowIndex);
	}

	public int getRowForVariableName(final String variableName) {
		return _variableNames.indexOf(variableName);
	}

	/**
	 * The argument is dereferenced, so it must not be null. A structure-changed event is fired
	 * because every row is replaced.
	 */
	public void load(final Variables variables) {
		_changed = false;

		// The model leaves the Variables of an earlier load, so it is registered on one instance only
		// and exactly once.
		if (_variables != null) {
			_variables.removeListener(this);
		}
		this._variables = variables;
		_variables.addListener(this);
		_variableNames.clear();
		_variableNames.addAll(_variables.getNames());
		Collections.sort(_variableNames);
		fireTableStructureChanged();
	}

	public void store() {
		_changed = false;
	}

	/**
	 * The list is re-sorted before the row is looked up, so the insert event names the sorted
	 * position; for example, adding "b" to [a, c] reports row 1.
	 */
	public void onVariableAdded(final String name) {
		_variableNames.add(name);
		Collections.sort(_variableNames);
		final int row = _variableNames.indexOf(name);
		_changed = true;

		fireTableRowsInserted(row, row);
	}

	public void onVariableChanged(final Language language, final String name) {
		// A null language counts as affecting this model's language. Changes in other languages
		// are ignored and do not set the changed flag.
		if (language == null || language.equals(_persistencyLanguage)) {
			final int row = _variableNames.indexOf(name);
			_changed = true;

			fireTableRowsUpdated(row, row);
		}
	}

	public void onVariableRemoved(final String name) {
		// The index must be read before the removal, because afterwards indexOf no longer finds
		// the name and returns -1.
		final int row = _variableNames.indexOf(name);
		_variableNames.remove(name);
		_changed = true;

		fireTableRowsDeleted(row, row);
	}

	public boolean hasChanged() {
		return _changed;
	}
}
