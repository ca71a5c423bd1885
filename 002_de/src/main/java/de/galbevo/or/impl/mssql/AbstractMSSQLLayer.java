/*
 * Shared base for the SQL Server layers. It fixes the driver, subprotocol and default URL,
 * supplies MSSQLSQLBuilder, and treats the database as a "databasename=" parameter following the
 * port. Both URL parsing overrides start from the inherited result: one keeps only the value of
 * that parameter, and the other removes the parameter from the parameter string.
 */
package de.galbevo.or.impl.mssql;

import de.galbevo.or.SQLBuilder;
import de.galbevo.or.impl.generic.GenericLayer;

/**
 * Basisklasse fuer MS-SQL.
 */
abstract class AbstractMSSQLLayer extends GenericLayer
{
  static final String DEF_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
  static final String DEF_SUB_PROTOCOL = "sqlserver";

  static final String DATABASE_PARAM = "databasename=";

  //-----------------------------------------------------------------------------------

  @Override
  protected SQLBuilder createSQLBuilder()
  {
    return new MSSQLSQLBuilder();
  }

  /**
   * @see de.galbevo.or.impl.generic.GenericLayer#getDefaultDriver()
   */
  @Override
  protected String getDefaultDriver()
  {
    return DEF_DRIVER;
  }

  @Override
  protected String getDefaultURL( String dbName )
  {
    return "jdbc:sqlserver://localhost;databaseName=" + dbName + ";selectmethod=cursor";
  }

  @Override
  protected String getSubprotocol()
  {
    return DEF_SUB_PROTOCOL;
  }

  @Override
  protected String getPortDBSeparator()
  {
    return ";" + DATABASE_PARAM;
  }

  @Override
  protected String getDatabaseFromURL( String dbURL )
  {
    String dbName = super.getDatabaseFromURL( dbURL );
    if( dbName.startsWith( DATABASE_PARAM ) )
    {
      // Example: "databasename=shop" becomes "shop". The prefix test is case-sensitive, so any
      // other spelling passes through unchanged.
      dbName = dbName.substring( DATABASE_PARAM.length() );
    }
    return dbName;
  }

  @Override
  protected String getParamsFromURL( String dbURL )
  {
    String tmpDBParam = super.getParamsFromURL( dbURL );

    int pos = tmpDBParam.indexOf( DATABASE_PARAM );
    if( pos > -1 )
    {
      // The parameter is removed together with its trailing ';'. For example,
      // "databasename=shop;selectmethod=cursor" becomes "selectmethod=cursor", and
      // "a=1;databasename=shop" becomes "a=1;".
      int nextPos = tmpDBParam.indexOf( ";", pos );

      if( nextPos > -1 )
      {
        tmpDBParam = tmpDBParam.substring( 0, pos ) + tmpDBParam.substring( nextPos + 1 );
      }
      else
      {
        tmpDBParam = tmpDBParam.substring( 0, pos );
      }
    }
    else
    {
      // When the database parameter is absent, all inherited parameters are discarded.
      tmpDBParam = "";
    }

    return tmpDBParam;
  }


}
