package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.swing.ColumnToolTipProvider;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Key;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The {@code ContentTableModel} represents the {@link TableModel} used within a {@link ContentTable}.
 *
 */
public class ContentTableModel extends AbstractTableModel implements ColumnToolTipProvider {

	/** The {@link SpecialistsBroker} used for the {@code ContentTableModel}. */
	private final SpecialistsBroker _broker;
	/** The {@link TableTemplate} used within the {@code ContentTableModel}. */
	private final TableTemplate _template;
	/** {@code true}, if a specific release is shown; {@code false} otherwise. */
	private final boolean _release;
	/** The {@link Language} used for reading meta columns. */
	private final Language _persistencyLanguage;
	/** The list of columns displayed by the table. */
	private final List<Column<?>> _columns;

	/** The list of data items. */
	private List<Dataset> _datasets;
	/** {@code true}, if loading is enabled; {@code false} otherwise. */
	private boolean _loadEnabled;
	
	
	/**
	 * Creates a new {@code ContentTableModel}.
	 * 
	 * @param broker the {@link SpecialistsBroker} used for the model.
	 * @param template the table template for the table model.
	 * @param release {@code true}, if the table presents a specific release; {@code false} otherwise.
	 * @param persistencyLanguage the language used to read meta columns.
	 */
	public ContentTableModel(final SpecialistsBroker broker, final TableTemplate template, final boolean release, final Language persistencyLanguage) {
		// The column list is built by reset() at the end of the constructor, so every field it
		// reads must already be assigned.
		_broker = broker;
		_template = template;
		_release = release;
		_persistencyLanguage = persistencyLanguage;
		_columns = new ArrayList<Column<?>>();
		_datasets = new ArrayList<Dataset>();
		_loadEnabled = true;
		reset();
	}

	/**
	 * Sets up the table model for the specified (corresponding) {@code columnModel}.
	 * 
	 * @param columnModel the column model for which table model has to be set up.
	 */
	public void setUp(final TableColumnModel columnModel) {
		// Assumes the column model holds at least as many columns, in the same order, as this
		// model.
		for (int i = 0; i < _columns.size(); i++) {
			Column<?> column = _columns.get(i);
			TableColumn tableColumn = columnModel.getColumn(i);
			column.setUp(tableColumn);
		}
	}

	/**
	 * Activates or deactivates the loading of the table model.
	 * 
	 * @param enable {@code true} to enable loading; {@code false} to disable it.
	 */
	public void setLoadEnabled(final boolean enable) {
		_loadEnabled = enable;
	}

	@Override
	public int getRowCount() {
		return _datasets.size();
	}

	@Override
	public int getColumnCount() {
		return _columns.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// While loading is disabled every cell reads as null, and out-of-range rows also give
		// null. A negative column index returns the whole Dataset instead of a cell value.
		if (_loadEnabled && rowIndex > -1 && rowIndex < _datasets.size()) {
			Dataset dataset = getRow(rowIndex);
			if (columnIndex > -1) {
				// A column index at or past the end is not checked and throws.
				return _columns.get(columnIndex).getValue(dataset);
			}
			return dataset;
		}
		return null;
	}
	
	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		return _columns.get(columnIndex).getValueType();
	}
	
	@Override
	public String getColumnName(final int column) {
		return _columns.get(column).getDisplayName();
	}

	@Override
	public String getColumnToolTipText(final int col) {
		final Column<?> column = _columns.get(col);
		if (column instanceof ToolTipProviding) {
			return ((ToolTipProviding) column).getToolTip();
		}
		return column.getDisplayName();
	}

	/**
	 * Returns {@code true}, if the column at given index is sortable.
	 * 
	 * @param column the column to be checked.
	 * @return {@code true}, if the column at given index is sortable; {@code false} otherwise.
	 */
	public boolean isSortable(final int column) {
		return _columns.get(column).isSortable();
	}

	/**
	 * Returns {@code true}, if the cell defined by the specified indices is executable.
	 * 
	 * @param rowIndex the index of the row to be checked.
	 * @param colIndex the index of the column to be checked.
	 * @return {@code true}, if the cell is executable; {@code false} otherwise. 
	 */
	public boolean isExecutable(final int rowIndex, final int colIndex)  {
		final Optional<Executable> optionalExecutable = getExecutable(rowIndex, colIndex);
		if (!optionalExecutable.isPresent()) {
			return false;
		}
		final Executable executable = optionalExecutable.get();
		// The Executable decides per row, so one column may be runnable for some datasets and not
		// for others.
		return executable.isExecutable(getRow(rowIndex));
	}

	/**
	 * Returns the dataset defined by the row index.
	 * 
	 * @param rowIndex the index of the row for which the value has to be returned.
	 * @return the dataset defined by the row index.
	 */
	Dataset getRow(final int rowIndex) {
		return _datasets.get(rowIndex);
	}
	
	/**
	 * Returns the column defined by the column index.
	 * 
	 * @param colIndex the index of the column for which the value has to be returned.
	 * @return the column defined by the column index.
	 */
	Column<?> getColumn(final int colIndex) {
		return _columns.get(colIndex);
	}
	
	/**
	 * Returns the wrapped executable specified by the indices as an optional.
	 * 
	 * @param rowIndex the index of the row for which the wrapped executable has to be returned.
	 * @param colIndex the index of the column for which the wrapped executable has to be returned.
	 * @return the wrapped executable specified by the indices as an optional.
	 */
	Optional<Executable> getExecutable(final int rowIndex, final int colIndex) {
		// Both indices are range-checked, so callers may pass -1 or stale indices and get an empty
		// result.
		if (	colIndex < 0
				|| colIndex >= getColumnCount()) {
			
			return Optional.empty();
		}
		if (	rowIndex < 0
				|| rowIndex >= getRowCount()) {
			
			return Optional.empty();
		}

		final Column<?> column = getColumn(colIndex);
		if (column instanceof Executable) {
			return Optional.of((Executable) column);
		}
		
		return Optional.empty();
	}

	/**
	 * Executes Executables defined by row and column indices.
	 * 
	 * @param rowIndex the index of the row defining the Executable.
	 * @param colIndex the index of the column defining the Executable.
	 */
	public void execute(final int rowIndex, final int colIndex)  {
		final Optional<Executable> optionalExecutable = getExecutable(rowIndex, colIndex);
		optionalExecutable.ifPresent(executable -> {
			Dataset dataset = getRow(rowIndex);
			executable.onExecution(dataset);
		});
	}

	/**
	 * Returns null for columns that cannot be sorted, and callers must handle that.
	 */
	public OrderInformation getOrderInformation(final int colIndex, final boolean ascending) {
		Column<?> column = _columns.get(colIndex);
		if (column.isSortable()) {
			return OrderInformation.on(column, ascending);
		}
		return null;
	}
	
	/**
	 * Loads the specified {@code datasets} into the table model.
	 * 
	 * @param datasets the datasets which should be loaded into the table model.
	 */
	public void load(final List<Dataset> datasets) {
		// The list is taken by reference, not copied; a change made later to it without a fire
		// event leaves the view out of step.
		_datasets = datasets;
		fireTableDataChanged();
	}
	
	/**
	 * Adds a column to the table.
	 * 
	 * @param column the column which should be added to the table.
	 */
	public void addColumn(final Column<?> column) {
		// Does not fire a structure event; the table sees the column only after the next structure
		// change.
		_columns.add(column);
	}
	
	/**
	 * Resets all attached columns to the type specified by the attached table template.
	 */
	public void reset() {
		// Column order is the status column, then key columns, then the visible mappings. setUp
		// and the index lookups rely on this order.
		_columns.clear();

		// check if this is a temporal schema and the release mode is ON
		if (	_broker.<ProjectAgent>requireSpecialist(ProjectAgent.TYPE).useRelease()
				&& _template.getSchema().getOrSchema().isTemporal()) {
			
			// A release view shows the StateColumn; otherwise the ColorColumn shows the change
			// status.
			if (_release) {
				_columns.add(new StateColumn(_broker, _template));
			} else {
				_columns.add(new ColorColumn(_broker));
			}
		}

		EntityType entityType = _template.getEntityType();
		Key key = entityType.getKey();

		if (key != null) {
			List<SimpleAttribute<?>> attributes = key.getAttributes();
			// use fs_id if the table template has no primary key
			if (attributes.size() == 1 && "fs_id".equalsIgnoreCase(attributes.get(0).getName())) {
				_columns.add(new IdColumn(_broker.<LocalizationAgent>requireSpecialist(LocalizationAgent.TYPE)));
			} else {
				for (final SimpleAttribute<?> a : attributes) {
					String name = a.getName();
					_columns.add(new AttributeColumn(new String[] { name }, entityType, name));
				}
			}
		}

		GomEditorProvider gomProvider = _template.getGomProvider();
		for (final TableTemplate.Mapping mapping : _template.getMappings()) {
			if (mapping.isVisible()) {
				GomFormElement gom = gomProvider.findEditor(mapping.getName());
				// Mappings without a matching form editor are skipped silently.
				if (gom != null) {
					MappingColumn column = new MappingColumn(_broker, mapping, gom, getPersistencyLanguage());
					_columns.add(column);
				}
			}
		}

		// A full structure event makes the JTable rebuild its columns, after which setUp has to be
		// applied again.
		fireTableStructureChanged();
	}

	/**
	 * Returns the {@link Language persistency Language}.
	 * 
	 * @return the persistency {@code Language}.
	 */
	private Language getPersistencyLanguage() {
		// Falls back to the content language setting when no language was given.
		return _persistencyLanguage != null ? _persistencyLanguage : _broker.<ContentSettingsAgent>requireSpecialist(ContentSettingsAgent.TYPE).getLanguage();
	}
}
