/*
 * Adapts the MySQL layer to MariaDB by keeping the MySQL schema synchronizer and SQL builder while
 * substituting the MariaDB driver, subprotocol and default URL, reporting lower-case identifiers
 * and turning schema support off.
 */
package de.galbevo.or.impl.mariadb;

import de.galbevo.or.CaseMode;
import de.galbevo.or.SQLBuilder;
import de.galbevo.or.SchemaSynchronizer;
import de.galbevo.or.impl.mysql.MySQLBuilder;
import de.galbevo.or.impl.mysql.MySQLLayer;
import de.galbevo.or.impl.mysql.MySQLSchemaSynchronizer;

/**
 * Layer implementation for MariaDB databases.
 *
 */
public class MariaDBLayer extends MySQLLayer {

  private static final String DEF_DRIVER = "org.mariadb.jdbc.Driver";
  private static final String DEF_SUB_PROTOCOL = "mariadb";

  @Override
  public String getId() {
    return "MariaDB";
  }

  public SchemaSynchronizer createSchemaSynchronizer() {
    return new MySQLSchemaSynchronizer(getCatalog(), getProperties());
  }

  @Override
  public CaseMode getCaseMode() {
    return CaseMode.LOWER_CASE;
  }

  @Override
  protected String getDefaultDriver() {
    return DEF_DRIVER;
  }

  @Override
  protected String getDefaultURL(final String name) {
    return "jdbc:" + DEF_SUB_PROTOCOL + "://localhost:3306/" + name;
  }

  @Override
  protected String getSubprotocol() {
    return DEF_SUB_PROTOCOL;
  }

  @Override
  protected boolean supportSchema() {
    return false;
  }

  protected SQLBuilder createSQLBuilder() {
    return new MySQLBuilder();
  }

}
