/*
 * Translates create, delete, update and relation commands into SQL statements run through the
 * persistent context. Each handler looks up the table in the context's schema and picks an insert,
 * update or delete statement. Value columns go in with add and key columns with addKey, each typed
 * by converting the column's type code to a SQL type. The handler then calls executeUpdate.
 * Create, delete and update report the result back to the context, while the relation handlers do
 * not. setChanged and fillFK are shared helpers that turn attribute maps and foreign keys into
 * column data, and both release commands are rejected.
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
   * Shared by all handlers: supplies the schema, the connection used by executeUpdate, the
   * generated key values and the change notifications.
   */
  private final PersistentContext _context;
  
  DBCommandHandler(PersistentContext context) {
    _context = context;
  }
    
  public void handle(CreateCommand command) throws ORException {
    String entityTypeName = command.getEntityTypeName();
    SchemaImpl schema = _context.getSchema();
    
    AbstractUpdateStatement sqlStatement = new InsertStatement();
    EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
    Table table = entityType.getTable();
    sqlStatement.setTableName(table.getQualifiedName());
    
    setChanged(sqlStatement, entityType, command.getValues());
    IdentifierImpl identifier;
    // With an auto-increment key, the context generates the identifier before the insert and its
    // value is added as an extra column; only the first primary key column is used for this.
    // Otherwise the identifier is built from the command's values and no column is added.
    if (table.getPrimaryKey().isAutoIncrement()) {
      // generate ID and add as additional ColumnData
      Column column = table.getPrimaryKey().getColumns().get(0);
      String columnName = column.getName();
      identifier = _context.generateIdentifier(command, columnName, entityTypeName);
      int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
      sqlStatement.add(new ColumnData(columnName, sqlType, identifier.getValue(columnName)));
    } else {
      identifier = IdentifierImpl.createIdentifier(_context.getSchema(), entityTypeName, command.getValues());
    }
    
    sqlStatement.executeUpdate(_context);
    // Notification follows the insert, so if executeUpdate throws an ORException the context never
    // receives the identifier.
    _context.notifyCreated(command, identifier);
  }

  public void handle(DeleteCommand command) throws ORException {
    Identifier identifier = command.getIdentifier();
    String entityTypeName = identifier.getEntityTypeName();
    SchemaImpl schema = _context.getSchema();
    
    AbstractUpdateStatement sqlStatement = new DeleteStatement();
    
    Table table = schema.getEntityType(entityTypeName).getTable();
    sqlStatement.setTableName(table.getQualifiedName());
    
    // Every primary key column becomes a key column, its value read from the identifier under the
    // column name, and the statement subclass turns these into the row criterion.
    List<Column> keyColumns = table.getPrimaryKey().getColumns();
    for (Column column : keyColumns) {
      int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
      Object keyValue = identifier.getValue(column.getName());
      sqlStatement.addKey(new ColumnData(column.getName(), sqlType, keyValue));
    }
    
    sqlStatement.executeUpdate(_context);
    _context.notifyRemoved(identifier);
  }

  public void handle(UpdateCommand command) throws ORException {
    IdentifierImpl identifier = command.getIdentifier();
    String entityTypeName = identifier.getEntityTypeName();
    SchemaImpl schema = _context.getSchema();
    
    AbstractUpdateStatement sqlStatement = new UpdateStatement();
    EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
    Table table = entityType.getTable();
    sqlStatement.setTableName(table.getQualifiedName());
    
    for (Column column : table.getPrimaryKey().getColumns()) {
      int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
      sqlStatement.addKey(new ColumnData(column.getName(), sqlType, identifier.getValue(column.getName())));
    }
    
    // As in create, only map entries whose attribute is a SimpleAttribute become changed columns.
    setChanged(sqlStatement, entityType, command.getValues());
    sqlStatement.executeUpdate(_context);
    // The context is notified with the command's identifier only after the update ran without an
    // exception.
    _context.notifyUpdated(identifier);
  }
  
  public void handle(CreateRelationCommand command) throws ORException {
    if (isTraceEnabled()) {
      trace(command.toString());
    }
    
    SchemaImpl schema = _context.getSchema();
    
    Table table = schema.getTable(command.getTableName());
    ForeignKey foreignKey = table.getForeignKey(command.getForeignKeyName());
    AbstractUpdateStatement sqlStatement = new UpdateStatement();
    sqlStatement.setTableName(table.getQualifiedName());
    
    // The owner row's foreign key child columns receive the target identifier's parent key values.
    // Both the target and the owner identifier are resolved with the context's generated values
    // passed in.
    fillFK(sqlStatement, foreignKey, command.resolveTargetIdentifier(_context.getGeneratedValues()));
    
    Identifier identifier = command.resolveOwnerIdentifier(_context.getGeneratedValues());
    // A missing owner identifier is reported as an ORException carrying the command text, so no
    // update runs without key columns.
    if (identifier == null) {
      throw new ORException("invalid command received - schema changed?\n" + command);
    }
    for (Column column : table.getPrimaryKey().getColumns()) {
      int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
      sqlStatement.addKey(new ColumnData(column.getName(), sqlType, identifier.getValue(column.getName())));
    }
    
    sqlStatement.executeUpdate(_context);
  }

  public void handle(CreateN2MRelationCommand command) throws ORException {
    List<CreateRelationCommand> commands = command.getCommands();

    // hint: commands are all on the same table
    AbstractUpdateStatement sqlStatement = new InsertStatement();
    // The target table is read from the first command, so the list needs at least one entry, and
    // all commands are taken to share it. Each command adds its foreign key's child columns to the
    // same insert, so two commands produce one link row holding both parent references.
    Table table = _context.getSchema().getTable(commands.get(0).getTableName());
    sqlStatement.setTableName(table.getQualifiedName());
    
    for (CreateRelationCommand c : commands) {
      ForeignKey foreignKey = table.getForeignKey(c.getForeignKeyName());
      fillFK(sqlStatement, foreignKey, c.resolveTargetIdentifier(_context.getGeneratedValues()));
    }
    sqlStatement.executeUpdate(_context);
  }
  
  public void handle(RemoveRelationCommand command) throws ORException {
    Identifier identifier = command.getIdentifier();
    String entityTypeName = identifier.getEntityTypeName();
    SchemaImpl schema = _context.getSchema();
    
    Table table = schema.getEntityType(entityTypeName).getTable();
    AbstractUpdateStatement sqlStatement = new UpdateStatement();
    sqlStatement.setTableName(table.getQualifiedName());
    
    List<Column> columns = table.getPrimaryKey().getColumns();
    for (Column column : columns) {
      int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
      sqlStatement.addKey(new ColumnData(column.getName(), sqlType, identifier.getValue(column.getName())));
    }
    
    // Clearing the relation sets every child column of the foreign key to null on the owner row
    // matched by its primary key. The child column's SQL type is kept so the null can be bound
    // with setNull.
    ForeignKey foreignKey = table.getForeignKey(command.getForeignKeyName());
    for (Column column : foreignKey.getChildColumns()) {
      int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
      sqlStatement.add(new ColumnData(column.getName(), sqlType, null));
    }

    sqlStatement.executeUpdate(_context);
  }

  public void handle(RemoveN2MRelationCommand command) throws ORException {
    List<RemoveRelationCommand> commands = command.getCommands();
    
    // hint: commands are all on the same table
    AbstractUpdateStatement sqlStatement = new DeleteStatement();
    // Unlike the create variant, the table name comes from the composite command itself rather
    // than from its first entry.
    Table table = _context.getSchema().getTable(command.getTableName());
    sqlStatement.setTableName(table.getQualifiedName());
    
    for (RemoveRelationCommand c: commands) {
      ForeignKey foreignKey = table.getForeignKey(c.getForeignKeyName());
      List<Column> childColumns = foreignKey.getChildColumns();
      List<Column> parentColumns = foreignKey.getParentColumns();
      // Child and parent columns are paired by position. Child column i is matched against the
      // value that the command's identifier holds for parent column i. Every command adds to the
      // same statement's key list.
      for (int index = 0; index < childColumns.size(); ++index) {
        Column column = childColumns.get(index);
        int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
        sqlStatement.addKey(new ColumnData(column.getName(), sqlType, c.getIdentifier().getValue(parentColumns.get(index).getName()))); 
      }
    }
    sqlStatement.executeUpdate(_context);
  }

  /**
   * Both release variants are rejected with UnsupportedOperationException.
   */
  public void handle(ReleaseCommand command) {
    throw new UnsupportedOperationException("Release command");
  }
  
  public void handle(ReleaseN2MRelationCommand command) {
    throw new UnsupportedOperationException("Release n:m relation command");
  }
  
  /* ************************************* 
   * additional methods
   **************************************/
  
  private void setChanged(AbstractUpdateStatement sqlStatement, EntityTypeImpl entityType, Map<String, Object> values) 
      throws ORException {
        
    // Each map entry is looked up as an attribute of the entity type. Only SimpleAttribute entries
    // contribute a column, named after the attribute's column and typed from its type code; other
    // attribute kinds are skipped.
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

  private void fillFK(AbstractUpdateStatement sqlStatement, ForeignKey foreignKey, Identifier identifier) {
    List<Column> childColumns = foreignKey.getChildColumns();
    List<Column> parentColumns = foreignKey.getParentColumns();
    
    // Child and parent columns must line up by index. For a key with child ORDER_ID and parent ID,
    // the value the identifier holds for ID is written into ORDER_ID, typed from the child column.
    for (int index = 0; index < childColumns.size(); ++index) {
      Column childColumn = childColumns.get(index);
      int sqlType = Conversion.mapTypeCodeToSQLType(childColumn.getTypeCode());
      sqlStatement.add(new ColumnData(childColumn.getName(), sqlType, identifier.getValue(parentColumns.get(index).getName())));
    }
  }

}
