/*
 * Configures the generic layer for Apache Derby, which can run embedded or as a client. An empty
 * or missing host in the connection configuration selects the embedded driver and a bare
 * jdbc:derby: prefix, while a host selects the client driver and the generic prefix. For URLs,
 * embedded means the subprotocol-host separator is absent. Schemas and catalogs are reported as
 * unsupported.
 */
package de.galbevo.or.impl.derby;

import de.galbevo.or.ConnectionConfiguration;
import de.galbevo.or.SchemaSynchronizer;
import de.galbevo.or.impl.generic.GenericLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DerbyLayer  extends GenericLayer {

  public static final String EMBEDDED_MODE_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
  public static final String CLIENT_MODE_DRIVER = "org.apache.derby.jdbc.ClientDriver";
  /**
   * Public and unmodifiable; isDriverSupported accepts only these two class names.
   */
  public static final List<String> SUPPORTED_DRIVERS;
  static
  {
    List<String> temp = new ArrayList<>();
    temp.add(EMBEDDED_MODE_DRIVER);
    temp.add(CLIENT_MODE_DRIVER);
    SUPPORTED_DRIVERS = (Collections.unmodifiableList(temp));
  }
  private static final String DEF_SUB_PROTOCOL  = "derby";

  @Override
  public String getId() {
    return "Derby";
  }

  @Override
  public SchemaSynchronizer createSchemaSynchronizer() {
    return new DerbySchemaSynchronizer(getCatalog(), getParameters());
  }

  @Override
  protected boolean supportSchema() {
    return false;
  }

  @Override
  protected boolean supportCatalog() {
    return false;
  }

  @Override
  protected String getDefaultDriver() {
    return EMBEDDED_MODE_DRIVER;
  }

  @Override
  protected String getDefaultURL(final String schema)
  {
    // Embedded database under projects/<schema>/derby, created on first connect because of
    // create=true.
    return "jdbc:derby:projects/" + schema + "/derby;create=true";
  }

  @Override
  protected String getSubprotocol() {
    return DEF_SUB_PROTOCOL;
  }

  @Override
  protected boolean isEmbedded(final ConnectionConfiguration config)
  {
    final String host = config.getHost();
    return host == null || host.length() == 0;
  }

  @Override
  protected boolean isEmbedded(final String url) {
    return url.indexOf(getSubProtocolHostSeparator()) == -1;
  }

  @Override
  protected boolean isDriverSupported(final String driver)
  {
    return SUPPORTED_DRIVERS.contains(driver);
  }

  @Override
  protected String getJDBCPrefix(final ConnectionConfiguration config)
  {
    if (isEmbedded(config)) {
      return "jdbc:" + DEF_SUB_PROTOCOL + ":";
    } else {
      return super.getJDBCPrefix(config);
    }
  }

  @Override
  protected String removeJDBCPrefix(final String url)
  {
    if (isEmbedded(url)) {
      final String prefix = "jdbc:" + DEF_SUB_PROTOCOL + ":";
      // Returns null when an embedded URL lacks the jdbc:derby: prefix; for example
      // jdbc:derby:mydb yields mydb.
      return url.startsWith(prefix) ? url.substring(prefix.length()) : null;
    } else {
      return super.removeJDBCPrefix(url);
    }
  }

  @Override
  protected String getDriver(final ConnectionConfiguration config)
  {
    final String host = config.getHost();
    // Same host test as isEmbedded(config), so the chosen driver always agrees with the chosen
    // JDBC prefix.
    if (host == null || host.length() <= 0) {
      return EMBEDDED_MODE_DRIVER;
    }
    else {
      return CLIENT_MODE_DRIVER;
    }
  }

}
