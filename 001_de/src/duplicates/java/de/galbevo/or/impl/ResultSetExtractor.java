/*
 * Turns the current row of a ResultSet into a ResultWrapper for one entity type. The wrapper holds
 * an EntityDTO that maps column names to converted values, plus a map from attribute name to
 * ComplexValueProxy that holds the key values leading to related rows. process stores the row in
 * fields, lets each attribute visit itself, then copies the columns that no simple attribute took.
 * The per-row fields are cleared when process ends, so the visit methods work only inside a
 * process call.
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
   private EntityDTO _dto;
   private Map<String, Object> _complexValues;
   private ResultSet _resultSet;
   private long _queryTime;
   /**
    * Shrinks as simple attributes take their columns, and the removals carry over to later rows.
    */
   private final Collection<Column> _columns;

   public ResultSetExtractor(final EntityTypeImpl entityType) {
      _entityType = entityType;
      _columns = _entityType.getTable().getColumns();
   }

   /**
    * Attributes must be visited before the leftover loop, since their visits remove columns from
    * _columns. The wrapper's complex-value map is null when no attribute stored a value.
    */
   @SuppressWarnings("unchecked")//NOSONAR
   public ResultWrapper process(final ResultSet resultSet, final long queryTime) throws ORException {
      _resultSet = resultSet;
      _queryTime = queryTime;
      _dto = new EntityDTO();
      final Collection<AbstractAttribute<?>> attributes = _entityType.getAttributes();
      for (final AbstractAttribute attribute: attributes) {
         attribute.accept(this);
      }
      try {
         for (final Column column : _columns) {
            // columns of simple attributes have already been removed from _columns
            _dto.setValue(column.getName(), Conversion.mapColumnObjectFromDB(column.getTypeCode(), _resultSet, column.getName()));
         }
         return new ResultWrapper(_dto, _complexValues, null);
      } catch (final SQLException e) {
         throw new QueryException(e);
      } finally {
         _dto = null;
         _resultSet = null;
         _complexValues = null;
      }
   }

   /**
    * Converts using the attribute's own type, whereas the leftover loop uses each column's type
    * code.
    */
   @SuppressWarnings("unchecked")//NOSONAR
   public void visit(final SimpleAttributeImpl attribute) throws ORException {
      final Column column = attribute.getColumn();
      try {
         final Object value = Conversion.mapColumnObjectFromDB(attribute.getType(), _resultSet, column.getName());
         _dto.setValue(column.getName(), value);
         // _dto is a map (column name => value), so multiple entries with same
         // column name are ignored. Therefore just one entry for each column
         // name will exist!
         _columns.remove(column);
      } catch (final SQLException e) {
         throw new QueryException(e);
      }
   }

   /**
    * A non-main one-to-one takes this row's parent-key values, named after the child columns.
    * Otherwise this row's child foreign-key values are taken, named after the parent columns, but
    * only when none is null, so a null reference adds no entry.
    */
   public void visit(final EntityAttribute attribute) throws ORException {
      final ForeignKey foreignKey = attribute.getForeignKey();
      if (foreignKey.isOneToOne() && !attribute.isMainAttribute()) {
         // 1:1 in general needs an opposed attribute! this is the reason why we usually don't query
         // the value here
         // but the special case is if the referencing table has a single field key and the 1:1
         // mapping has a default target key as retail key defined
         getComplexValues().put(attribute.getName(), extractFKValue(foreignKey.getParentColumns(), foreignKey.getChildColumns()));
      } else {
         // check if fk values are null
         try {
            for (final Column column : foreignKey.getChildColumns()) {
               if (_resultSet.getObject(column.getName()) == null) {
                  return;
               }
            }
         } catch (final SQLException e) {
            throw new QueryException(e);
         }
         getComplexValues().put(attribute.getName(), extractFKValue(foreignKey.getChildColumns(), foreignKey.getParentColumns()));
      }
   }

   /**
    * Pairs this row's parent-key values with the child columns' external names.
    */
   public void visit(final ListAttribute attribute) throws ORException {
      final ForeignKey foreignKey = attribute.getForeignKey();
      getComplexValues().put(attribute.getName(), extractFKValue(foreignKey.getParentColumns(), foreignKey.getChildColumns()));
   }

   public void visit(final AggregateAttribute attribute) throws ORException {
      final Table relationTable = attribute.getRelationTable();
      final ForeignKey foreignKey = relationTable.getForeignKeyToTable(attribute, false);
      final ComplexValueProxy value = extractFKValue(foreignKey.getParentColumns(), foreignKey.getChildColumns());
      // set a join for this attribute on the proxy
      value.setJoin(new Join(attribute));
      getComplexValues().put(attribute.getName(), value);
   }

   /**
    * Reads each rsColumns entry from the row by its type code and stores it under the external
    * name of the entry at the same index in columns; the lists must line up by index. Example:
    * parent [ID] with child [ORDER_ID] gives a one-pair proxy, ORDER_ID's external name mapped to
    * this row's ID. An empty list yields an empty proxy.
    */
   @SuppressWarnings("unchecked")//NOSONAR
   private ComplexValueProxy extractFKValue(final List<Column> rsColumns, final List<Column> columns) throws ORException {
      try {
         if (rsColumns.size() == 1) {
            final Column column = rsColumns.get(0);
            final String externalColumnName = columns.get(0).getExtName();
            final Object value = Conversion.mapColumnObjectFromDB(column.getTypeCode(), _resultSet, column.getName());
            return new ComplexValueProxy(_queryTime, externalColumnName, value, null);
         } else {
            final ComplexValueProxy value = new ComplexValueProxy(rsColumns.size(), _queryTime, null);
            for (int i = 0; i < rsColumns.size(); i++) {
               final Column column = rsColumns.get(i);
               value.put(columns.get(i).getExtName(), Conversion.mapColumnObjectFromDB(column.getTypeCode(), _resultSet, column.getName()));
            }
            return value;
         }
      } catch (final SQLException e) {
         throw new QueryException(e);
      }
   }

   private Map<String, Object> getComplexValues() {
      if (_complexValues == null) {
         _complexValues = new HashMap<String, Object>();
      }
      return _complexValues;
   }

}
