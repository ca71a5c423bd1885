/*
 * Adapts generic table synchronization to this database by loosening the column type comparison
 * and by mapping abstract column types to its SQL type names.
 */
package de.galbevo.or.impl.hsqldb;

import de.galbevo.or.impl.generic.GenericTableSynchronizer;
import de.galbevo.or.schema.Column;

import java.util.Map;

class HSQLDBTableSynchronizer extends GenericTableSynchronizer {

  HSQLDBTableSynchronizer(final String catalog, final Map<String, String> props, final boolean useSchemaNameInIndexDefinition) {
    super(catalog, props, useSchemaNameInIndexDefinition);
  }

  @Override
  protected boolean isSameTypeAndSize(final Column dbColumn, final Column column) {
    // The relaxations are tried only when the generic check fails: a stored DECIMAL matches a
    // DECIMAL column whatever its size, and a stored INTEGER matches a BOOLEAN column, while all
    // other types stay unequal.
    boolean result = super.isSameTypeAndSize(dbColumn, column);
    if (!result) {
      Column.TypeCode typeCode = column.getTypeCode();
      switch (typeCode) {
        case TYPE_DECIMAL:
          return dbColumn.getTypeCode() == Column.TypeCode.TYPE_DECIMAL;
        case TYPE_BOOLEAN:
          return dbColumn.getTypeCode() == Column.TypeCode.TYPE_INTEGER;
        default:
          return false;
      }
    }
    return result;
  }

  @Override
  protected String mapAbstractType(final Column column) {
    switch (column.getTypeCode()) {
      case TYPE_DECIMAL:
        return "FLOAT";
      case TYPE_BOOLEAN:
        return "SMALLINT";
      case TYPE_DATE:
        return "DATETIME";
      case TYPE_STRING:
      case TYPE_XML:
        // A size below 1 is replaced on the column itself, so the caller's column keeps the new
        // size; if getMaxVarcharSize() returned 100, size 0 would yield VARCHAR(100) and size 150
        // would yield CLOB.
        if (column.getSize() < 1) {
          column.setSize(getMaxVarcharSize());
        }
        if (column.getSize() > getMaxVarcharSize()) {
          return "CLOB";
        }
        return "VARCHAR(" + column.getSize() + ")";
      case TYPE_INTEGER:
        return "INTEGER";
      case TYPE_BINARY:
        return "BLOB";
      case TYPE_JSON:
        return "CLOB";
      case TYPE_LONG:
        return "BIGINT";
      case TYPE_UUID:
        return "BINARY(16)";
      default:
        throw new IllegalArgumentException("mapAbstractType: " + column.getTypeCode());
    }
  }

}
