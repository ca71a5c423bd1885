/*
 * Table synchronizer for this layer. It maps abstract column types to SQL types for DDL and
 * loosens the type comparison so that columns created with those mappings still compare equal.
 * DECIMAL is written as FLOAT and BOOLEAN as SMALLINT, which is why the comparison accepts DECIMAL
 * against DECIMAL and BOOLEAN against an integer type.
 */
package de.galbevo.or.impl.hsqldb;

import de.galbevo.or.impl.generic.GenericTableSynchronizer;
import de.galbevo.or.schema.Column;

import java.util.Map;

/**
 * Diff-Abgleich fuer Tabelle.
 * <p/>
 * Spezialisierung fuer HSQLDB.
 * Mapping von DECIMAL auf FLOAT.
 */
class HSQLDBTableSynchronizer extends GenericTableSynchronizer
{
  HSQLDBTableSynchronizer( String catalog, Map<String, String> parameters, boolean useSchemaNameInIndexDefinition )
  {
    super( catalog, parameters, useSchemaNameInIndexDefinition );
  }

  @Override
  protected boolean isSameTypeAndSize( Column column, Column newColumn )
  {
    // The inherited check decides first. The switch below runs only on a mismatch, and only
    // DECIMAL and BOOLEAN can turn it into a match.
    boolean sameTypeAndSize = super.isSameTypeAndSize( column, newColumn );
    if( !sameTypeAndSize )
    {
      Column.TypeCode newColumnTypeCode = newColumn.getTypeCode();
      switch( newColumnTypeCode )
      {
        case TYPE_DECIMAL:
          sameTypeAndSize = column.getTypeCode() == Column.TypeCode.TYPE_DECIMAL;
          break;

        case TYPE_BOOLEAN:
          // BOOLEAN wird als SMALLINT angelegt, daher liefern die
          // JDBC-Metadaten einen ganzzahligen Typ
          sameTypeAndSize = column.getTypeCode() == Column.TypeCode.TYPE_INTEGER;
          break;

        default:
          sameTypeAndSize = false;
          break;
      }
    }
    return sameTypeAndSize;
  }

  @Override
  protected String mapAbstractType( Column column )
  {
    switch( column.getTypeCode() )
    {
      case TYPE_LONG:
        return "BIGINT"; //$NON-NLS-1$

      case TYPE_DECIMAL:
        return "FLOAT"; //$NON-NLS-1$

      case TYPE_STRING:
      case TYPE_XML:
        // A size below 1 is replaced by getMaxStringLength() on the column object itself, so later
        // reads of the column see the new size. For example, size 0 ends as VARCHAR of the maximum
        // length.
        if( column.getSize() < 1 )
        {
          column.setSize( getMaxStringLength() );
        }
        // Only sizes strictly above the maximum become CLOB; a size equal to the maximum stays
        // VARCHAR.
        if( column.getSize() > getMaxStringLength() )
        {
          return "CLOB"; //$NON-NLS-1$
        }
        return "VARCHAR(" + column.getSize() + ')'; //$NON-NLS-1$

      case TYPE_INTEGER:
        return "INTEGER"; //$NON-NLS-1$

      case TYPE_BOOLEAN:
        return "SMALLINT"; //$NON-NLS-1$

      case TYPE_DATE:
        return "DATETIME"; //$NON-NLS-1$

      case TYPE_UUID:
        return "BINARY(16)";

      case TYPE_BINARY:
        return "BLOB"; //$NON-NLS-1$

      case TYPE_JSON:
        return "CLOB";

      default:
        // Any type code not listed above fails immediately instead of producing a column
        // definition.
        throw new IllegalArgumentException( "mapAbstractType: " + column.getTypeCode() ); //$NON-NLS-1$
    }
  }
}
