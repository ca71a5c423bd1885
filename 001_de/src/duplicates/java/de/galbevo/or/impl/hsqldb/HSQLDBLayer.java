/*
 * Configures the generic layer for an embedded H2 in-memory database: the driver, subprotocol and
 * URL pieces returned here feed the generic layer's connection setup. createSchemaSynchronizer
 * passes the layer's null catalog and its properties to the H2 schema synchronizer.
 */
package de.galbevo.or.impl.hsqldb;

import de.galbevo.or.ConnectionConfiguration;
import de.galbevo.or.SchemaSynchronizer;
import de.galbevo.or.impl.generic.GenericLayer;

/**
 * Layer implementation for embedded H2 in-memory databases.
 *
 */
public class HSQLDBLayer extends GenericLayer {

  private static final String DEF_DRIVER = "org.h2.Driver";
  private static final String DEF_SUB_PROTOCOL = "h2:mem";

  @Override
  public String getId() {
    return "H2";
  }

  public SchemaSynchronizer createSchemaSynchronizer() {
    return new HSQLDBSchemaSynchronizer(getCatalog(), getProperties());
  }

  @Override
  public String getCatalog() {
    return null;
  }

  @Override
  protected String getDefaultHost() {
    return "";
  }

  @Override
  protected String getSubProtocolHostSeparator() {
    return "";
  }

  @Override
  protected String getPortDBSeparator() {
    return "";
  }

  @Override
  protected String getDefaultDriver() {
    return DEF_DRIVER;
  }

  /**
   * Builds the URL from the subprotocol and the name with no host or port, e.g. name "test" gives
   * "jdbc:h2:mem:test".
   */
  @Override
  protected String getDefaultURL(final String name) {
    return "jdbc:" + DEF_SUB_PROTOCOL + ":" + name;
  }

  @Override
  protected String getSubprotocol() {
    return DEF_SUB_PROTOCOL;
  }

  /**
   * Every configuration and every URL counts as embedded, whatever it contains.
   */
  @Override
  protected boolean isEmbedded(final ConnectionConfiguration configuration) {
    return true;
  }

  @Override
  protected boolean isEmbedded(String url) {
    return true;
  }

}
