/*
 * Restores a deleted entity, and the deleted entities tied to it through its reference attributes,
 * by re-inserting their stored rows. process fetches the entity's row, builds an InsertStatement
 * from it and pushes row and statement on two stacks. The visit methods run while the entity's
 * attributes are walked; they peek at those stacks and may call process again for related
 * entities. execute runs afterwards and sends the collected inserts in the order kept in
 * _sortedStatements.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.AbstractAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.AttributeVisitor;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.impl.schema.SimpleAttributeImpl;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

class RestoreEntity implements AttributeVisitor {

   private final AbstractSessionHandler _sessionHandler;
   private final PersistentContext _context;
   /**
    * Keys of every entity process has attempted; stops the recursion from looping between entities
    * that reference each other and from inserting a row twice.
    */
   private final Set<KeyValue> _processedEntities;
   /**
    * The top entries belong to the entity whose attributes are being visited; a nested process
    * call pushes its own entries and pops them before returning, so the caller's entries are on
    * top again.
    */
   private final Stack<ResultWrapper> _datas;
   private final Stack<AbstractUpdateStatement> _statements;
   /**
    * Every insert built, in execution order; it is never popped, and main-attribute visits move an
    * insert to its end.
    */
   private final List<AbstractUpdateStatement> _sortedStatements;

   RestoreEntity(AbstractSessionHandler sessionHandler, PersistentContext context) {
      _sessionHandler = sessionHandler;
      _context = context;
      _processedEntities = new HashSet<KeyValue>();
      _datas = new Stack<ResultWrapper>();
      _statements = new Stack<AbstractUpdateStatement>();
      _sortedStatements = new ArrayList<AbstractUpdateStatement>();
   }

   /**
    * Returns true only for a non-null identifier that is reported deleted, has not been handled by
    * this instance and whose fetch yields exactly one row. The key is recorded before fetching, so
    * an identifier whose fetch gives zero or several rows still counts as handled, and later calls
    * for it return false.
    */
   boolean process(final Identifier identifier) throws ORException {
      if (identifier != null) {
         if (isDeleted(identifier)) {
            final KeyValue keyValue = KeyValue.createKeyValue(_context.getSchema(), identifier);
            if (_processedEntities.add(keyValue)) {
               final QueryResultList<ResultWrapper> wrapper = _sessionHandler.fetchByIdentifier(identifier, -1L);
               final int size = wrapper.size();
               if (size == 1) {
                  final String name = identifier.getEntityTypeName();
                  final SchemaImpl schema = _context.getSchema();
                  final EntityTypeImpl entityType = schema.getEntityType(name);
                  final ResultWrapper data = wrapper.get(0);
                  final EntityDTO dto = data.getDto();
                  final AbstractUpdateStatement sqlStatement = new InsertStatement();
                  final Table table = entityType.getTable();
                  sqlStatement.setTableName(table.getQualifiedName());
                  final Set<Map.Entry<String, Object>> entries = dto.getEntries();
                  // Either column is null when its attribute is missing or not simple, and then no
                  // column is cleared for it.
                  final Column columnWorkflowId = getColumnForAttributeName(entityType, "wf id");
                  final Column columnWorkflowColor = getColumnForAttributeName(entityType, "wf col");
                  for (final Map.Entry<String, Object> entry : entries) {
                     // Null values add no column, so those columns are left out of the insert.
                     if (entry.getValue() != null) {
                        final Column column = table.getColumn(entry.getKey());
                        final int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
                        final Object value;
                        if (columnWorkflowId == column || columnWorkflowColor == column) {
                           // reset workflow id and workflow color
                           value = null;
                        } else {
                           value = entry.getValue();
                        }
                        sqlStatement.add(new ColumnData(entry.getKey(), sqlType, value));
                     }
                  }
                  _datas.push(data);
                  _statements.push(sqlStatement);
                  _sortedStatements.add(sqlStatement);
                  // Simple attributes are skipped because their values are already in the insert;
                  // the others may recurse into process and append further inserts.
                  final Collection<AbstractAttribute<?>> attributes = entityType.getAttributes();
                  for (final AbstractAttribute<?> attribute : attributes) {
                     if (!(attribute instanceof SimpleAttribute)) {
                        attribute.accept(this);
                     }
                  }
                  _datas.pop();
                  _statements.pop();

                  _context.objectRestored(identifier);
                  return true;
               }
            }
         }
      }
      return false;
   }

   private Column getColumnForAttributeName(final EntityTypeImpl entityType, final String attributeName) {
      final Attribute<?> attribute = entityType.getAttribute(attributeName);
      if (attribute instanceof SimpleAttribute) {
         return ((SimpleAttribute) attribute).getColumn();
      }
      return null;
   }

   /**
    * Call after process; each insert gets FSVALIDFROM set to the context's commit time, FSVALIDTO
    * to OrUtil.INFINITY and FSRELEASETO to 0, all bound as BIGINT, replacing values copied from
    * the old row.
    */
   void execute() throws ORException {
      final SchemaImpl schema = _context.getSchema();
      for (final AbstractUpdateStatement sqlStatement : _sortedStatements) {
         sqlStatement.replace(new ColumnData(schema.getFSVALIDFROM(), Types.BIGINT, _context.getCommitTime()));
         sqlStatement.replace(new ColumnData(schema.getFSVALIDTO(), Types.BIGINT, OrUtil.INFINITY));
         sqlStatement.replace(new ColumnData(schema.getFSRELEASETO(), Types.BIGINT, 0));
         sqlStatement.executeUpdate(_context);
      }
   }

   public <T> void visit(final SimpleAttributeImpl<T> attribute) throws ORException {
      // do nothing
   }

   /**
    * Only a proxy stored under the attribute name is followed, and the lookup uses only its first
    * key/value pair; of the identifiers found, only the first is restored.
    */
   public void visit(final EntityAttribute attribute) throws ORException {
      final ResultWrapper data = _datas.peek();
      final Object value = data.getComplexValues().get(attribute.getName());
      if (value instanceof ComplexValueProxy) {
         final ComplexValueProxy proxy = (ComplexValueProxy) value;
         final List<Identifier> identifiers = _sessionHandler.fetchReferencingIds(_context, attribute.getTargetType(), proxy.getKey(0), proxy.getValue(0));
         if (identifiers.isEmpty()) {
            // if no deleted record is found, no record can be restored
            return;
         }
         final AbstractUpdateStatement insertStatement = _statements.peek();
         final Identifier identifier = identifiers.get(0);
         // Example: if entity A's main attribute leads to B, the list goes from [A] to [A, B]
         // during the nested process call, and then to [B, A].
         if (attribute.isMainAttribute()) {
            process(identifier);
            // add statement to end of list! so child entities will be inserted first. There is no valid mechanism to detect dependencies
            _sortedStatements.remove(insertStatement);
            _sortedStatements.add(insertStatement);
         } else {
            // only if "this" is a many-to-one, we need to process referencing entities
            final ComposedAttribute<?> targetAttribute = (ComposedAttribute<?>) attribute.getOpposedAttribute();
            // A null opposed attribute is treated like a to-one side; a non-null one that is not a
            // ComposedAttribute makes the cast above throw ClassCastException.
            if (targetAttribute == null || !targetAttribute.isToMany()) {
               process(identifier);
            }
         }
      }
   }

   /**
    * Every identifier returned is passed to process, which skips keys it has already handled.
    */
   public void visit(final ListAttribute attribute) throws ORException {
      // referenced entities are only restored for "cascading delete" lists
      final boolean cascadingDelete = attribute.isAggregateByValue();
      if (!cascadingDelete) {
         return;
      }
      final ResultWrapper data = _datas.peek();
      final Object value = data.getComplexValues().get(attribute.getName());
      if (value instanceof ComplexValueProxy) {
         final ComplexValueProxy proxy = (ComplexValueProxy) value;
         final List<Identifier> identifiers = _sessionHandler.fetchReferencingIds(_context, attribute.getTargetType(), proxy.getKey(0), proxy.getValue(0));
         for (final Identifier identifier : identifiers) {
            process(identifier);
         }
      }
   }

   public void visit(final AggregateAttribute attribute) throws ORException {
      // not supported
   }

   private boolean isDeleted(final Identifier identifier) {
      return _sessionHandler.isDeleted(_context.getConnection(), identifier);
   }

}
