/*
 * Turns each persistence command into one SQL statement and then tells the shared
 * PersistentContext what happened. Each handler looks up the table through the context's schema,
 * fills an insert, update or delete statement with ColumnData, and runs it through the context.
 * Key values feed the WHERE part through addKey, and changed values go into the column list
 * through add. Create, delete and update report back to the context only after the statement has
 * run. Relation handlers read identifiers through the context's generated values so that keys
 * assigned earlier can be used.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.util.List;
import java.util.Map;
import java.util.Set;

class DBCommandHandler extends ORLogging implements CommandHandler {

    /**
     * Supplies the schema, runs the statements and receives the created, changed and deleted
     * notifications.
     */
    private final PersistentContext _context;

    DBCommandHandler(PersistentContext context) {
        super();

        _context = context;
    }

    @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection"})
    public void handle(CreateCommand command) throws ORException {
        String entityTypeName = command.getEntityTypeName();
        SchemaImpl schema = _context.getSchema();
        AbstractUpdateStatement sqlStatement = new InsertStatement();
        EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
        Table table = entityType.getTable();
        sqlStatement.setTableName(table.getQualifiedName());

        setChanged(sqlStatement, entityType, command.getValues());
        final IdentifierImpl identifier;
        // An auto-increment key uses only the first primary key column, and the context supplies
        // its value. Other tables build the identifier from the command's own values.
        if (table.getPrimaryKey().isAutoIncrement()){
            Column column =  table.getPrimaryKey().getColumns().get(0);
            String columnName = column.getName();
            identifier = _context.createIdentifier(command, columnName, entityTypeName);
            int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
            // The key value is added to the insert explicitly. setChanged only writes columns of
            // simple attributes found in the command's values.
            sqlStatement.add(new ColumnData(columnName, sqlType, identifier.getValue(columnName)));
        } else {
            identifier = IdentifierImpl.createIdentifier(_context.getSchema(), entityTypeName, command.getValues());
        }

        // The statement runs before objectCreated, so the context only learns of rows that were
        // actually inserted.
        sqlStatement.executeUpdate(_context);

        _context.objectCreated(command, identifier);
    }

    public void handle(DeleteCommand command) throws ORException {
        Identifier identifier = command.getIdentifier();
        String entityTypeName = identifier.getEntityTypeName();
        SchemaImpl schema = _context.getSchema();
        AbstractUpdateStatement sqlStatement = new DeleteStatement();
        Table table = schema.getEntityType(entityTypeName).getTable();
        sqlStatement.setTableName(table.getQualifiedName());

        // Every primary key column becomes a WHERE term, and its value is read from the identifier
        // by column name.
        List<Column> keyColumns = table.getPrimaryKey().getColumns();
        for (Column column : keyColumns) {
            int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
            Object keyValue = identifier.getValue(column.getName());
            sqlStatement.addKey(new ColumnData(column.getName(), sqlType, keyValue));
        }

        sqlStatement.executeUpdate(_context);

        _context.objectDeleted(identifier);
    }

    public void handle(UpdateCommand command) throws ORException {
        IdentifierImpl identifier = command.getIdentifier();
        String entityTypeName = identifier.getEntityTypeName();
        SchemaImpl schema = _context.getSchema();
        AbstractUpdateStatement sqlStatement = new UpdateStatement();

        EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
        Table table = entityType.getTable();
        sqlStatement.setTableName(table.getQualifiedName());

        // Keys are added before the changed values. Both end up in one UPDATE, with the keys in
        // the WHERE part and the values in the SET part.
        for (Column column : table.getPrimaryKey().getColumns()) {
            int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
            sqlStatement.addKey(new ColumnData(column.getName(), sqlType, identifier.getValue(column.getName())));
        }

        setChanged(sqlStatement, entityType, command.getValues());

        sqlStatement.executeUpdate(_context);

        _context.objectChanged(identifier);
    }

    public void handle(CreateRelationCommand command) throws ORException {
        if (isTraceEnabled())
            trace(command.toString());

        // Sets the foreign key columns of the source row to the target's key values, so a 1:n link
        // is stored as an UPDATE of the owning row.
        SchemaImpl schema = _context.getSchema();
        Table table = schema.getTable(command.getTableName());
        ForeignKey foreignKey = table.getForeignKey(command.getForeignKeyName());
        UpdateStatement sqlStatement = new UpdateStatement();
        sqlStatement.setTableName(table.getQualifiedName());

        // Target values are filled in before the source identifier is checked. Both identifiers
        // are resolved against the context's generated values.
        fillFK(sqlStatement, foreignKey, command.getTargetIdentifier(_context.getGeneratedValues()));

        final Identifier identifier = command.getSourceIdentifier(_context.getGeneratedValues());

        // A missing source identifier gives no row to address, so the command is rejected instead
        // of running an UPDATE without keys.
        if (identifier == null) {
            throw new ORException("invalid command received - schema changed?\n" + command);
        }

        for (Column column : table.getPrimaryKey().getColumns()) {
            int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
            sqlStatement.addKey(new ColumnData(column.getName(), sqlType, identifier.getValue(column.getName())));
        }

        sqlStatement.executeUpdate(_context);
    }

    /**
     * Inserts one link-table row whose columns are filled from the targets of all contained
     * relation commands, one foreign key per command.
     */
    public void handle (CreateN2MRelationCommand command) throws ORException {
        List<CreateRelationCommand> commands = command.getCommands();

        AbstractUpdateStatement sqlStatement =
                new InsertStatement();

        // The link table is taken from the first command. An empty command list therefore fails
        // here with an IndexOutOfBoundsException.
        Table table = _context.getSchema().getTable(commands.get(0).getTableName());
        sqlStatement.setTableName(table.getQualifiedName());

        for (CreateRelationCommand c : commands) {
            ForeignKey foreignKey = table.getForeignKey(c.getForeignKeyName());

            fillFK(sqlStatement, foreignKey, c.getTargetIdentifier(_context.getGeneratedValues()));
        }

        sqlStatement.executeUpdate(_context);
    }

    /**
     * Clears a 1:n link by setting the foreign key's child columns to null in the row addressed by
     * the identifier's primary key.
     */
    public void handle(RemoveRelationCommand command) throws ORException {
        Identifier identifier = command.getIdentifier();
        String entityTypeName = identifier.getEntityTypeName();
        SchemaImpl schema = _context.getSchema();
        Table table = schema.getEntityType(entityTypeName).getTable();
        UpdateStatement sqlStatement = new UpdateStatement();
        sqlStatement.setTableName(table.getQualifiedName());
        List<Column> columns = table.getPrimaryKey().getColumns();

        for (Column column : columns) {
            int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
            sqlStatement.addKey(new ColumnData(column.getName(), sqlType, identifier.getValue(column.getName())));
        }

        ForeignKey foreignKey = table.getForeignKey(command.getForeignKeyName());
        for (Column column : foreignKey.getChildColumns()) {
            int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
            sqlStatement.add(new ColumnData(column.getName(), sqlType, null));
        }

        sqlStatement.executeUpdate(_context);
    }

    /**
     * Deletes a link-table row whose child columns match the key values of every contained
     * command's identifier.
     */
    public void handle(RemoveN2MRelationCommand command) throws ORException {
        List<RemoveRelationCommand> commands = command.getCommands();

        AbstractUpdateStatement sqlStatement =
                new DeleteStatement();

        Table table = _context.getSchema().getTable(command.getTableName());
        sqlStatement.setTableName(table.getQualifiedName());

        for (RemoveRelationCommand c : commands) {
            ForeignKey foreignKey = table.getForeignKey(c.getForeignKeyName());
            List<Column> childColumns = foreignKey.getChildColumns();
            List<Column> parentColumns = foreignKey.getParentColumns();

            // Child and parent columns are paired by position. The WHERE value for child column i
            // is the identifier's value of parent column i.
            for (int index = 0; index < childColumns.size(); index++) {
                Column column = childColumns.get(index);
                int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
                sqlStatement.addKey(new ColumnData(column.getName(), sqlType,
                        c.getIdentifier().getValue(parentColumns.get(index).getName())));
            }
        }

        sqlStatement.executeUpdate(_context);
    }

    @Override
    public void handle(ReleaseCommand command) {
        throw new UnsupportedOperationException("Release command");
    }

    @Override
    public void handle(ReleaseN2MRelationCommand command) {
        throw new UnsupportedOperationException("Release n:m relation command");
    }

    /**
     * Only attributes that resolve to a SimpleAttribute become columns. Names of any other
     * attribute kind in the map are skipped without error.
     */
    private void setChanged(AbstractUpdateStatement sqlStatement, EntityTypeImpl entityType, Map<String, Object> values) throws ORException {
        Set<Map.Entry<String, Object>> entries = values.entrySet();
        for (Map.Entry<String, Object> entry : entries) {

            Attribute attribute = entityType.getAttribute(entry.getKey());
            if (attribute instanceof SimpleAttribute) {
                Column column = ((SimpleAttribute)attribute).getColumn();
                int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
                sqlStatement.add(new ColumnData(column.getName(), sqlType, entry.getValue()));
            }
        }
    }

    /**
     * Pairs child and parent columns by index. For example, child (owner_id) with parent (id)
     * writes owner_id = identifier.getValue("id"). This requires at least as many parent columns
     * as child columns.
     */
    private void fillFK(AbstractUpdateStatement sqlStatement, ForeignKey foreignKey, Identifier identifier) {
        List<Column> childColumns = foreignKey.getChildColumns();
        List<Column> parentColumns = foreignKey.getParentColumns();

        for (int index = 0; index < childColumns.size(); index++) {
            Column childColumn = childColumns.get(index);
            int sqlType = Conversion.mapTypeCodeToSQLType(childColumn.getTypeCode());
            sqlStatement.add(new ColumnData(childColumn.getName(), sqlType,
                    identifier.getValue(parentColumns.get(index).getName())));
        }
    }

}
