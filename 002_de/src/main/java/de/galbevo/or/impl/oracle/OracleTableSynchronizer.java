/*
 * Adapts generic table synchronization to Oracle. Model types are mapped to Oracle column types,
 * with strings longer than 2000 becoming CLOB. Columns are read back from JDBC metadata, and CLOB
 * sizes are set to the largest int. Column definitions are built with Oracle default clauses, and
 * the type comparison accepts pairs that Oracle stores interchangeably. Mapping and default clause
 * share the 2000 limit through getMaxStringLength, so a long string column gets both CLOB and an
 * empty_clob() default.
 */
package de.galbevo.or.impl.oracle;

import de.galbevo.or.impl.generic.GenericTableSynchronizer;
import de.galbevo.or.impl.schema.ColumnImpl;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.Table;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Map;

class OracleTableSynchronizer extends GenericTableSynchronizer
{

	private static final int MAX_VARCHAR_SIZE = 2000;
	/**
	 * The pattern matches the TO_DATE format mask used for date defaults below.
	 */
	private static final SimpleDateFormat DATE_FORMAT =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	OracleTableSynchronizer(final String catalog, final Map<String, String> props, final boolean useSchemaNameInIndexDefinition)
	{
		super(catalog, props, useSchemaNameInIndexDefinition);

	}

	/**
	 * Return true also if (only) the size has changed
	 *
	 * @see de.galbevo.or.impl.generic.GenericTableSynchronizer#isSameTypeAndSize(de.galbevo.or.schema.Column, de.galbevo.or.schema.Column)
	 */
	@Override
	protected boolean isSameTypeAndSize(final Column dbColumn, final Column column)
	{
		boolean sameTypeAndSize = super.isSameTypeAndSize(dbColumn, column);
		if (!sameTypeAndSize)
		{
			switch (column.getTypeCode())
			{
			case TYPE_STRING:
			case TYPE_XML:
				// Matches when the database column is a string at least as large. Model 100
				// against database 200 matches, while model 200 against database 100 does not, so
				// growing a column is still detected.
				return dbColumn.getTypeCode() == Column.TypeCode.TYPE_STRING && dbColumn.getSize() >= column.getSize();

			case TYPE_DECIMAL:
				return dbColumn.getTypeCode() == Column.TypeCode.TYPE_DECIMAL;

			case TYPE_LONG:
				// LONG and INTEGER accept each other, since both map to numeric Oracle types.
				return dbColumn.getTypeCode() == Column.TypeCode.TYPE_INTEGER;

			case TYPE_INTEGER:
				return dbColumn.getTypeCode() == Column.TypeCode.TYPE_LONG;

			case TYPE_BOOLEAN:
				// Booleans are created as NUMBER(1,0), so only an integer column of size 1
				// matches.
				return dbColumn.getTypeCode() == Column.TypeCode.TYPE_INTEGER && dbColumn.getSize() == 1;

			case TYPE_DATE:
				return false;
			
			default:
				return false;
			}
		}
		return sameTypeAndSize;
	}

	@Override
	protected ColumnImpl extractColumn(final ResultSet resultSet) throws SQLException
	{
		String name = resultSet.getString("COLUMN_NAME");
		String typeName = resultSet.getString("TYPE_NAME");
		int dataType = resultSet.getInt("DATA_TYPE");
		int size;
		// CLOB columns get Integer.MAX_VALUE as size. In isSameTypeAndSize they therefore cover
		// any model string size.
		if ((dataType == Types.CLOB) || "CLOB".equals(typeName) || "NCLOB".equals(typeName))
		{
			size = Integer.MAX_VALUE;
		}
		else
		{
			size = resultSet.getInt("COLUMN_SIZE");
		}
		Column.TypeCode type = Conversion.mapSQLTypeToTypeCode(dataType, size, typeName);
		// A column counts as required unless metadata reports it nullable, so unknown nullability
		// also counts as required.
		boolean nullable = resultSet.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
		return new ColumnImpl(name, size, type, !nullable);
	}

	@Override
	protected int getMaxStringLength()
	{
		return MAX_VARCHAR_SIZE;
	}

	@Override
	protected String mapAbstractType(final Column column)
	{
		switch (column.getTypeCode())
		{
		case TYPE_INTEGER:
			return "INTEGER";

		case TYPE_DECIMAL:
			return "FLOAT";

		case TYPE_DATE:
			return "DATE";

		case TYPE_LONG:
			return "NUMBER";

		case TYPE_STRING:
		case TYPE_XML:
			// A size below 1 is set to 2000 in the column itself, before the default clause reads
			// the size.
			if (column.getSize() < 1)
			{
				column.setSize(getMaxStringLength());
			}
			// Example: size 3000 gives CLOB, while size 500 gives VARCHAR2(500) or NVARCHAR2(500),
			// depending on the encoding.
			if (column.getSize() > getMaxStringLength())
			{
				return "CLOB";
			}
			// VARCHAR2 is used only for the exact encoding "UTF8". Any other value, including
			// null, gives NVARCHAR2.
			if ("UTF8".equals(getEncoding()))
			{
				return "VARCHAR2(" + column.getSize() + ")";
			}
			return "NVARCHAR2(" + column.getSize() + ")";

		case TYPE_BINARY:
			return "BLOB";
			
		case TYPE_JSON:
			return "CLOB";

		case TYPE_UUID:
			return "RAW(16)";

		case TYPE_BOOLEAN:
			return "NUMBER(1,0)";

		default:
			throw new IllegalArgumentException("mapAbstractType: " + column.getTypeCode());
		}
	}

	@Override
	protected void getColumnStatement(final Table table, final Column column, final StringBuffer buffer)
	{
		// The type is mapped before the default clause is built, so a missing string size is
		// already set to 2000 when the size is checked.
		buffer.append(column.getName()).append(" ").append(mapAbstractType(column));
		// optional columns without default and identity columns get no default clause
		if (!column.isRequired() && column.getDefaultValue() == null || isIdentityColumn(column, table))
		{
			if (column.isRequired())
			{
				buffer.append(" NOT NULL");
			}
		}
		else
		{
			buffer.append(getDefaultValueClause(column));
		}
	}

	@Override
	protected String getDefaultValueClause(final Column column)
	{
		Object defaultValue = column.getDefaultValue();
		final Column.TypeCode type = column.getTypeCode();
		switch (type)
		{
		case TYPE_STRING:
		case TYPE_XML:
			// Long strings are CLOB columns, so they get an empty_clob() default instead of the
			// generic literal.
			if (column.getSize() > getMaxStringLength())
			{
				return " DEFAULT empty_clob()";
			}
			else
			{
				return super.getDefaultValueClause(column);
			}

		case TYPE_DATE:
			{
				if (defaultValue == null)
				{
					// A missing date default becomes Timestamp(0), the epoch, formatted in the
					// JVM's default time zone.
					defaultValue = new Timestamp(0);
				}
				else
				{
					// Other values are converted to a Timestamp first, so DATE_FORMAT can format
					// them.
					defaultValue = Conversion.convert(defaultValue, Timestamp.class, null, column.getName());
				}
				return " DEFAULT TO_DATE('" + DATE_FORMAT.format(defaultValue) + "', 'YYYY-MM-DD HH24:MI:SS')";
			}
		default:
			return super.getDefaultValueClause(column);
		}
	}

}
