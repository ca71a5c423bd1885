/*
 * Maps columns between Oracle 19c metadata and abstract types, sizing string columns by the
 * configured database character set. The constructor resolves the character set first and then
 * limits the configured string length against it. mapAbstractType uses both, choosing CLOB for
 * strings beyond that length. extractColumn reads one JDBC column-metadata row into a ColumnImpl,
 * normalising CLOB sizes and NUMERIC types.
 */
package de.galbevo.or.impl.oracle;

import de.galbevo.common.base.Logging;
import de.galbevo.or.impl.PropertiesUtil;
import de.galbevo.or.impl.generic.DatabaseMetaDataColumn;
import de.galbevo.or.impl.schema.ColumnImpl;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.schema.Column;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Map;

public class Oracle19cTableSynchronizer extends OracleTableSynchronizer {

	/** Configuration property for database character set */
	protected static final String CHARACTERSET_PROPERTY = "jdbc.oracle.CHARACTERSET";

	/** Default desired maximum String length in characters. */
	private static final int MAX_CHARACTER_LENGTH = 2000;

	private final int _maxStringLength;
	private final CharacterSet _characterSet;

	/**
	 * The character set must be resolved before the length, since the length limit depends on it;
	 * with neither property set, UTF8 and 2000 characters result.
	 */
	Oracle19cTableSynchronizer(final String catalog, final Map<String, String> props, final boolean useSchemaNameInIndexDefinition) {
		super(catalog, props, useSchemaNameInIndexDefinition);
		final String characterSet = PropertiesUtil.getString(props, CHARACTERSET_PROPERTY, null);
		_characterSet = CharacterSet.getValidCharacterSet(characterSet);

		final int desiredStringLength = PropertiesUtil.getInt(props, "jdbc.MAXSTRINGLENGTH", MAX_CHARACTER_LENGTH);
		_maxStringLength = _characterSet.getMaxStringLength(desiredStringLength);
	}

    @Override
    protected ColumnImpl extractColumn(final ResultSet resultSet) throws SQLException {
        final String columnName = resultSet.getString(DatabaseMetaDataColumn.COLUMN_NAME.name());
        final String typeName = resultSet.getString(DatabaseMetaDataColumn.TYPE_NAME.name());

        final int dataType = resultSet.getInt(DatabaseMetaDataColumn.DATA_TYPE.name());
        final int size;
        // Large-object columns get Integer.MAX_VALUE as size whatever COLUMN_SIZE reports, so
        // later length comparisons treat them as unbounded.
        if (dataType == Types.CLOB || JDBCType.CLOB.name().equals(typeName) || JDBCType.NCLOB.name().equals(typeName)) {
            size = Integer.MAX_VALUE;
        } else {
            size = resultSet.getInt(DatabaseMetaDataColumn.COLUMN_SIZE.name());
        }

        final Column.TypeCode type;
        // NUMERIC is passed on as DECIMAL, so both codes map to the same abstract type.
        if (dataType == Types.NUMERIC) {
            type = Conversion.mapSQLTypeToTypeCode(Types.DECIMAL, size, typeName);
        } else {
            type = Conversion.mapSQLTypeToTypeCode(dataType, size, typeName);
        }

        // Only 1 counts as nullable; 0 or any other value, such as unknown nullability, yields a
        // column marked non-null through the negated argument.
        final boolean nullable = (resultSet.getInt(DatabaseMetaDataColumn.NULLABLE.name()) == 1);
        return new ColumnImpl(columnName, size, type, !nullable);
    }

	@Override
	protected int getMaxStringLength() {
		return _maxStringLength;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param column
	 * 		the column to return the type for.
	 *
	 * @return the database specific destination type.
	 */
	@Override
	protected String mapAbstractType(final Column column) {
		switch (column.getTypeCode()) {
			case TYPE_DATE:
				return JDBCType.DATE.name();
			case TYPE_STRING:
			case TYPE_XML:
				// A size below 1 is replaced by the maximum length and written back into the
				// column, so callers see the changed size afterwards.
				if (column.getSize() < 1) {
					column.setSize(getMaxStringLength());
				}
				// Example with UTF8 and a 2000 limit: size 3000 maps to CLOB, size 500 to
				// NVARCHAR2(500).
				if (column.getSize() > getMaxStringLength()) {
					return JDBCType.CLOB.name();
				}
				return _characterSet.getDatabaseType(column.getSize());
			case TYPE_INTEGER:
				return JDBCType.INTEGER.name();
			case TYPE_BOOLEAN:
				return "NUMBER(1,0)";
			case TYPE_DECIMAL:
				return JDBCType.FLOAT.name();
			case TYPE_BINARY:
				return JDBCType.BLOB.name();
			case TYPE_JSON:
				return JDBCType.CLOB.name();
			case TYPE_LONG:
				return "NUMBER";
			case TYPE_UUID:
				return "RAW(16)";
			default:
				throw new IllegalArgumentException("mapAbstractType: " + column.getTypeCode());
		}
	}

	/**
	 * Each constant holds a type pattern and derives two limits from the 32767-byte extended
	 * maximum: dividing by the widest character gives the recommended length, dividing by the
	 * narrowest gives the hard maximum. AL32UTF8 yields 8191 and 32767, AL16UTF16 16383 and 16383,
	 * UTF8 10922 and 32767.
	 */
	private enum CharacterSet {
		/** Unicode UTF-8 with 1 to 4 bytes per character */
		AL32UTF8("VARCHAR2({0} CHAR)", 1, 4),
		/** Unicode UTF-16 with 2 bytes per character */
		AL16UTF16("NVARCHAR2({0})", 2, 2),
		/** Unicode UTF-8 with 1 to 3 bytes per character */
		UTF8("NVARCHAR2({0})", 1, 3);

		private static final Class<Oracle19cTableSynchronizer> LOGGER = Oracle19cTableSynchronizer.class;
		private static final int EXTENDED_MAX_STRING_LENGTH = 32767;

		private final String _databaseType;
		private final int _recommendedStringLength;
		private final int _maxStringLength;

		CharacterSet(final String databaseType, final int minBytesPerCharacter, final int maxBytesPerCharacter) {
			_databaseType = databaseType;
			_recommendedStringLength = EXTENDED_MAX_STRING_LENGTH / maxBytesPerCharacter;
			_maxStringLength = EXTENDED_MAX_STRING_LENGTH / minBytesPerCharacter;
		}

		/**
		 * Matches constant names exactly and case-sensitively; null or an unknown name falls back
		 * to UTF8, and the chosen set is logged either way.
		 */
		public static CharacterSet getValidCharacterSet(final String characterSet) {
			if (characterSet != null) {
				for (CharacterSet value : CharacterSet.values()) {
					if (value.name().equals(characterSet)) {
						Logging.logInfo("character set: " + value.name(), LOGGER);
						return value;
					}
				}
			}
			Logging.logInfo("character set: " + UTF8.name(), LOGGER);
			return UTF8;
		}

		public String getDatabaseType(int length) {
			// The length is passed as a string so MessageFormat inserts plain digits, not a
			// locale-grouped number such as 2,000.
			return MessageFormat.format(_databaseType, String.valueOf(length));
		}

		/**
		 * Returns the maximum String length the database is able to
		 * save. Since this database has different values based on the
		 * character set a maximum length is determined when synchronizing.
		 *
		 * @param desiredStringLength the configured String length.
		 * @return the maximum String length the database is able to save.
		 */
		public int getMaxStringLength(final int desiredStringLength) {
			// Above the hard maximum the value is clamped with an error; above the recommended
			// length it is kept with a warning; otherwise it is kept. For AL32UTF8, 9000 stays
			// with a warning and 40000 becomes 32767.
			if (desiredStringLength > _maxStringLength) {
				Logging.logError("The desired String length of " + desiredStringLength + " characters exceeds the maximum length of " + _maxStringLength + " characters. The value was reduced to the maximum String length.", LOGGER);
				return _maxStringLength;
			} else if (desiredStringLength > _recommendedStringLength) {
				Logging.logWarning("The desired String length of " + desiredStringLength + " characters exceeds the recommended length of " + _recommendedStringLength + " characters. This potentially can cause problems when saving large strings", LOGGER);
				return desiredStringLength;
			} else {
				Logging.logInfo("maximal String length: " + desiredStringLength, LOGGER);
				return desiredStringLength;
			}
		}
	}
}
