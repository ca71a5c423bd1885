/*
 * Database layer for an embedded in-memory H2 database. It returns the id "H2", the org.h2.Driver
 * driver and default URLs of the form jdbc:h2:mem:<name>, and it reports every connection as
 * embedded, whatever the configuration or URL. It uses no catalog, and its schema work goes
 * through HSQLDBSchemaSynchronizer.
 */
package de.galbevo.or.impl.hsqldb;

import de.galbevo.or.ConnectionConfiguration;
import de.galbevo.or.SchemaSynchronizer;
import de.galbevo.or.impl.generic.GenericLayer;

public class HSQLDBLayer extends GenericLayer
{
  private static final String DEF_DRIVER = "org.h2.Driver";
  private static final String DEF_SUB_PROTOCOL = "h2:mem";

  //-----------------------------------------------------------------------------------

  /**
   * @see DatabaseLayer#getId()
   */
  @Override
  public String getId()
  {
    return "H2"; //$NON-NLS-1$
  }

  /**
   * @see DatabaseLayer#createSchemaSynchronizer()
   */
  @Override
  public SchemaSynchronizer createSchemaSynchronizer()
  {
    // getCatalog() returns null here, and the table synchronizer created later also receives null,
    // so no synchronization step of this layer is tied to a catalog.
    return new HSQLDBSchemaSynchronizer( getCatalog(), getParameters() );
  }

  @Override
  public String getCatalog()
  {
    return null;
  }

  @Override
  protected String getDefaultHost()
  {
    return "";
  }

  @Override
  protected String getSubProtocolHostSeparator()
  {
    return "";
  }

  @Override
  protected String getPortDBSeparator()
  {
    return "";
  }

  @Override
  protected String getDefaultDriver()
  {
    return DEF_DRIVER;
  }

  @Override
  protected String getDefaultURL( String dbName )
  {
    // Example: dbName "test" gives jdbc:h2:mem:test; the name is appended as is, without checks.
    return "jdbc:h2:mem:" + dbName;
  }

  @Override
  protected String getSubprotocol()
  {
    return DEF_SUB_PROTOCOL;
  }

  @Override
  protected boolean isEmbedded( ConnectionConfiguration connectionConfig )
  {
    return true;
  }

  @Override
  protected boolean isEmbedded( String url )
  {
    return true;
  }
}
