/*
 * Maps abstract column types to Derby column definitions, writing default sizes back into unsized
 * columns, and adds Derby-specific matching and default rules. Booleans match integer columns and
 * decimals match any decimal, dates without a Now default get a fixed earliest timestamp, and XML
 * is added as a forbidden identifier.
 */
package de.galbevo.or.impl.derby;

import de.galbevo.common.Now;
import de.galbevo.or.impl.generic.GenericTableSynchronizer;
import de.galbevo.or.impl.generic.IdentifierValidator;
import de.galbevo.or.schema.Column;

import java.util.Collections;
import java.util.Map;

class DerbyTableSynchronizer extends GenericTableSynchronizer {

  /**
   * Strings up to this length become VARCHAR; longer ones become CLOB.
   */
  private static final int MAXCHAR = 32672;
  private static final int MAXBLOB = Integer.MAX_VALUE;

  DerbyTableSynchronizer(String catalog, Map<String, String> props, boolean useSchemaNameInIndexDefinition) {
    super(catalog, props, useSchemaNameInIndexDefinition);
  }

  @Override
  protected String mapAbstractType(final Column column)
  {
    switch (column.getTypeCode()) {
      case TYPE_STRING:
      case TYPE_XML:
        // Unsized strings get MAXCHAR; for example size 0 yields VARCHAR (32672), while size 40000
        // yields CLOB (40000).
        if(column.getSize() < 1) {
          column.setSize(MAXCHAR);
        }
        if(column.getSize() <= MAXCHAR) {
          return "VARCHAR (" + column.getSize() + ')';
        }
        else if(column.getSize() <= Integer.MAX_VALUE) {
          return "CLOB (" + column.getSize() + ')';
        }
        break;
      case TYPE_INTEGER:
        return "INT";
      case TYPE_DATE:
        return "TIMESTAMP";
      case TYPE_LONG:
        return "BIGINT";
      case TYPE_BOOLEAN:
        return "SMALLINT";
      case TYPE_BINARY:
        if(column.getSize() < 1) {
          column.setSize(MAXBLOB);
        }
        if(column.getSize() <= MAXBLOB) {
          return "BLOB (" + column.getSize() + ")";
        }
        break;
      case TYPE_DECIMAL:
        if(column.getSize() < 1) {
          // The size of 10 is only recorded in the column; the DDL is DOUBLE either way.
          column.setSize(10);
        }
        return "DOUBLE";
      case TYPE_UUID:
        return "CHAR (16) for bit data";
      case TYPE_JSON:
        if(column.getSize() < 1) {
          // An unsized JSON column becomes CLOB (2147483647), the largest allowed.
          column.setSize(Integer.MAX_VALUE);
        }
        if(column.getSize() <= Integer.MAX_VALUE) {
          return "CLOB (" + column.getSize() + ')';
        }
        break;
    }
    // Reached only when the switch ends without returning, through a break or an unlisted type
    // code.
    throw new IllegalArgumentException("mapAbstractType: "+column.getName()+", "+column.getTypeCode()+", length: "+column.getSize());
  }


  @Override
  protected boolean isSameTypeAndSize(Column dbColumn, Column column) {
    final boolean sameTypeAndSize = super.isSameTypeAndSize(dbColumn, column);
    // Booleans, created as SMALLINT, are accepted when read back as integers; decimals match on
    // type alone.
    if(!sameTypeAndSize) {
      switch(column.getTypeCode()) {
        case TYPE_BOOLEAN:
          return dbColumn.getTypeCode() == Column.TypeCode.TYPE_INTEGER;
        case TYPE_DECIMAL:
          return dbColumn.getTypeCode() == Column.TypeCode.TYPE_DECIMAL;
        default:
          return false;
      }
    }
    return true;
  }

  @Override
  protected String getDefaultValueClause(final Column column)
  {
    final Column.TypeCode type = column.getTypeCode();
    final Object defaultValue = column.getDefaultValue();
    switch (type) {
      case TYPE_DATE:
        // Only a Now default becomes CURRENT_TIMESTAMP; any other date default, or none, gets the
        // fixed timestamp, because the generic clause is never consulted for dates.
        if (defaultValue instanceof Now) {
          return " DEFAULT CURRENT_TIMESTAMP";
        }
        // no default value - use '1.1.0001 00:00:00'
        return " DEFAULT TIMESTAMP(DATE(1), TIME('0:00:00'))";
      default:
        return super.getDefaultValueClause(column);
    }
  }

  @Override
  public void setIdentifierValidator(IdentifierValidator validator) {
    super.setIdentifierValidator(validator);
    // Added after the superclass call, so XML is rejected as an identifier for Derby tables.
    validator.addForbiddenIdentifieres(Collections.singleton("XML"));
  }
}
