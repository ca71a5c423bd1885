/*
 * Brings deleted entities back by reading their last stored row, building one insert statement per
 * entity and following relations to restore linked entities too. process works depth first: it
 * pushes the current row and statement onto two stacks, and the visit methods, called for each
 * non-simple attribute, read them from there and recurse into process for related identifiers.
 * _processedEntities stops cycles and repeats. _sortedStatements holds the inserts in the order
 * execute later runs them, with referenced entities moved ahead of the entities that point to
 * them. execute only runs what earlier process calls collected, so it must come after them.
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
     * Key values of every entity already taken up in this run. A second process call for the same
     * entity returns false, which ends cycles between related entities.
     */
    private final Set<KeyValue> _processedEntities;
    /**
     * The top of each stack belongs to the entity that process is currently visiting; nested
     * process calls push and pop their own entries.
     */
    private final Stack<ResultWrapper> _datas;
    private final Stack<AbstractUpdateStatement> _statements;
    /**
     * Execution order of all inserts built so far. Unlike _statements, entries stay here after
     * process returns.
     */
    private final List<AbstractUpdateStatement> _sortedStatements;

    RestoreEntity(final AbstractSessionHandler sessionHandler, final PersistentContext context) {
        _sessionHandler = sessionHandler;
        _context = context;
        _processedEntities = new HashSet<KeyValue>();
        _datas = new Stack<ResultWrapper>();
        _statements = new Stack<AbstractUpdateStatement>();
        _sortedStatements = new ArrayList<AbstractUpdateStatement>();
    }


    /**
     * Returns true only when the entity was deleted, not yet handled in this run and its fetch
     * returned exactly one row. In every other case no statement is added and false is returned.
     */
    boolean process(final Identifier identifier) throws ORException {
        if (identifier == null)
            return false;
        if (!isDeleted(identifier))
            return false;

        final KeyValue keyValue = KeyValue.createKeyValue(_context.getSchema(), identifier);
        if (!_processedEntities.add(keyValue)) {
            return false;
        }

        final QueryResultList<ResultWrapper> wrapper
                = _sessionHandler.fetchByIdentifier(identifier, -1L);
        final int size = wrapper.size();
        // Zero or several rows count as nothing to restore, though the key already stays marked as
        // processed.
        if (size != 1) {
            return false;
        }

        final String name = identifier.getEntityTypeName();
        final SchemaImpl schema = _context.getSchema();
        final EntityTypeImpl entityType = schema.getEntityType(name);
        final ResultWrapper data = wrapper.get(0);
        final EntityDTO dto = data.getDto();

        //Insert all Values into one insertstatement
        final AbstractUpdateStatement sqlStatement = new InsertStatement();
        final Table table = entityType.getTable();
        sqlStatement.setTableName(table.getQualifiedName());
        final Set<Map.Entry<String, Object>> entries = dto.entrySet();

        final Column columnWorkflowId = getColumnForAttributeName(entityType, "wf id");
        final Column columnWorkflowColor = getColumnForAttributeName(entityType, "wf col");
        // Only non-null DTO values become insert columns. The columns mapped by the simple
        // attributes named "wf id" and "wf col" are inserted with a null value instead of the
        // stored one.
        for (final Map.Entry<String, Object> entry : entries) {
            if (entry.getValue() != null) {
                final Column column = table.getColumn(entry.getKey());
                final int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
                Object value;
                if (columnWorkflowId == column || columnWorkflowColor == column) {
                    value = null;
                } else {
                    value = entry.getValue();
                }
                sqlStatement.add(new ColumnData(entry.getKey(), sqlType, value));
            }
        }
        // The statement is pushed and listed before related attributes are visited, so nested
        // calls find it on top of the stack and can reorder it in the list.
        _datas.push(data);
        _statements.push(sqlStatement);
        _sortedStatements.add(sqlStatement);
        final Collection<AbstractAttribute<?>> attributes = entityType.getAttributes();
        for (final AbstractAttribute<?> attribute : attributes) {
            if (!(attribute instanceof SimpleAttribute))
                attribute.accept(this);
        }
        // Popping restores the parent entity's row and statement for the caller's remaining
        // visits.
        _datas.pop();
        _statements.pop();
        _context.objectRestored(identifier);
        return true;
    }

    private Column getColumnForAttributeName(final EntityTypeImpl entityType, final String attributeName) {
        final Attribute<?> attribute = entityType.getAttribute(attributeName);
        if (attribute instanceof SimpleAttribute) {
            return ((SimpleAttribute<?>) attribute).getColumn();
        }
        return null;
    }


    /**
     * Runs the collected inserts in list order. It first sets three schema columns in each one:
     * valid-from gets the context's commit time, valid-to gets OrUtil.INFINITY and release-to gets
     * 0.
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

    @Override
    public <T> void visit(final SimpleAttributeImpl<T> attribute) throws ORException {
        // nothing to do
    }

    @Override
    public void visit(final EntityAttribute attribute) throws ORException {
        final ResultWrapper data = _datas.peek();
        final Object value = data.getComplexValues().get(attribute.getName());
        // Only proxy values are followed. The proxy's first column name and value are used to look
        // up ids of target-type entities, and only the first id found is restored.
        if (value instanceof ComplexValueProxy) {
            final ComplexValueProxy proxy = (ComplexValueProxy) value;
            final List<Identifier> identifiers = _sessionHandler.fetchReferencingIds(_context,
                    attribute.getTargetType(), proxy.getColumnName(0),
                    proxy.getValue(0));

            //check if there is an id
            if(identifiers.isEmpty()) {
                return;
            }

            final AbstractUpdateStatement insertStatement = _statements.peek();
            final Identifier identifier = identifiers.get(0);
            // Restoring the referenced entity first and then moving this entity's insert to the
            // end of the list makes it run afterwards. Example: if A's main attribute points to B,
            // the list goes from [A] to [A, B] and then to [B, A].
            if (attribute.isMainAttribute()) { // only the opposed direction is main attribute, so we need to insert this first
                process(identifier);
                _sortedStatements.remove(insertStatement);
                _sortedStatements.add(insertStatement);
            } else {
                final ComposedAttribute<?> targetAttribute = attribute.getOpposedAttribute();
                // When the opposite side is to-many, nothing is restored through this attribute.
                if (targetAttribute != null && targetAttribute.isToMany()) {
                    // do nothing; it will be processed from outside
                } else {
                    process(identifier);
                }
            }
        }
    }

    @Override
    public void visit(final ListAttribute attribute) throws ORException {
        // Only aggregate-by-value lists are followed. Every id found is passed to process, which
        // skips ids that are not deleted or were already handled.
        final boolean cascadingDelete = attribute.isAggregateByValue();
        if (!cascadingDelete)
            return; // no cascading delete for list attributes
        final ResultWrapper data = _datas.peek();
        final Object value = data.getComplexValues().get(attribute.getName());
        if (value instanceof ComplexValueProxy) {
            final ComplexValueProxy proxy = (ComplexValueProxy) value;
            final List<Identifier> identifiers = _sessionHandler.fetchReferencingIds(_context,
                    attribute.getTargetType(), proxy.getColumnName(0),
                    proxy.getValue(0));
            for (final Identifier identifier : identifiers) {
                process(identifier);
            }
        }
    }

    /**
     * Aggregate attributes are not followed during a restore.
     */
    @Override
    public void visit(final AggregateAttribute attribute) throws ORException {

    }

    private boolean isDeleted(final Identifier identifier) {
        // Deletion is checked on the context's connection.
        return _sessionHandler.isDeleted(_context.getConnection(), identifier);

    }
}
