package de.galbevo.or.impl.mssql;

import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.SQLUtil;
import de.galbevo.or.impl.generic.ForeignKeysSynchronizer;
import de.galbevo.or.impl.generic.GenericSchemaSynchronizer;
import de.galbevo.or.impl.generic.TableSynchronizer;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Schema-Abgleich fuer ein bestimmtes Schema.
 * <p/>
 * Spezialisierung fuer MS-SQL.
 *
 *
 */
class MSSQL2005SchemaSynchronizer extends GenericSchemaSynchronizer
{
  MSSQL2005SchemaSynchronizer( String catalog, Map<String, String> properties )
  {
    super( catalog, properties );
  }

  @Override
  protected TableSynchronizer createTableSynchronizer( String catalog, Map<String, String> properties, boolean useSchemaNameInIndexDefinition )
  {
    return new MSSQLTableSynchronizer( catalog, properties, useSchemaNameInIndexDefinition );
  }

  @Override
  protected ForeignKeysSynchronizer createFKSynchronizer( String catalog, boolean useSchema )
  {
    return new MSSQL2005ForeignKeysSynchronizer( catalog, useSchema );
  }

  /**
   * Sind die Schema-Metadaten vorhanden ?
   *
   * @param dbMetaData Metadaten der Datenbank
   * @param schemaName Name des Schemas
   * @return Existieren Metadaten fuer das Schema
   * @throws de.galbevo.or.SchemaException bei Fehlern beim Lesen der Metadaten
   */
  @Override
  protected boolean containsSchema( DatabaseMetaData dbMetaData, String schemaName ) throws SchemaException
  {
    ResultSet rs = null;
    try
    {
      // The schema is checked through its tables, so a schema without tables counts as missing.
      String catalogName = getCatalog( null );

      rs = dbMetaData.getTables( catalogName, null, '%' + "", getTableTypes() );
      String schema;
      while( rs.next() )
      {
        schema = rs.getString( "TABLE_SCHEM" ); //$NON-NLS-1$
        // Schema names are compared without regard to case.
        if( schema != null && schema.equalsIgnoreCase( schemaName ) )
        {
          return true;
        }
      }
      return false;
    }
    catch( SQLException e )
    {
      throw new SchemaException( e );
    }
    finally
    {
      SQLUtil.finallyClose( rs );
    }
  }
}
