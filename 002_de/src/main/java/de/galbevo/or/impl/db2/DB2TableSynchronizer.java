/*
 * Maps abstract column types to DB2 column definitions and decides when an existing database
 * column matches a schema column. CLOB and BLOB sizes are read once from the properties in the
 * constructor and written with a K suffix, so every CLOB column of one synchronizer gets the same
 * size, and likewise every BLOB column.
 */
package de.galbevo.or.impl.db2;

import de.galbevo.or.impl.PropertiesUtil;
import de.galbevo.or.impl.generic.GenericTableSynchronizer;
import de.galbevo.or.schema.Column;

import java.util.Map;

public class DB2TableSynchronizer extends GenericTableSynchronizer
{
  /** Maximum size of CLOB columns in kb; Global for all CLOB columns */
  private static final String PROP_CLOB_SIZE = "jdbc.db2.CLOBSIZE";

  /** Maximum size of BLOB columns in kb; Global for all BLOB columns */
  private static final String PROP_BLOB_SIZE = "jdbc.db2.BLOBSIZE";

  /**
   * Appended with a K suffix in the DDL, so by default the type reads CLOB(16384K) or
   * BLOB(16384K).
   */
  private static final int DEF_CLOB_SIZE = 16384; // bzw. 16k
  private static final int DEF_BLOB_SIZE = 16384; // bzw. 16k

  private final int _clobSize;
  private final int _blobSize;

  public DB2TableSynchronizer(final String catalog, final Map<String, String> properties, final boolean useSchemaNameForIndex)
  {
    super(catalog, properties, useSchemaNameForIndex);
    _clobSize = PropertiesUtil.getInt(properties, PROP_CLOB_SIZE, DEF_CLOB_SIZE);
    _blobSize = PropertiesUtil.getInt(properties, PROP_BLOB_SIZE, DEF_BLOB_SIZE);
  }

  @Override
  protected boolean isSameTypeAndSize(final Column dbColumn, final Column column)
  {
    // If the generic check fails, a boolean still matches an integer column, since booleans are
    // created as SMALLINT, and a decimal matches any decimal column without comparing size.
    final boolean rc = super.isSameTypeAndSize(dbColumn, column);
    if(!rc) {
      switch(column.getTypeCode()) {
        case TYPE_BOOLEAN:
          return dbColumn.getTypeCode() == Column.TypeCode.TYPE_INTEGER;
        case TYPE_DECIMAL:
          return dbColumn.getTypeCode() == Column.TypeCode.TYPE_DECIMAL;
        default:
          return false;
      }
    }

    return rc;
  }

  @Override
  protected String mapAbstractType(final Column column)
  {
    switch(column.getTypeCode()) {
      case TYPE_BOOLEAN:
        return "SMALLINT";
      case TYPE_DECIMAL:
        return "DOUBLE";
      case TYPE_DATE:
        return "TIMESTAMP";
      case TYPE_STRING:
      case TYPE_XML:
        // An unsized string gets the maximum string length written back into the column; longer
        // strings become a CLOB of the configured size rather than of the column's own size.
        if(column.getSize() < 1) {
          column.setSize(getMaxStringLength());
        }
        if(column.getSize() <= getMaxStringLength())
        {
          return "VARCHAR(" + column.getSize() + ")";
        }
        return "CLOB(" + _clobSize + "K)";
      case TYPE_INTEGER:
        return "INT";
      case TYPE_BINARY:
        return "BLOB(" + _blobSize + "K)";
      case TYPE_LONG:
        return "BIGINT";
      case TYPE_UUID:
        return "CHAR(16) FOR BIT DATA";
      case TYPE_JSON:
        return "CLOB(" + _clobSize + "K)";
    }

    throw new IllegalArgumentException("mapAbstractType: " + column.getTypeCode());
  }
}
