/*
 * MariaDB variant of the MySQL layer. It keeps MySQL's schema synchronizer and SQL builder but
 * uses the MariaDB JDBC driver and subprotocol, reports lower-case identifiers and declares
 * schemas unsupported.
 */
package de.galbevo.or.impl.mariadb;

import de.galbevo.or.CaseMode;
import de.galbevo.or.SQLBuilder;
import de.galbevo.or.SchemaSynchronizer;
import de.galbevo.or.impl.mysql.MySQLBuilder;
import de.galbevo.or.impl.mysql.MySQLLayer;
import de.galbevo.or.impl.mysql.MySQLSchemaSynchronizer;

public class MariaDBLayer extends MySQLLayer
{
  private static final String DEF_DRIVER = "org.mariadb.jdbc.Driver";
  private static final String DEF_SUB_PROTOCOL = "mariadb";

  //-----------------------------------------------------------------------------------

  /**
   * @see DatabaseLayer#getId()
   */
  @Override
  public String getId()
  {
    return "MariaDB"; //$NON-NLS-1$
  }

  /**
   * @see DatabaseLayer#createSchemaSynchronizer()
   */
  @Override
  public SchemaSynchronizer createSchemaSynchronizer()
  {
    // MySQLSchemaSynchronizer is reused directly; the catalog and parameters come from the
    // inherited layer configuration.
    return new MySQLSchemaSynchronizer( getCatalog(), getParameters() );
  }

  /**
   * @see de.galbevo.or.impl.generic.GenericLayer#getCaseMode()
   */
  @Override
  public CaseMode getCaseMode()
  {
    return CaseMode.LOWER_CASE;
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
    return "jdbc:mariadb://localhost:3306/" + dbName;
  }

  @Override
  protected String getSubprotocol()
  {
    return DEF_SUB_PROTOCOL;
  }

  @Override
  protected boolean supportSchema()
  {
    return false;
  }

  @Override
  protected SQLBuilder createSQLBuilder()
  {
    return new MySQLBuilder();
  }
}
