package de.galbevo.or.impl;

import de.galbevo.or.Layer;
import de.galbevo.or.impl.db2.DB2Layer;
import de.galbevo.or.impl.derby.DerbyLayer;
import de.galbevo.or.impl.mariadb.MariaDBLayer;
import de.galbevo.or.impl.mssql.MSSQLLayer;
import de.galbevo.or.impl.mysql.MySQLLayer;
import de.galbevo.or.impl.oracle.OracleLayer;
import de.galbevo.or.impl.postgres.PostgreSQLLayer;

import java.util.Locale;

/**
 * Helper method for datalabel layers.
 */
public enum LayerUtil {
  ; // disable instantiation

  /**
   * Parses the given jdbcUrl and tries to guess the layer to be used.
   *
   * @param jdbcUrl a {@link String} representing the jdbc url to parse
   *
   * @return the {@link Layer} to use for the given jdbc url or <code>null</code> if an unknown layer is used
   */
  public static Layer guessLayerFromJdbcUrl(String jdbcUrl) {
    // The prefix test ignores case, so "JDBC:mysql:..." is accepted as well; a null url yields
    // null instead of an exception.
    if((jdbcUrl == null) || !jdbcUrl.toLowerCase(Locale.ENGLISH).startsWith("jdbc:")) {
      return null;
    }
    final int endIndex = jdbcUrl.indexOf(':', 6);
    // A url like "jdbc:foo" with no second colon gives -1 and falls through to null.
    if(endIndex > 5) {
      final String dbms = jdbcUrl.substring(5, endIndex);
      if("mysql".equalsIgnoreCase(dbms)) {
        return new MySQLLayer();
      }
      if("postgresql".equalsIgnoreCase(dbms)) {
        return new PostgreSQLLayer();
      }
      if("oracle".equalsIgnoreCase(dbms)) {
        return new OracleLayer();
      }
      if("sqlserver".equalsIgnoreCase(dbms)) {
        return new MSSQLLayer();
      }
      if("db2".equalsIgnoreCase(dbms)) {
        return new DB2Layer();
      }
      if("derby".equalsIgnoreCase(dbms)) {
        return new DerbyLayer();
      }
      if("mariadb".equalsIgnoreCase(dbms)) {
        return new MariaDBLayer();
      }
    }
    return null;
  }
}
