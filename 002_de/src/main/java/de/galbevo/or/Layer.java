package de.galbevo.or;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.schema.Column;

import java.sql.Connection;
import java.util.Map;

/**
 * The Layer interface provides the common functionality for all database layers.<br>
 * It provides methods for certain database specifics and is used to encapsulate the layer details into an adapter.
 */
public interface Layer {
   // ----------------------------------------
   // basic connection params
   // ----------------------------------------

   String PROP_LAYERCLASS = "jdbc.layerclass";

   /**
    * Property name for the jdbc user.
    */
   String PROP_USER = "jdbc.USER";

   /**
    * Property name for the jdbc password.
    */
   String PROP_PASSWORD = "jdbc.PASSWORD";

   /**
    * statement that can be used to test if a connection is working
    */
   String PROP_CHECK_STATEMENT = "jdbc.CHECKSTATEMENT";

   /**
    * Minimum connection pool size.
    */
   String PROP_MIN_POOL_SIZE = "jdbc.POOLMIN";

   /**
    * Maximum connection pool size.
    */
   String PROP_MAX_POOL_SIZE = "jdbc.POOLMAX";

   /**
    * Connection pool check interval.
    */
   String PROP_POOL_CHECK_INTERVAL = "jdbc.POOLCYCLE";

   /**
    * Connection pool timeout.
    */
   String PROP_POOL_TIMEOUT = "jdbc.POOLTIMEOUT";

   /**
    * Connection timeout
    */
   String PROP_CONNECTION_TIMEOUT = "jdbc.CONNECTIONTIMEOUT";

   /**
    * Property name for the jdbc driver class.
    */
   String PROP_DRIVER = "jdbc.DRIVER";

   /**
    * Property name for the connection schema.
    */
   String PROP_SCHEMA = "jdbc.SCHEMA";

   /**
    * Unlike their constant names, these keys read CONNECTIONRETRY and CONNECTIONRETRYCYCLE.
    */
   String PROP_CREATE_RETRY_ON_ERROR = "jdbc.CONNECTIONRETRY";
   String PROP_CREATE_PAUSE_ON_ERROR = "jdbc.CONNECTIONRETRYCYCLE";

   /**
    * Property name for the fetch connection timeout.
    */
   String PROP_FETCH_CONNECTION_TIMEOUT = "jdbc.FETCH_CONNECTION_TIMEOUT";

   /**
    * Property name for the jdbc url.
    */
   String PROP_URL = "jdbc.URL";

   /**
    * Property name for the jdbc jndi name.
    */
   String PROP_JNDI = "jdbc.JNDI";

   /**
    * Property name for the maximum string length.
    */
   String PROP_MAX_STRING_LENGTH = "jdbc.MAXSTRINGLENGTH";
   
   /**
    * Property name for the optional database catalog.
    * <p>See: {@link java.sql.DatabaseMetaData#getCatalogs()} or also {@link Connection#setCatalog(String)}.
    */
   String PROP_CATALOG = "jdbc.CATALOG";

   /**
    * Hidden from JavaDoc, but still a public constant of this interface.
    */
   @HideJavaDoc
   String PROP_CREATE_INDEXES = "jdbc.CREATE_INDEXES";

   /**
    * With both pool defaults at 1, the default pool holds exactly one connection.
    */
   int DEF_MAX_STRING_LENGTH = 1024;
   int DEF_MAX_POOL_SIZE = 1;
   int DEF_MIN_POOL_SIZE = 1;

   long DEF_POOL_CHECK_INTERVAL = 60L;

   long DEF_POOL_TIMEOUT = 180L;

   /**
    * Property keys are plain map keys, so case matters. This key and PROP_LAYERCLASS are lower
    * case after "jdbc.", while the others are upper case.
    */
   String PROP_ISOLATION = "jdbc.isolation";

   /**
    * Id of this layer.
    *
    * @return the id of this layer
    */
   String getId();

   /**
    * Allows the Layer instance to initialize itself.
    *
    * @param params the initialization parameters
    */
   void init(Map<String, String> params);

   /**
    * Creates a new SchemaSynchronizer instance able to synchronize databases using
    * this layer.
    *
    * @return a <code>SchemaSynchronizer</code> for this layer.
    */
   SchemaSynchronizer createSchemaSynchronizer();

   /**
    * Returns the SQLBuilder to use with this layer
    *
    * @return SQLBuilder for all kind of SQL operations on this layer
    */
   SQLBuilder getSQLBuilder();

   /**
    * Returns the catalog name, if any.
    *
    * @return Catalog for schema
    */
   String getCatalog();

   /**
    * Returns the schema name, if any.
    *
    * @return Databaseschema to use in this case
    */
   String getSchema();

   /**
    * Exposes how identifier case is handled for SQL queries.
    *
    * @return the defined case mode for SQL identifiers
    */
   CaseMode getCaseMode();

   /**
    * Returns the case mode in which tables, columns, keys, etc. are
    * stored in the DB.
    *
    * @return the default case of this layer
    */
   CaseMode getCaseModeForDbName();

   /**
    * Creates a CounterGenerator for this Layer.
    *
    * @param counterName        The name of the Counter
    * @param create             Whether the counter shall be created if not found in db
    * @param connectionProvider The connection manager providing the connections
    * @return CounterGenerator for the given name
    */
   CounterGenerator createIdGenerator(String counterName, boolean create, ConnectionManager connectionProvider);

   /**
    * Retrieves the default parameters dictionary for the layer, e.g. driver, layer class, etc.<br>
    * mapped by name->value.
    *
    * @param driverClass driverClass to initialize or {@code null} for default driver
    * @return the layer parameters
    */
   Map<String, String> getDefaultParameters(String driverClass);

   /**
    * Tests the given connection configuration.
    *
    * @param config      configuration to connect
    * @param classLoader classloader for driver lookup, may be {@code null}
    * @return the result of the test
    */
   String testLayerParameters(ConnectionConfiguration config, ClassLoader classLoader);

   /**
    * Converts a connection-configuration to connection-properties.
    *
    * @param config the configuration to convert to a connectionProps map
    * @return the converted parameters
    */
   Map<String, String> convertConfiguration(ConnectionConfiguration config);

   /**
    * Converts the parameters to a connection-config.
    *
    * @param parameters the parameters
    * @return the configuration
    */
   ConnectionConfiguration convertConfiguration(Map<String, String> parameters);

   /**
    * Returns the database driver type code that corresponds to the java.sql.Types
    * value for the given column.
    *
    * @param column Column to get the JDBC data type code for
    * @return JDBC data type code
    */
   int getJdbcTypeCode(Column column);

   /**
    * Returns a generic property for this layer instance.
    *
    * @param name name of the property
    * @return property value, may be {@code null}
    */
   String getProperty(String name);

   /**
    * Character with which string constants are delimited.
    *
    * @return character to delimit string constants with.
    */
   char getStringDelimiter();

   /**
    * Default isolation level to use for transactions, when not explicitly configured by the user.
    */
   TransactionIsolationLevel getDefaultTransactionIsolationLevel();



   /**
    * Enumerates the possible transaction isolation levels.
    */
   enum TransactionIsolationLevel {
      /**
       * Each constant carries the matching java.sql.Connection isolation constant. Read
       * uncommitted and none are not offered.
       */
      READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED),
      REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ),
      SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE);

      private final int _constant;

      @HideJavaDoc
      TransactionIsolationLevel(int constant) {
         _constant = constant;
      }

      /**
       * The value to pass to Connection.setTransactionIsolation.
       */
      public int getConnectionConstant() {
         return _constant;
      }
   }
}
