package de.galbevo.firstspirit.ui.views.swing.common.query;

import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.ChangeSupport;
import de.galbevo.firstspirit.ui.common.SignalListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * A TableModel that wraps {@link Parameters.Value Parameter Values}.
 *
 */
public class ParametersTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    private List<Parameters.Value> _parameters;
    private final LocalizationAgent _localizationAgent;
    private final ChangeSupport<ParametersTableModel> _changes;

    /**
     * Constructor
     *
     */
    public ParametersTableModel(final SpecialistsBroker broker) {
        super();

        _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

        _parameters = new ArrayList<Parameters.Value>();

        _changes = new ChangeSupport<ParametersTableModel>();
    }

    /**
     * Gets the parameters.
     *
     * @return The Parameter List.
     */
    public List<Parameters.Value> getParameters() {
        return _parameters;
    }

    /**
     * Sets the parameters.
     *
     * @param parameters The new Parameter List.
     */
    public void setParameters(final List<Parameters.Value> parameters) {
        _changes.clear();

        // The list is copied, so later changes to the caller's list do not affect the rows.
        _parameters = new ArrayList<Parameters.Value>(parameters);
        fireTableDataChanged();
    }

    /**
     * Adds a Change Listener.
     *
     * @param listener The listener to add.
     */
    public void addListener(final SignalListener listener) {
        _changes.addListener(listener);
    }

    /**
     * Removes a Change Listener.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(final SignalListener listener) {
        _changes.removeListener(listener);
    }

    /**
     * Query, if the underlying Changes Listeners has detected changes.
     *
     * @return <code>true</code>, if the underlying Changes Listeners has
     * detected changes, otherwise <code>false</code>.
     */
    public boolean hasChanges() {
        return _changes.hasChanges();
    }

    @Override
    public int getRowCount() {
        return _parameters.size();
    }

    @Override
    public int getColumnCount() {
        return Column.count();
    }

    @Override
    public String getColumnName(final int columnIndex) {
        final Column column = Column.get(columnIndex);
        return _localizationAgent.getMessage(column.resourceKey());
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        return Column.get(columnIndex) == Column.VALUE;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        final Column column = Column.get(columnIndex);
        final Parameters.Value value = _parameters.get(rowIndex);

        switch (column) {
            case NAME:
                return value.getIdentifier();
            case VALUE:
                return value.getValue();
            default:
                throw new IllegalArgumentException("No such column with index '"
                        + columnIndex + "'.");
        }
    }

    @Override
    public void setValueAt(final Object aValue,
                           final int rowIndex,
                           final int columnIndex) {
        final Column column = Column.get(columnIndex);
        if (column == Column.VALUE) {
            final Parameters.Value value = _parameters.get(rowIndex);
            value.setValue(aValue);

            final String identifier = value.getIdentifier();
            // Change support compares the new value with the initial value, which is how
            // hasChanges reports edits.
            _changes.update(this, identifier, aValue, value.getInitialValue());

            fireTableCellUpdated(rowIndex, columnIndex);
        } else {
            throw new IllegalArgumentException("Cannot set value for column with index '"
                    + columnIndex + "',");
        }
    }

    public Class<?> getValueType(final int row) {
        return _parameters.get(row).getType();
    }

    /**
     * Loads the given context params.
     *
     * @param values the map with the values. Must not be {@code null}.
     */
    public void load(final Map<String, Object> values) {
        // Existing tracking is reset, and every current value is then re-registered against its
        // new baseline.
        _changes.clear();

        final Set<String> existingIdentifiers = new HashSet<String>();
        for (final Parameters.Value value : _parameters) {
            final String identifier = value.getIdentifier();
            existingIdentifiers.add(identifier);
            if (values.containsKey(identifier)) {
                value.setValue(values.get(identifier));
                // Both the current value and the initial value are set, so loaded values count as
                // unchanged.
                value.setInitialValue(values.get(identifier));
            }
            _changes.update(this, identifier, value.getValue(), value.getInitialValue());
        }

        /*
         * Context params without a corresponding Value are added to the
         * Change Support as a change.
         */
        for (final Map.Entry<String, Object> entry : values.entrySet()) {
            final String identifier = entry.getKey();
            if (!existingIdentifiers.contains(identifier)) {
                // Stored params that have no matching row are registered as changes, so hasChanges
                // is true until the next store.
                _changes.update(this, identifier, null, entry.getValue());
            }
        }
    }

    /**
     * Stores the parameter values to the content params.
     *
     * @param content2Params the content params. Must not be {@code null}.
     */
    public void store(final Content2Params content2Params) {
        // Every row is written, not only the changed ones, and the tracked changes are then
        // cleared.
        content2Params.setFilterParams(Parameters.toValueMap(getParameters()));
        _changes.clear();
    }

    /**
     * Enum for the Columns of the Table.
     *
     */
    public enum Column {
        NAME("de.galbevo.firstspirit.admin_EditChannelParamLbl"),
        VALUE("de.galbevo.firstspirit.client_VarValueColumn");

        private String _resourceKey;

        /**
         * Constructor.
         *
         * @param resourceKey the key of the resource.
         */
        Column(final String resourceKey) {
            _resourceKey = resourceKey;
        }

        /**
         * Get the number of columns.
         *
         * @return the number of columns.
         */
        public static int count() {
            return values().length;
        }

        /**
         * Get a column by id.
         *
         * @param ordinal the id of the column.
         * @return the {@link Column}.
         */
        public static Column get(final int ordinal) {
            // The check uses enum ordinal order, so the column indexes follow the declaration
            // order of the constants.
            if (0 <= ordinal && ordinal < count()) {
                return values()[ordinal];
            }

            throw new IllegalArgumentException("no such column '" + ordinal + "'");
        }

        /**
         * Get the unique key.
         *
         * @return the unique key.
         */
        public String resourceKey() {
            return _resourceKey;
        }
    }
}
