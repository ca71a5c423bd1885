package de.galbevo.or.impl.db2;

import de.galbevo.or.SQLBuilder;
import de.galbevo.or.SchemaSynchronizer;
import de.galbevo.or.impl.generic.GenericLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * IBM DB2 layer.<br>
 * <br>
 * It supports "normal" JDBC drivers as well as Universal drivers.<br>
 * <br>
 * Parameters:<br>
 * <ul>
 * <li><em>jdbc.db2.CLOBSIZE    </em> - max size for CLOB columns, default: 16K</li>
 * <li><em>jdbc.db2.BLOBSIZE    </em> - max size for BLOB columns, default: 16K</li>
 * </ul>
 */
public class DB2Layer extends GenericLayer {
  /**
   * Drivers are matched by exact class name, so the universal driver and the type 3 net driver are
   * each listed in full.
   */
  private static final String DRIVER_UNIVERSAL    = "com.ibm.db2.jcc.DB2Driver";
  private static final String DRIVER_TYPE3        = "COM.ibm.db2.jdbc.net.DB2Driver";
  /**
   * Without an explicit driver setting, the type 3 net driver is used rather than the universal
   * one.
   */
  private static final String DEF_DRIVER          = DRIVER_TYPE3;
  private static final String DEF_SUB_PROTOCOL    = "db2";
  private static final List<String> SUPPORTED_DRIVERS;
  static
  {
    List<String> temp = new ArrayList<>();
    temp.add(DRIVER_UNIVERSAL);
    temp.add(DRIVER_TYPE3);
    // Wrapped so the shared static list cannot be changed after class initialization.
    SUPPORTED_DRIVERS = (Collections.unmodifiableList(temp));
  }

  @Override
  public String getId() {
    return "IBM DB2";
  }

  @Override
  public SchemaSynchronizer createSchemaSynchronizer() {
    return new DB2SchemaSynchronizer(getCatalog(), getParameters());
  }

  @Override
  protected SQLBuilder createSQLBuilder() {
    return new DB2SQLBuilder();
  }

  @Override
  protected String getDefaultDriver() {
    return DEF_DRIVER;
  }

  @Override
  protected String getDefaultURL(String db) {
    return "jdbc:db2://localhost/" + db;
  }

  @Override
  protected String getSubprotocol() {
    return DEF_SUB_PROTOCOL;
  }

  @Override
  protected boolean isDriverSupported(final String driver)
  {
    return SUPPORTED_DRIVERS.contains(driver);
  }
}
