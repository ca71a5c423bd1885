/*
 * Turns the current row of a JDBC result set into a ResultWrapper for one entity type. process
 * sets the per-row fields, lets each attribute of the type visit this extractor, and then copies
 * every column still left in _columns into the DTO. Simple attributes write their own column and
 * remove it from that collection. Relation attributes store a ComplexValueProxy of foreign-key
 * values under the attribute's name. The per-row fields are cleared in a finally block, so each
 * call handles exactly one row, and the result set must already be positioned on it.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.QueryException;
import de.galbevo.or.impl.schema.AbstractAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.AttributeVisitor;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.impl.schema.SimpleAttributeImpl;
import de.galbevo.or.query.Join;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.Table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultSetExtractor extends ORLogging implements AttributeVisitor {
    private final EntityTypeImpl _entityType;
    /**
     * These fields are set only during process and shared with the visit methods; outside a call
     * _dto, _resultSet and _complexValues are null.
     */
    private EntityDTO _dto;
    private Map<String, Object> _complexValues;
    private ResultSet _resultSet;
    private long _queryTime;
    /**
     * Taken once from the table. Simple attributes remove entries as they handle them, so the fill
     * loop in process reads only columns that no attribute covered. The removals carry over to
     * later process calls.
     */
    private final Collection<Column> _columns;

    public ResultSetExtractor(final EntityTypeImpl entityType) {
        _entityType = entityType;
        _columns = _entityType.getTable().getColumns();
    }

    public ResultWrapper process(final ResultSet resultSet, final long queryTime) throws ORException {
        _resultSet = resultSet;
        _queryTime = queryTime;
        _dto = new EntityDTO();

        // Visit the attributes and pass the relevant data to the DTO:
        final Collection<AbstractAttribute<?>> attributes = _entityType.getAttributes();
        for(final AbstractAttribute attribute : attributes) {
            attribute.accept(this);
        }

        try {
            // Fill remaining attributes:
            for (final Column column : _columns) {
                // Remaining columns are converted by their own type code, and any SQLException
                // becomes a QueryException.
                _dto.set(column.getName(), Conversion.mapColumnObjectFromDB(column.getTypeCode(), _resultSet, column.getName()));
            }
            // _complexValues is still null here when no relation attribute stored a value;
            // ResultWrapper creates an empty map on demand in that case.
            return new ResultWrapper(_dto, _complexValues);
        } catch (SQLException e) {
            throw new QueryException(e);
        } finally {
            // Clearing in finally drops the references to the result set and row data even when
            // reading fails.
            _dto = null;
            _resultSet = null;
            _complexValues = null;
        }
    }

    @Override
    public void visit(final SimpleAttributeImpl attribute) throws ORException {
        final Column column = attribute.getColumn();
        try {
            // The value is converted by the attribute's declared type rather than by the column's
            // type code.
            final Object value = Conversion.mapColumnObjectFromDB(attribute.getType(), _resultSet, column.getName());
            _dto.set(column.getName(), value);
            // Now that it is handled we don't need to consider it further:
            _columns.remove(column);
        } catch (SQLException e) {
            throw new QueryException(e);
        }
    }

    @Override
    public void visit(final EntityAttribute attribute) throws ORException {
        final ForeignKey foreignKey = attribute.getForeignKey();

        //if its not the many side we have to get the values
        if (foreignKey.isOneToOne() && !attribute.isMainAttribute()) {
            getComplexValues().put(
                    attribute.getName(),
                    extractFKValue(foreignKey.getParentColumns(), foreignKey
                            .getChildColumns()));
        }
        // its the many side of a one to many and check if the relation is 0:1 and is not set
        else {
            //check if we have columns in resultset with the relation, because if thy are null, the relation is set to null
            try {
                // If any child foreign-key column is SQL NULL, the relation is unset and no entry
                // is stored for this attribute.
                for (final Column column : foreignKey.getChildColumns()) {
                    if (_resultSet.getObject(column.getName()) == null) {
                        return;
                    }
                }
            } catch (final SQLException e) {
                throw new QueryException(e);
            }
            // Otherwise the proxy pairs the child columns read from this row with the external
            // names of the parent columns.
            getComplexValues().put(
                    attribute.getName(),
                    extractFKValue(foreignKey.getChildColumns(),
                            foreignKey.getParentColumns()));
        }
    }

    @Override
    public void visit(final ListAttribute attribute) throws ORException {
        final ForeignKey foreignKey = attribute.getForeignKey();
        // List attributes always get an entry built from the parent key columns, whether or not
        // related rows exist.
        getComplexValues().put(
                attribute.getName(),
                extractFKValue(foreignKey.getParentColumns(), foreignKey
                        .getChildColumns()));
    }

    @Override
    public void visit(final AggregateAttribute attribute) throws ORException {
        final Table relationTable = attribute.getRelationTable();
        // The key values come from the relation table's foreign key back to this entity, and a
        // Join built from the attribute is attached to the proxy.
        final ForeignKey foreignKey = relationTable.getForeignKeyToTable(
                attribute, false);
        final ComplexValueProxy value = extractFKValue(
                foreignKey.getParentColumns(), foreignKey.getChildColumns());
        value.setJoin(new Join(attribute));
        getComplexValues().put(attribute.getName(), value);
    }

    /**
     * Creates a {@link ComplexValueProxy} from the current {@link ResultSet}
     * entry.
     */
    private ComplexValueProxy extractFKValue(
            final List<Column> rsColumns,
            final List<Column> columns) throws ORException {
        ComplexValueProxy value;
        try {

            // Columns are paired by index: rsColumns are read from the row and columns supply the
            // external names, so both lists need the same length. Example: key columns (a, b)
            // holding va and vb give the proxy entries extA->va and extB->vb. A single column uses
            // the one-value constructor.
            if (rsColumns.size() == 1) {
                final Column column = rsColumns.get(0);

                final String externalColumnName = columns.get(0).getExtName();
                final Object val = Conversion.mapColumnObjectFromDB(
                        column.getTypeCode(), _resultSet, column.getName());
                value = new ComplexValueProxy(_queryTime, externalColumnName,
                        val);
            } else {
                value = new ComplexValueProxy(rsColumns.size(), _queryTime);
                for (int i = 0; i < rsColumns.size(); ++i) {
                    final Column column = rsColumns.get(i);
                    value.add(columns.get(i).getExtName(),
                            Conversion.mapColumnObjectFromDB(column.getTypeCode(), _resultSet,
                                    column.getName()));
                }
            }
        } catch (final SQLException e) {
            throw new QueryException(e);
        }
        return value;
    }


    private Map<String, Object> getComplexValues() {
        // Created lazily, so the map stays null for rows whose type has no relation attributes.
        if (_complexValues == null) {
            _complexValues = new HashMap<String, Object>();
        }
        return _complexValues;
    }

}
