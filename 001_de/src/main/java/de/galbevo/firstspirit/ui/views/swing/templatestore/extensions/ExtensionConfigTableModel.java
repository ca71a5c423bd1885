/*
 * Backs a Swing table with one row per template set and one column per added mediator, after a
 * fixed first column that holds the set's display name. Callers add mediators first and then call
 * load, which stores each mediator's extension value in a per-row cell map. Edits made through
 * setValueAt update that map and are reported to the change tracker and to table listeners. save
 * walks the template sets in the same order and hands each cell back to its mediator, so a row
 * index is a position in the template set list.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.extensions;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateExtension;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.ui.common.ChangeSupport;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.views.swing.templatestore.MasterTemplatePropertiesView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the page properties table view.
 *
 */
public final class ExtensionConfigTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 9156960765932080434L;

	/**
	 * List of available template sets
	 */
	private final List<TemplateSet> _templateSets;

	/**
	 * Specialist broker
	 */
	private final SpecialistsBroker _broker;

	/**
	 * Localization agent
	 */
	private final LocalizationAgent _localizationAgent;

	/**
	 * Map holding all the values of each row
	 */
	private final Map<Integer, Map<Integer, Object>> _values;

	/**
	 * Table changes
	 */
	private final ChangeSupport<Integer> _changes;

	/**
	 * Column mediators
	 */
	private final ArrayList<ExtensionColumnMediator> _mediators;

	/**
	 * @param templateSets the list of template sets
	 * @param broker agency broker
	 */
	public ExtensionConfigTableModel(final List<TemplateSet> templateSets, final SpecialistsBroker broker) {
		this._broker = broker;
		// The localization agent is fetched once here for the first column's header, while the UI
		// agent is fetched again on each load.
		this._localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
		this._templateSets = templateSets;
		this._values = new HashMap<Integer, Map<Integer, Object>>();
		this._changes = new ChangeSupport<Integer>();
		this._mediators = new ArrayList<ExtensionColumnMediator>();
	}

	/**
	 * Are there any unsaved changes in the property table
	 */
	public boolean isModified() {
		return _changes.hasChanges();
	}

	/**
	 * Add a modification listener
	 */
	public void addModificationListener(final SignalListener listener) {
		_changes.addListener(listener);
	}

	/**
	 * Remove modification listener
	 */
	public void removeModificationListener(final SignalListener listener) {
		_changes.removeListener(listener);
	}

	/**
	 * Add a column to the table model
	 */
	public void add(final ExtensionColumnMediator extensionColumn) {
		_mediators.add(extensionColumn);
	}

	/**
	 * Load table data of a given template from master template.
	 */
	public void load(final MasterTemplate template) {
		final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);

		// Row indexes follow the template set list's iteration order, which save and
		// isCellEditable also rely on. Each row gets a fresh cell map before any setValueAt,
		// because setValueAt only logs an error for a row without one; a second load replaces the
		// earlier maps.
		int rowIndex = 0;
		for (final TemplateSet templateSet : _templateSets) {
			// create row data store
			_values.put(rowIndex, new HashMap<Integer, Object>());

			final TemplateExtension templateExtension = template.getTemplateExtension(templateSet);

			// set template set cell
			setValueAt(uiAgent.getDisplayName(templateSet), rowIndex, 0);

			// set values for each cell of the row
			for (int columnIndex = 1; columnIndex < getColumnCount(); columnIndex++) {
				// Columns are shifted by one against the mediator list because column 0 holds the
				// name; with two mediators, column 2 reads from _mediators.get(1).
				final ExtensionColumnMediator mediator = _mediators.get(columnIndex - 1);
				// Storing through setValueAt means loading also passes every cell through the
				// change tracker and fires a cell update.
				setValueAt(mediator.getValue(templateExtension), rowIndex, columnIndex);
			}

			// increment row index
			rowIndex++;
		}
	}

	/**
	 * Saves value changes.
	 */
	public void save(final MasterTemplate template) {
		int rowIndex = 0;
		for (final TemplateSet templateSet : _templateSets) {
			final TemplateExtension templateExtension = template.getTemplateExtension(templateSet);
			for (int i = 1; i < getColumnCount(); i++) {
				final ExtensionColumnMediator mediator = _mediators.get(i - 1);
				// Column 0 is skipped, so the display name is never written back; a cell that was
				// never loaded yields null, which reaches the mediator's setter unchanged.
				mediator.setValue(templateExtension, getValueAt(rowIndex, i));
			}

			rowIndex++;
		}
	}

	@Override
	public int getRowCount() {
		return _templateSets.size();
	}

	@Override
	public int getColumnCount() {
		// With no mediators the table has only the name column, and load and save touch no
		// extension values.
		return _mediators.size() + 1;
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		if (columnIndex == 0) {
			return String.class;
		}

		return _mediators.get(columnIndex - 1).getType();
	}

	@Override
	public String getColumnName(final int column) {
		if (column == 0) {
			return _localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateView.PageProperties.TemplateSet");
		}
		return _mediators.get(column - 1).getColumnName();
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		// The name column is never editable, and rows whose template set is inactive stay
		// read-only in every column.
		return columnIndex > 0 && _templateSets.get(rowIndex).isActive();
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		// A loaded row that lacks a column key, for example for a mediator added after load,
		// returns null without logging.
		final Map<Integer, Object> entity = _values.get(rowIndex);
		if (entity != null) {
			return entity.get(columnIndex);
		}
		Logging.logError("Tried getting a value from a non existant row (" + rowIndex + ") at column (" + columnIndex + ")", MasterTemplatePropertiesView.class);
		return null;
	}

	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
		final Map<Integer, Object> entity = _values.get(rowIndex);
		if (entity != null) {
			// The old value is read before the put so the change tracker receives both the new and
			// the previous value of this cell.
			final Object oldValue = entity.get(columnIndex);
			entity.put(columnIndex, aValue);
			_changes.update(rowIndex, columnIndex, aValue, oldValue);
			fireTableCellUpdated(rowIndex, columnIndex);
		} else {
			Logging.logError("Tried setting a value to a non existant row (" + rowIndex + ") at column (" + columnIndex + ")", MasterTemplatePropertiesView.class);
		}
	}
}
