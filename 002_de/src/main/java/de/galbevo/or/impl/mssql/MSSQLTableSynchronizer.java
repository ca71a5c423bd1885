package de.galbevo.or.impl.mssql;

import de.galbevo.common.Now;
import de.galbevo.or.impl.generic.GenericTableSynchronizer;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.schema.Column;

import java.sql.Timestamp;
import java.util.Map;

/**
 * Diff-Abgleich fuer Tabelle.
 * <p/>
 * Spezialisierung fuer MS-SQL.
 * Mapping von DECIMAL auf FLOAT.
 * NVARCHAR bis 4000 Zeichen, ansonsten NVARCHAR(MAX)
 */
class MSSQLTableSynchronizer extends GenericTableSynchronizer
{
  // maximale Laenge fuer NVARCHAR-Spalten mit fester Groesse
  private static final int MAX_VARCHAR_SIZE = 4000;

  MSSQLTableSynchronizer( String catalog, Map<String, String> properties, boolean useSchemaNameInIndexDefinition )
  {
    super( catalog, properties, useSchemaNameInIndexDefinition );
  }

  @Override
  protected boolean isSameTypeAndSize( Column column, Column newColumn )
  {
    // Sonderbehandlung fuer Decimals auf FLOAT
    final boolean sameTypeAndSize = super.isSameTypeAndSize( column, newColumn );

    if( !sameTypeAndSize )
    {
      final Column.TypeCode newColumnTypeCode = newColumn.getTypeCode();
      switch( newColumnTypeCode )
      {
        case TYPE_DECIMAL:
          // DECIMAL is created as FLOAT, so any DECIMAL in the database matches regardless of
          // size.
          return column.getTypeCode() == Column.TypeCode.TYPE_DECIMAL;

        case TYPE_STRING:
          // Spalten ueber der maximalen Laenge gelten als gleich
          if( newColumn.getTypeCode() == Column.TypeCode.TYPE_STRING )
          {
            int columnSize = column.getSize();
            // Columns already longer than 4000 count as equal, because they are stored as
            // NVARCHAR(MAX).
            if( columnSize > getMaxStringLength() )
            {
              return true;
            }
            // Groessenanpassungen delegieren
            return columnSize == newColumn.getSize();
          }
          else
          {
            return false;
          }

      }
    }

    return sameTypeAndSize;
  }

  @Override
  protected String getDefaultValueClause( Column column )
  {
    Column.TypeCode typeCode = column.getTypeCode();
    Object defaultValue = column.getDefaultValue();

    switch( typeCode )
    {
      case TYPE_DATE:
        // Now and null both give GETDATE(); any other value is converted to a Timestamp literal.
        if( defaultValue != null && !( defaultValue instanceof Now ) )
        {
          defaultValue = Conversion.convert( defaultValue, Timestamp.class, null, column.getName() );
          return " DEFAULT '" + defaultValue.toString() + '\'';
        }
        else
        {
          return " DEFAULT GETDATE()";
        }
      default:
        return super.getDefaultValueClause( column );
    }
  }

  @Override
  protected int getMaxStringLength()
  {
    return MAX_VARCHAR_SIZE;
  }

  /**
   * Liefert das Anlegeanweisung fuer die benoetigte Datenbankspalte
   * unter Verwendung der Informationen aus der entsprechenden Column.
   *
   * @param column Attributdaten der Spalte
   * @return Klausel des Typs fuer die DB-Spalte
   */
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
        // A size below 1 is replaced by the maximum, and this changes the column object itself.
        if( column.getSize() < 1 )
        {
          column.setSize( getMaxStringLength() );
        }
        if( column.getSize() > getMaxStringLength() )
        {
          return "NVARCHAR(MAX)"; //$NON-NLS-1$
        }
        return "NVARCHAR(" + column.getSize() + ')'; //$NON-NLS-1$
      case TYPE_DATE:
        return "DATETIME"; //$NON-NLS-1$
      case TYPE_INTEGER:
        return "INT"; //$NON-NLS-1$
      case TYPE_BOOLEAN:
        return "BIT"; //$NON-NLS-1$
      case TYPE_BINARY:
        // Binary columns of 1 to 8000 bytes use varbinary; all other sizes, including 0, use
        // image.
        if( column.getSize() > 0 && column.getSize() <= 8000 )
        {
          return "varbinary(" + column.getSize() + ')';
        }
        return "image"; //$NON-NLS-1$
      case TYPE_JSON:
        return "NVARCHAR(MAX)";
      case TYPE_UUID:
        return "BINARY(16)";
      default:
        throw new IllegalArgumentException( "mapAbstractType: " + column.getTypeCode() ); //$NON-NLS-1$
    }
  }
}
