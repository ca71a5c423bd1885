package de.galbevo.or.impl.generic;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.or.CaseMode;
import de.galbevo.or.ConnectionConfiguration;
import de.galbevo.or.ConnectionManager;
import de.galbevo.or.CounterGenerator;
import de.galbevo.or.Layer;
import de.galbevo.or.SQLBuilder;
import de.galbevo.or.SchemaSynchronizer;
import de.galbevo.or.impl.ORLogging;
import de.galbevo.or.impl.PropertiesUtil;
import de.galbevo.or.impl.SQLUtil;
import de.galbevo.or.impl.mysql.MySQLLayer;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.schema.Column;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

/**
 * Implementation of the {@link Layer} interface
 * <br>See the class {@link Layer} for details.
 *
 */
public abstract class GenericLayer extends ORLogging implements Layer {
  /**
   * The 'local host' string.
   */
  protected static final String DEF_HOST = "localhost";

  /**
   * The string used in the URL to separate the jdbc prefix from the rest of the url.
   */
  protected static final String DEF_SPROTOCOL_HOST_SEPARATOR = "//";

  /**
   * The string used in the URL to separate the port from the database name.
   */
  protected static final String DEF_PORT_DB_SEPARATOR = "/";

  /**
   * The default database name if none is given
   */
  private static final String DEF_DB_NAME = "fspirit";

  /**
   * The default schema name if none is given
   */
  private static final String DEF_SCHEMA_NAME = "";

  /**
   * The string of allowed characters.
   */
  private static final String ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

  private Map<String, String> _props;

  private String _catalog;

  private String _schema;

  private SQLBuilder _sqlBuilder;

  /**
   * {@inheritDoc}
   */
  public void init(final Map<String, String> props) {
    // The map is kept as given, not copied, so getProperty and getParameters see it as it is. Both
    // fail with a NullPointerException until init has run.
    _props = props;
    _catalog = PropertiesUtil.getString(props, "jdbc.CATALOG", null);
    _schema = PropertiesUtil.getString(props, "jdbc.SCHEMA", null);
  }

  public SQLBuilder getSQLBuilder() {
    // The builder is created on first use and then reused. Subclasses change it by overriding
    // createSQLBuilder, not this method.
    if (_sqlBuilder == null) {
      _sqlBuilder = createSQLBuilder();
    }
    return _sqlBuilder;
  }

  /**
   * Creates the sql builder of this layer.
   *
   * @return the sql builder of this layer.
   */
  protected SQLBuilder createSQLBuilder() {
    return new GenericSQLBuilder();
  }

  /**
   * {@inheritDoc}
   */
  public String getCatalog() {
    return _catalog;
  }

  /**
   * {@inheritDoc}
   */
  public String getSchema() {
    return _schema;
  }

  /**
   * {@inheritDoc}
   */
  public CaseMode getCaseMode() {
    return CaseMode.UPPER_CASE;
  }

  /**
   * {@inheritDoc}
   */
  public CaseMode getCaseModeForDbName() {
    // Database names use the same case as other identifiers unless a subclass overrides this.
    return getCaseMode();
  }

  /**
   * {@inheritDoc}
   */
  public CounterGenerator createIdGenerator(final String schemaName, final boolean useLowerCase, final ConnectionManager connectionManager) {
    return new GenericCounterGenerator(schemaName, useLowerCase, connectionManager);
  }


  /**
   * {@inheritDoc}
   */
  public Map<String, String> getDefaultParameters(String schemaName) {
    // parameters to return gets filled and returned at the end of this method
    final Map<String, String> props = new HashMap<String, String>();

    props.put("jdbc.layerclass", MySQLLayer.class.getName());
    props.put("jdbc.USER", "test");
    props.put("jdbc.PASSWORD", "test");

    // driver
    props.put("jdbc.DRIVER", getDefaultDriver());

    schemaName = StringUtil.stripIllegalChars(schemaName, ALLOWED_CHARS);
    // After stripping, an empty name falls back to DEF_DB_NAME and a longer one is cut to its
    // first 8 characters, e.g. "customerdata" becomes "customer".
    if (schemaName.length() == 0) {
      schemaName = DEF_DB_NAME;
    }
    else if (schemaName.length() > 8) {
      // cut the name to at most 8 characters
      schemaName = schemaName.substring(0, 8);
    }

    // url
    props.put("jdbc.URL", getDefaultURL(schemaName));

    // schema
    props.put("jdbc.SCHEMA", DEF_SCHEMA_NAME);
    return props;
  }

  /**
   * Creates the default host name.
   *
   * @return the default host name.
   */
  protected String getDefaultHost() {
    return DEF_HOST;
  }

  /**
   * Creates the string which is used in the URL to separate the jdbc prefix from the rest of
   * the url.
   *
   * @return the string which is used in the URL to separate the jdbc prefix from the rest of
   *         the url.
   */
  protected String getSubProtocolHostSeparator() {
    return DEF_SPROTOCOL_HOST_SEPARATOR;
  }

  /**
   * Creates the string which is used in the URL to separate the port from the database name.
   *
   * @return the string which is used in the URL to separate the port from the database name.
   */
  protected String getPortDBSeparator() {
    return DEF_PORT_DB_SEPARATOR;
  }

  /**
   * Checks if the given {@link ConnectionConfiguration configuration} uses an embedded database.
   *
   * @param configuration the {@link ConnectionConfiguration configuration} to check
   *
   * @return <code>true</code> if the given {@link ConnectionConfiguration configuration}
   *         uses an embedded database,
   *         <code>false</code> otherwise.
   */
  protected boolean isEmbedded(final ConnectionConfiguration configuration) {
    return false;
  }

  /**
   * Checks if URL is used in an embedded environment.
   *
   * @param url url to check.
   *
   * @return <code>true</code> if URL is used in an embedded environment,
   *         <code>false</code> otherwise.
   */
  protected boolean isEmbedded(final String url) {
    return false;
  }


  /**
   * The name of the default driver for the database.
   *
   * @return the name of the default driver for the database.
   */
  protected abstract String getDefaultDriver();

  /**
   * Creates for a given schema name a default url as string.
   *
   * @param schemaName the schema name to create the default url for.
   *
   * @return the default url for the given schema name as a string.
   */
  protected abstract String getDefaultURL(String schemaName);

  /**
   * Creates the sub-protocol name.
   *
   * @return the sub-protocol name.
   */
  protected abstract String getSubprotocol();

  /**
   * Creates the connection URL for the given configuration.
   *
   * @param config the configuration to create the URL from.
   *
   * @return the connection URL.
   */
  protected String getURL(final ConnectionConfiguration config) {
    // jdbc:<subprotocol>://<host[:port]/database[;paramname=paramvalue;...]

    String url = getJDBCPrefix(config);

    // A port of zero or less (getPortFromURL yields 0 when it finds none) means host and port
    // cannot be assembled. The stored plain URL is then returned unchanged, without database or
    // params.
    if (!isEmbedded(config)) {
      if (config.getPort() <= 0) {
        return config.getPlainUrl();
      }
      // A null or empty host falls back to getDefaultHost.
      if (config.getHost() != null && config.getHost().length() > 0) {
        url += config.getHost();
      }
      else {
        url += getDefaultHost();
      }

      // The port/database separator is appended even when no database follows.
      url += ":" + config.getPort() + getPortDBSeparator();
    }

    // For embedded databases the database name directly follows the prefix, with no host or port.
    if (config.getDatabase() != null && config.getDatabase().length() > 0) {
      url += config.getDatabase();
    }

    // if params are not empty they are added to the url
    final String params = config.getParams();
    if (params != null && params.length() > 0) {
      // A leading ';' is kept as is, so the URL never gets two separators in a row.
      if (params.startsWith(";")) {
        url += config.getParams();
      }
      else {
        url += ';' + config.getParams();
      }
    }

    return url;
  }


  /**
   * Extracts the host of the URL given as String.
   *
   * @param url URL string where host has to be extracted
   *
   * @return host or empty string
   */
  protected String getHostFromURL(final String url) {
    String m_url;

    // Returns "" for embedded URLs and for URLs without this layer's prefix. Callers must not pass
    // null, because trim is called on it.
    if (!isEmbedded(url)) {
      m_url = url.trim();

      m_url = removeJDBCPrefix(m_url);
      if (m_url != null) {
        int pos;
        pos = m_url.indexOf(':');
        if (pos == -1) {
          // no port found
          pos = m_url.indexOf(getPortDBSeparator());
        }
        // With neither a port nor a separator, the whole remainder is taken as the host.
        if (pos == -1) {
          // still no port found
          return m_url;
        }
        m_url = m_url.substring(0, pos);
        return m_url;
      }
    }

    return ""; // nothing found?
  }


  /**
   * Extract the port number from the URL. This is a default implementation and should be
   * overwritten.
   *
   * @param url URL string where port has to be extracted
   *
   * @return port number or 0
   */
  protected int getPortFromURL(final String url) {
    String m_url;

    // The text between the first ':' and the next separator is parsed, e.g. "db1:5432/cms" gives
    // 5432.
    if (!isEmbedded(url)) {
      m_url = url.trim();

      m_url = removeJDBCPrefix(m_url);
      if (m_url != null) {
        int pos, pos2;
        pos = m_url.indexOf(':');
        if (pos != -1) {
          m_url = m_url.substring(pos + 1);
          pos2 = m_url.indexOf(getPortDBSeparator());
          if (pos2 != -1) {
            // cut off the database part
            m_url = m_url.substring(0, pos2);
          }
          // A non-numeric port such as "db1:abc/cms" gives 0, which getURL treats as "use the
          // plain URL".
          try {
            return Integer.parseInt(m_url);
          }
          catch (NumberFormatException e) {
            return 0;
          }
        }
      }
    }

    return 0; // nothing found?
  }

  /**
   * Extract the database name from the URL This is a default implementation and should be
   * overwritten.
   *
   * @param url URL string where database has to be extracted
   *
   * @return database name string
   */
  protected String getDatabaseFromURL(final String url) {
    String m_url = url;
    m_url = m_url.trim();

    // Unlike the host and port lookups, embedded URLs still yield a database here: everything
    // after the prefix up to the first ';'.
    m_url = removeJDBCPrefix(m_url);
    if (m_url != null) {
      if (!isEmbedded(url)) {
        // The database is everything after the first separator up to the first ';', e.g.
        // "db1:5432/cms;a=1" gives "cms".
        final int pos = m_url.indexOf(getPortDBSeparator());
        if (pos != -1) {
          // port
          m_url = m_url.substring(pos + 1);
        }
      }
      final int pos2 = m_url.indexOf(';');
      return (pos2 == -1) ? m_url : m_url.substring(0, pos2);
    }

    return ""; // nothing found?
  }


  /**
   * Extracts the parameter list from the URL to a given String. This is a default implementation
   * and should be overwritten.
   *
   * @param url URL string where parameter list has to be extracted
   *
   * @return parameter list String
   */
  protected String getParamsFromURL(String url) {
    url = url.trim();

    final int pos = url.indexOf(';');
    if (pos != -1) {
      // found parameter list
      return url.substring(pos + 1);
    }

    return ""; // nothing found?
  }


  /**
   * Returns whether this DB supports schema names.
   *
   * @return whether this DB supports schema names.
   */
  protected boolean supportSchema() {
    return true;
  }

  /**
   * Returns whether this DB supports catalog names.
   *
   * @return whether this DB supports catalog names.
   */
  protected boolean supportCatalog() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public Map<String, String> convertConfiguration(final ConnectionConfiguration config) {
    final Map<String, String> props = new HashMap<String, String>();

    // Generic properties go in first, so the named keys set below overwrite any entries of the
    // same name.
    props.putAll(config.getGenericProperties());

    // This records the concrete subclass, not GenericLayer.
    props.put("jdbc.layerclass", getClass().getName());

    props.put("jdbc.USER", config.getUser());
    props.put("jdbc.PASSWORD", config.getPassword());

    // driver
    String driver = getDriver(config);
    props.put("jdbc.DRIVER", driver);

    // url
    String url = getURL(config);
    props.put("jdbc.URL", url);

    // schema
    props.put("jdbc.SCHEMA", config.getSchema());

    // pool
    if (config.getPoolCheckInterval() != null) {
      // Unset values are left out rather than written as the text "null". propertiesToConfig
      // treats a missing key as unset.
      props.put("jdbc.POOLCYCLE", String.valueOf(config.getPoolCheckInterval()));
    }
    if (config.getPoolMin() != null) {
      props.put("jdbc.POOLMIN", String.valueOf(config.getPoolMin()));
    }
    if (config.getPoolMax() != null) {
      props.put("jdbc.POOLMAX", String.valueOf(config.getPoolMax()));
    }
    if (config.getPoolTimeout() != null) {
      props.put("jdbc.POOLTIMEOUT", String.valueOf(config.getPoolTimeout()));
    }
    if (config.getConnectionTimeout() != null) {
      props.put("jdbc.CONNECTIONTIMEOUT", String.valueOf(config.getConnectionTimeout()));
    }
    if (config.getConnectionRetry() != null) {
      props.put("jdbc.CONNECTIONRETRY", String.valueOf(config.getConnectionRetry()));
    }
    if (config.getConnectionRetryCycle() != null) {
      props.put("jdbc.CONNECTIONRETRYCYCLE", String.valueOf(config.getConnectionRetryCycle()));
    }

    //max string length
    if (config.getMaxStringLength() != null) {
      props.put("jdbc.MAXSTRINGLENGTH", String.valueOf(config.getMaxStringLength()));
    }

    return props;
  }

  /**
   * Returns the jdbc prefix for this database.
   *
   * @param config the configuration which may be used to create the prefix.
   *
   * @return the jdbc prefix for this database.
   */
  protected String getJDBCPrefix(final ConnectionConfiguration config) {
    return "jdbc:" + getSubprotocol() + ':' + getSubProtocolHostSeparator();
  }

  /**
   * Removes the jdbc prefix from the given url.
   *
   * @param url the url which may contain the jdbc prefix.
   *
   * @return the url without its jdbc prefix if the url contained it and <code>null</code>
   *         if the url does not start with the jdbc prefix.
   */
  protected String removeJDBCPrefix(String url) {
    // This prefix is built separately from getJDBCPrefix. A subclass that overrides getJDBCPrefix
    // has to override this too, or URL parsing no longer matches the URLs it builds.
    String prefix = "jdbc:" + getSubprotocol() + ':' + getSubProtocolHostSeparator();

    // A null result makes the host and database lookups return "" and the port lookup return 0.
    if (url.startsWith(prefix)) {
      url = url.substring(prefix.length());
      return url;
    }

    return null;
  }

  /**
   * Creates the driver name for the given configuration.
   *
   * @param config the configuration to create the driver name from.
   *
   * @return the driver name for the given configuration.
   */
  protected String getDriver(final ConnectionConfiguration config) {
    String driver = config.getDriver();
    // Only null falls back to the default driver; an empty string is returned as is.
    if (driver != null) {
      return driver;
    }

    return getDefaultDriver();
  }

  /**
   * Checks if the given driver is supported.
   *
   * @param driver the driver to check.
   *
   * @return <code>true</code> if the given driver is supported,
   *         <code>false</code> otherwise.
   */
  protected boolean isDriverSupported(final String driver) {
    return (driver != null);
  }


  /**
   * {@inheritDoc}
   */
  public ConnectionConfiguration convertConfiguration(final Map<String, String> props) {
    ConnectionConfiguration config = propertiesToConfig(props);

    config.setLayer(getId());


    String driver = props.get("jdbc.DRIVER");
    if (driver == null || driver.length() == 0) {
      // if no driver is set, use the default driver
      config.setDriver(getDefaultDriver());
    }
    else if (isDriverSupported(driver)) {
      // only set the driver if it is supported
      config.setDriver(driver);
    }

    // parse parts of the plain URL
    String plainUrl = props.get("jdbc.URL");
    // Without jdbc.URL, host, port, database and params stay unset; the plain URL was already
    // stored by propertiesToConfig.
    if (plainUrl != null) {
      config.setHost(getHostFromURL(plainUrl));
      config.setPort(getPortFromURL(plainUrl));
      config.setDatabase(getDatabaseFromURL(plainUrl));
      config.setParams(getParamsFromURL(plainUrl));
    }

    return config;
  }

  /**
   * Converts the key value pairs given in the {@link Map map} to a {@link ConnectionConfiguration configuration}.
   *
   * @param props the map to convert.
   *
   * @return the configuration representing the key value pairs given in the {@link Map map}.
   */
  protected static ConnectionConfiguration propertiesToConfig(final Map<String, String> props) {
    ConnectionConfiguration config = new ConnectionConfiguration();

    // plain URL
    String plainUrl = props.get("jdbc.URL");
    config.setPlainUrl(plainUrl);

    config.setSchema(props.get("jdbc.SCHEMA"));
    config.setPassword(props.get("jdbc.PASSWORD"));
    config.setUser(props.get("jdbc.USER"));

    // pool
    String value = props.get("jdbc.POOLCYCLE");
    // An empty or missing value leaves the setting unset. A non-numeric value throws
    // NumberFormatException out of this method, here and for each key below.
    if (value != null && value.length() > 0) {
      config.setPoolCheckInterval(Long.parseLong(value));
    }

    value = props.get("jdbc.POOLMIN");
    if (value != null && value.length() > 0) {
      config.setPoolMin(Integer.parseInt(value));
    }

    value = props.get("jdbc.POOLMAX");
    if (value != null && value.length() > 0) {
      config.setPoolMax(Integer.parseInt(value));
    }

    value = props.get("jdbc.POOLTIMEOUT");
    if (value != null && value.length() > 0) {
      config.setPoolTimeout(Long.parseLong(value));
    }

    value = props.get("jdbc.CONNECTIONTIMEOUT");
    if (value != null && value.length() > 0) {
      config.setConnectionTimeout(Long.parseLong(value));
    }

    value = props.get("jdbc.CONNECTIONRETRY");
    if (value != null && value.length() > 0) {
      config.setConnectionRetry(Integer.parseInt(value));
    }

    value = props.get("jdbc.CONNECTIONRETRYCYCLE");
    if (value != null && value.length() > 0) {
      config.setConnectionRetryCycle(Long.parseLong(value));
    }

    // max string length
    value = props.get("jdbc.MAXSTRINGLENGTH");
    if (value != null && value.length() > 0) {
      config.setMaxStringLength(Integer.parseInt(value));
    }

    // remember all other values
    for (final Map.Entry<String, String> entry : props.entrySet()) {
      // Every entry, including those mapped above, is also kept as a generic property.
      // convertConfiguration(config) copies them back first and then overwrites the named keys.
      config.setGenericProperty(entry.getKey(), entry.getValue());
    }
    return config;
  }

  /**
   * Returns the parameters of this layer.
   *
   * @return the parameters of this layer.
   */
  protected final Map<String, String> getParameters() {
    return _props;
  }


  /**
   * Converts the type code of the given {@link Column} to the corresponding code of
   * <code>java.sql.Types</code>.
   *
   * @param column the {@link Column column} to map.
   *
   * @return the JDBC type code of the column.
   */
  public int getJdbcTypeCode(final Column column) {
    return Conversion.mapTypeCodeToSQLType(column.getTypeCode());
  }

  /**
   * {@inheritDoc}
   */
  public String getProperty(final String name) {
    return _props.get(name);
  }


  /**
   * {@inheritDoc}
   */
  public String testLayerParameters(final ConnectionConfiguration config, final ClassLoader classLoader) {
    return checkParameters(classLoader, config, config.getDriver(), getURL(config), config.getUser(), config.getPassword(), config.getSchema());
  }

  /**
   * Checks the given parameters.
   *
   * @param classLoader the class loader to use for checking the parameters.
   * @param parameters  the parameters to test. This object is just used for displaying information and must not be null.
   * @param driverName  the driver name to test.
   * @param url         the URL to test.
   * @param user        the user name to test.
   * @param password    the password to test.
   * @param schema      the schema name to test.
   *
   * @return null if no error happen, otherwise the error message.
   */
  private String checkParameters(final ClassLoader classLoader, final Object parameters, String driverName, final String url, final String user, final String password, final String schema) {
    if (driverName == null) {
      // The driver is not specified. Maybe we can get it from the META-INF/services
      driverName = getDriverNameFromMetaInf(classLoader);
      if (driverName == null) {
        return "'jdbc.DRIVER' not specified";
      }
    }

    Connection connection = null;
    try {
      // The driver is called directly rather than through DriverManager, so it only has to be
      // visible to the given class loader.
      final Driver driver = (Driver)classLoader.loadClass(driverName).newInstance();
      if (driver.acceptsURL(url)) {
        if (isDebugEnabled()) {
          final URL resourceUrl = classLoader.getResource(driverName.replace('.', '/') + ".class");
          debug("driver '" + driver.getClass() + "' loaded by class loader " + driver.getClass().getClassLoader() + " (" + resourceUrl + ')');
        }
        connection = driver.connect(url, createConnectProperties(user, password));
      }
      else {
        return "url " + url + " not accepted by driver " + driverName;
      }
      // The connection has already been opened here, so connecting succeeded. Without a schema
      // name there is nothing more to check.
      if (StringUtil.isEmpty(schema)) {
        return null;
      }


      // The schema is tried as given first, then in the layer's case mode, e.g. "cms" becomes
      // "CMS" under UPPER_CASE.
      final String message =
              checkSchemaOrCatalog(schema, connection);

      if (message == null) {
        // return if it is ok
        return null;
      }

      // convert case of schema and test again
      final String message2 =
              checkSchemaOrCatalog(getCaseMode().convertCase(schema), connection);

      if (message2 == null) {
        // return if it is ok
        return null;
      }

      // If both tries fail, only the second message is logged. The returned message names the
      // schema as it was given.
      Logging.logInfo("parameter test for " + parameters + " not successful: " + message2, getClass());
      // return only the first error
      return message;
    }
    catch (ClassNotFoundException e) {
      final String message = "Class '" + e.getMessage() + "' not found!";
      Logging.logInfo("parameter test for " + parameters + " not successful: " + message, e, getClass());
      return message;
    }
    catch (Throwable th) {
      // Throwable is caught, so errors raised while loading or instantiating the driver also
      // become a message. toString is used when there is no message.
      Logging.logInfo("parameter test for " + parameters + " not successful: " + th.getMessage(), th, getClass());
      return th.getMessage() == null ? th.toString() : th.getMessage();
    }
    finally {
      // This closes the connection on every path, including the early returns above.
      SQLUtil.finallyClose(connection);
    }
  }

  /**
   * Checks the given <code>schemaOrCatalog</code>  for existence.
   *
   * @param schemaOrCatalog the schema name or catalog to check for existence.
   * @param connection      the connection to use for checking.
   *
   * @return null when the schema or catalog exists or an error message.
   *
   * @throws SQLException if an error occur while checking.
   */
  private String checkSchemaOrCatalog(final String schemaOrCatalog, final Connection connection) throws SQLException {
    // Only one lookup is made. If schemas are supported, catalogs are never consulted. If neither
    // is supported, the result is always "not found".
    if (supportSchema()) {
      // use schema lookup
      if (SQLUtil.containsSchema(connection.getMetaData(), schemaOrCatalog)) {
        return null;
      }
    }
    else if (supportCatalog()) {
      // use catalog lookup
      if (SQLUtil.containsCatalog(connection.getMetaData(), schemaOrCatalog)) {
        return null;
      }
    }

    return "Schema '" + schemaOrCatalog + "' not found!";
  }

  /**
   * Tries to find the driver name using the META-INF.
   *
   * @param classLoader the class loader to use for finding the driver.
   *
   * @return the driver name found in meta inf or <code>null</code> if not found.
   */
  private String getDriverNameFromMetaInf(final ClassLoader classLoader) {
    InputStream in = null;
    try {
      final HashSet<URL> urls = new HashSet<URL>();
      // Load all resources with this name
      Enumeration<URL> enm = classLoader.getResources("META-INF/services/java.sql.Driver");
      // This collects the driver service files visible to the given loader.
      while (enm.hasMoreElements()) {
        final URL url = enm.nextElement();
        urls.add(url);
      }
      // Remove all resources with this name from the system class loader
      enm = ClassLoader.getSystemClassLoader().getResources("META-INF/services/java.sql.Driver");
      // Files the system class loader also sees are dropped, so only drivers specific to this
      // loader count.
      while (enm.hasMoreElements()) {
        final URL url = enm.nextElement();
        urls.remove(url);
      }
      // Exactly one remaining file yields its trimmed content. None or several yield null, as does
      // an IOException.
      if (urls.size() == 1) {
        // Only one driver found. Open it as an inputstream and read it.
        final URL url = urls.iterator().next();
        in = url.openStream();
        final String ret = IoUtil.streamToString(in, "UTF-8", true).trim();
        // No need to close it here, as it is done in finally!
        return ret;
      }
    }
    catch (IOException e) {
      return null;
    }
    finally {
      IoUtil.safeClose(in);
    }
    return null;
  }


  /**
   * Creates a a <code>Properties</code> object for the current jdbc connection and uses the given
   * <code>user</code> and <code>password</code> values.
   *
   * @param user     the user name to use.
   * @param password the password to use.
   *
   * @return a properties object for the jdbc connection.
   */
  protected final Properties createConnectProperties(final String user, final String password) {
    final Properties properties = new Properties();

    // Null values are left out because Properties, being a Hashtable, rejects null values.
    if (user != null) {
      properties.setProperty("user", user);
    }

    if (password != null) {
      properties.setProperty("password", password);
    }

    return properties;
  }

  /**
   * {@inheritDoc}
   */
  public char getStringDelimiter() {
    return '\'';
  }

  /**
   * {@inheritDoc}
   */
  public TransactionIsolationLevel getDefaultTransactionIsolationLevel() {
    return TransactionIsolationLevel.SERIALIZABLE;
  }

}
