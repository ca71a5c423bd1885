/*
 * Adapts generic table synchronization to MySQL. mapAbstractType chooses a text type by declared
 * size. isSameTypeAndSize accepts a database string column whose size falls in the same text tier
 * as the model size. Created tables get the InnoDB engine, and string and XML columns get no
 * default clause. Mapping and comparison both use the same four size bounds, so a column's type is
 * treated as unchanged exactly when the same text type would be chosen again.
 */
package de.galbevo.or.impl.mysql;

import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.generic.GenericTableSynchronizer;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.Table;

import java.util.Map;

/**
 * Implementation for MySQL.
 */
public class MySQLTableSynchronizer extends GenericTableSynchronizer
{

	/**
	 * Upper size bounds of the VARCHAR, TEXT, MEDIUMTEXT and LONGTEXT tiers; mapping and
	 * comparison must use the same values to stay consistent.
	 */
	private static final long MAX_VACHAR_LEN = 255;
	private static final long MAX_TEXT_LEN = 65535;
	private static final long MAX_MEDIUMTEXT_LEN = 16777215;
	private static final long MAX_LONGEXT_LEN = 2147483647;

	/**
	 * Constructor
	 *
	 * @param catalog the db catalog
	 * @param props the properties
	 * @param useSchemaNameInIndexDefinition whether to use schema
	 */
	public MySQLTableSynchronizer(final String catalog, final Map<String, String> props, final boolean useSchemaNameInIndexDefinition)
	{
		super(catalog, props, useSchemaNameInIndexDefinition);
	}

	@Override
	protected String createTableStatement(final String schemaName, final Table table)
	throws SchemaException
	{
		String sqlStatement = super.createTableStatement(schemaName, table);
		// Appended after the complete generic statement, so the engine clause comes after the
		// closing column list.
		sqlStatement += " ENGINE=INNODB";

		return sqlStatement;
	}

	@Override
	protected String getDefaultValueClause(final Column column)
	{
		final Column.TypeCode type = column.getTypeCode();
		switch (type)
		{
		case TYPE_STRING:
		case TYPE_XML:
			// An empty string means no DEFAULT clause is written for these columns.
			return "";

		default:
			return super.getDefaultValueClause(column);
		}
	}

	@Override
	protected String mapAbstractType(final Column column)
	{
		switch (column.getTypeCode())
		{
		case TYPE_INTEGER:
			return "INTEGER";
		case TYPE_LONG:
			return "BIGINT";
		case TYPE_STRING:
		case TYPE_XML:
			if (column.getSize() < 1)
			{
				// A size below 1 is replaced by the maximum string length and written back into
				// the column, so later steps see the new size.
				column.setSize(getMaxStringLength());
			}
			// Example: size 100 gives VARCHAR(100), 1000 gives TEXT, 100000 gives MEDIUMTEXT and
			// 20000000 gives LONGTEXT.
			if (column.getSize() <= MAX_VACHAR_LEN)
			{
				return "VARCHAR(" + column.getSize() + ")";
			}
			else if (column.getSize() <= MAX_TEXT_LEN)
			{
				return "TEXT";
			}
			else if (column.getSize() <= MAX_MEDIUMTEXT_LEN)
			{
				return "MEDIUMTEXT";
			}
			return "LONGTEXT";
		case TYPE_BINARY:
			return "LONGBLOB";
		case TYPE_JSON:
			return "TEXT";
		case TYPE_DATE:
			return "DATETIME";
		case TYPE_DECIMAL:
			return "DOUBLE";
		case TYPE_BOOLEAN:
			return "TINYINT";
		case TYPE_UUID:
			return "BINARY(16)";
		default:
			// Any type code not listed above fails here instead of producing a column type.
			throw new IllegalArgumentException("mapAbstractType: " + column.getTypeCode());
		}
	}

	@Override
	protected boolean isSameTypeAndSize(final Column dbColumn, final Column column)
	{
		// The MySQL rules are tried only when the generic check fails; for types not handled
		// below, the generic false stands.
		boolean sameTypeAndSize = super.isSameTypeAndSize(dbColumn, column);
		if (!sameTypeAndSize)
		{
			switch (column.getTypeCode())
			{
			case TYPE_STRING:
			case TYPE_XML:
				switch (dbColumn.getTypeCode())
				{
				case TYPE_STRING:
					// Within the VARCHAR tier the sizes must be equal. Above it, only the tier
					// matters: for model size 1000 (TEXT), any database size above 255 matches.
					if (column.getSize() <= MAX_VACHAR_LEN)
					{
						return column.getSize() == dbColumn.getSize();
					}
					else if (column.getSize() <= MAX_TEXT_LEN)
					{
						return dbColumn.getSize() > MAX_VACHAR_LEN;
					}
					else if (column.getSize() <= MAX_MEDIUMTEXT_LEN)
					{
						return dbColumn.getSize() > MAX_TEXT_LEN;
					}
					else if (column.getSize() <= MAX_LONGEXT_LEN)
					{
						return dbColumn.getSize() > MAX_MEDIUMTEXT_LEN;
					}
					// Reached for sizes beyond the LONGTEXT bound. It and a non-string database
					// column both fall through to the generic false result.
					break;
				}
				break;
			case TYPE_BOOLEAN:
				// Booleans are created as TINYINT, so an integer database column counts as a
				// match.
				return dbColumn.getTypeCode() == Column.TypeCode.TYPE_INTEGER;
			case TYPE_DECIMAL:
				return dbColumn.getTypeCode() == Column.TypeCode.TYPE_DECIMAL;
			}
		}
		return sameTypeAndSize;
	}

}
