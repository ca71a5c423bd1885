/*
 * SQL Server 2000 schema synchronizer built on the 2005 one. Before creating a schema, it creates
 * a login and a database user of the same name through system stored procedures, then issues
 * CREATE SCHEMA AUTHORIZATION. Schema creation runs in auto-commit mode: any open transaction is
 * committed first, and manual commit is restored once done. Tables use MSSQLTableSynchronizer, and
 * identifiers are limited to 32 characters.
 */
package de.galbevo.or.impl.mssql;

import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.SQLUtil;
import de.galbevo.or.impl.generic.TableSynchronizer;
import de.galbevo.or.schema.Schema;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;

/**
 * Schema-Abgleich fuer ein bestimmtes Schema.
 * <p/>
 * Spezialisierung fuer MS-SQL.
 *
 */
class MSSQL2000SchemaSynchronizer extends MSSQL2005SchemaSynchronizer
{
  // Passwort fuer die Logins neuer Schemas
  private static final String DEF_PASSWORD = "password";

  /**
   * Returned by getMaxIdentifierLength, so it also limits identifiers other than constraint names.
   */
  private static final int MAX_CONSTRAINT_NAME_LENGTH = 32;

  MSSQL2000SchemaSynchronizer( String catalog, Map<String, String> properties )
  {
    super( catalog, properties );
  }

  @Override
  protected TableSynchronizer createTableSynchronizer( String catalog, Map<String, String> properties, boolean useSchemaNameInIndexDefinition )
  {
    return new MSSQLTableSynchronizer( catalog, properties, useSchemaNameInIndexDefinition );
  }

  // switches to auto-commit while the schema user and the schema are created
  @Override
  protected void createSchema( Schema schema, DatabaseMetaData metadata, Connection con ) throws SchemaException
  {
    final String schemaName = schema.getDBName();

    // A schema without a DB name has nothing to create.
    if( schemaName == null )
    {
      return;
    }

    Statement stmt = null;

    try
    {
      // Records whether this method switched auto-commit on, so that only this case is switched
      // back.
      boolean setAutoCommit = false;
      if( con.getAutoCommit() )
      {
        setAutoCommit = false;
      }
      else
      {
        // The open transaction is committed explicitly before auto-commit is enabled, so the
        // login, user and schema statements each commit on their own.
        con.commit();
        con.setAutoCommit( true );
        setAutoCommit = true;
      }

      // containsSchema scans table metadata, so a schema that exists but holds no tables is
      // treated as missing here.
      if( !containsSchema( metadata, schemaName ) )
      {
        // benutzer schon vorhanden?
        boolean created = createSchemaUser( schemaName, con );
        // If the user already exists, no CREATE SCHEMA is issued, even though no tables were found
        // for the schema.
        if( created )
        {
          String sqlString = getCreateSchemaStatement( schemaName );

          if( isDebugEnabled() )
          {
            debug( sqlString );
          }

          stmt = con.createStatement();
          stmt.execute( sqlString );
        }
      }

      // Returns to manual commit only when auto-commit was switched on above.
      if( setAutoCommit )
      {
        con.setAutoCommit( false );
      }

    }
    catch( SQLException e )
    {
      throw new SchemaException( e );
    }
    finally
    {
      SQLUtil.finallyClose( stmt );
    }
  }

  @Override
  protected String getCreateSchemaStatement( String schemaName )
  {
    // The owner named after AUTHORIZATION is the result of getSchemaName for the schema's DB name.
    String user = getSchemaName( schemaName );
    return "CREATE SCHEMA AUTHORIZATION " + user;
  }

  // check user existance and create if needed
  private boolean createSchemaUser( String schemaName, Connection con ) throws SQLException
  {
    CallableStatement stmt = null;

    try
    {
      // sp_helpuser is called with its return code bound to parameter 1; a code of 0 is taken to
      // mean the user exists.
      String tmpStmt = "{? = call sp_helpuser(?)}";
      if( isDebugEnabled() )
      {
        debug( tmpStmt );
      }
      stmt = con.prepareCall( tmpStmt );
      stmt.registerOutParameter( 1, Types.INTEGER, 0 );
      stmt.setString( 2, schemaName );

      // A failed lookup is ignored and handled like a missing user, so creation is still
      // attempted.
      try
      {
        stmt.execute();
        if( stmt.getInt( 1 ) == 0 )
        {
          // user exists
          return false;
        }
      }
      catch( SQLException ignore )
      {
      }

      // Each callable statement is closed before the variable is reused, because the finally block
      // closes only the last one.
      SQLUtil.finallyClose( stmt );

      // step 1 - create login
      // the same default password is used for each schema login
      tmpStmt = "{call sp_addlogin(?, ?, ?)}";
      if( isDebugEnabled() )
      {
        debug( tmpStmt );
      }
      stmt = con.prepareCall( tmpStmt );
      stmt.setString( 1, schemaName );
      stmt.setString( 2, DEF_PASSWORD );
      // The login's default database is the connection's current catalog.
      stmt.setString( 3, con.getCatalog() );
      stmt.execute();

      SQLUtil.finallyClose( stmt );

      // step 2 - create user
      tmpStmt = "{call sp_adduser(?, ?)}";
      if( isDebugEnabled() )
      {
        debug( tmpStmt );
      }
      stmt = con.prepareCall( tmpStmt );
      stmt.setString( 1, schemaName );
      // The login name and the database user name are both the schema name.
      stmt.setString( 2, schemaName );
      stmt.execute();

      // true tells createSchema to go on and issue CREATE SCHEMA.
      return true;
    }
    finally
    {
      SQLUtil.finallyClose( stmt );
    }
  }

  @Override
  protected int getMaxIdentifierLength()
  {
    return MAX_CONSTRAINT_NAME_LENGTH;
  }
}
