package de.galbevo.or.schema;

import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.schema.AggregateAttribute;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * This interface represents database tables.
 */
public interface Table extends Serializable
{
	/**
	 * True iff this table is for relations.
	 */
	boolean isRelationTable();

	/**
	 * Returns the column with the given name.
	 */
	Column getColumn(final String name) throws SchemaException;

	/**
	 * Returns a list with all columns.
	 */
	List<Column> getColumns();

	/**
	 * Returns true iff this table contain the column with the given name.
	 */
	boolean contains(String columnName);

	/**
	 * Adds a column to this table.
	 */
	void add(Column column) throws SchemaException;

	/**
	 * Returns the name of this table.
	 */
	String getName();

	/**
	 * Returns the symbolic name of this table, which should be used in application code.
	 * Contrary to {@link #getName() the real name} the symbolic name does not depend on 
	 * actual {@link Schema#getCaseMode() case mode} and will never use quotes around the identifier.<br>
	 * Although the symbolic names will vary between tables, this name should be used in application code
	 * because it will always be the same for one kind of table.
	 */
	String getSymbolicName();

	/**
	 * Sets the name returned by getSymbolicName, independent of case mode and quoting.
	 */
	void setSymbolicName(final String symbolicName);

	/**
	 * Changes the name of this table.
	 */
	void setName(String name);

	/**
	 * Returns the external name over the db meta data.
	 */
	String getExtName();

	/**
	 * Converts the given name to its dbml name.
	 */
	String getExtName(String name);

	/**
	 * Sets an alias for this table.
	 */
	void setAlias(String alias);

	/**
	 * Returns this table's alias, or null if no alias has been set.
	 */
	String getAlias();

	/**
	 * Schema name used to qualify the table name.
	 */
	void setSchemaName(String schemaName);

	/**
	 * Table name qualified with the schema name if one is set.
	 */
	String getQualifiedName();

	/**
	 * Hidden tables are flagged by this and setHidden.
	 */
	boolean isHidden();
	
	void setHidden(boolean hidden);

	/**
	 * Returns the foreign key defined by the given relation end.
	 */
	ForeignKey getForeignKey(String relationEndId);

	/**
	 * True iff the given foreign key has been defined on this table.
	 */
	boolean contains(ForeignKey fkey);

	/**
	 * Adds a foreign key definition to this table.
	 */
	void add(ForeignKey fkey) throws SchemaException;

	/**
	 * Remove the column with the given name
	 */
	void removeColumn(final String name);

	/**
	 * Returns the primary key of this table.
	 */
	PrimaryKey getPrimaryKey();

	/**
	 * Updates the primary key of this table.
	 */
	void updatePrimaryKey(String attributeName, EntityType entityType) throws SchemaException;

	/**
	 * Get all foreign keys, iff there are any.
	 */
	Collection<ForeignKey> getForeignKeys();

	/**
	 * True iff this table is read only.
	 */
	boolean isReadOnly();

	/**
	 * Get a foreign key, iff the table has some target to a given entity type.
	 */
	ForeignKey getForeignKeyToTable(AggregateAttribute aggr, boolean persistentOnly) throws SchemaException;
}
