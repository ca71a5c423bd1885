/*
 * Holds the settings a layer needs to open database connections: host, port, credentials, driver,
 * database, schema, extra params, pool and timeout tuning, and free-form generic properties. The
 * host, database, schema and params setters trim their input and store null for blank text.
 * Changing the layer clears the driver, so the layer should be set before the driver. Pool, retry,
 * timeout and string-length fields are boxed and stay null until their setter is called, so
 * callers can tell an unset value from zero.
 */
package de.galbevo.or;

import de.galbevo.common.util.Objects;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a connection configuration for a {@link Layer}.
 */
public class ConnectionConfiguration implements Serializable {
   private static final long serialVersionUID = 1L;

   private String _layer;
   private String _host;
   private String _plainUrl;
   /**
    * Stays 0 until a positive port is set, because setPort ignores zero and negative values.
    */
   private int _port;
   private String _user;
   private String _password;
   private String _driver;
   private String _database;
   private String _schema;
   private String _params;

   private Integer _poolMin;
   private Integer _poolMax;
   private Long _poolTimeout;
   private Long _poolCheckInterval;
   private Long _connectionTimeout;
   private Integer _connectionRetry;
   private Long _connectionRetryCycle;
   private Integer _maxStringLength;

   private Map<String, String> _properties;

   public String getHost() {
      return _host;
   }

   public void setHost(String host) {
      _host = normalize(host);
   }

   public String getLayer() {
      return _layer;
   }

   public void setLayer(String layer) {
      // Only a different layer clears the driver; setting the same layer again keeps a driver that
      // was already chosen.
      if (!Objects.equal(_layer, layer)) {
         _layer = layer;
         _driver = null;
      }
   }

   public String getPassword() {
      return _password;
   }

   public void setPassword(String password) {
      _password = password;
   }

   public int getPort() {
      return _port;
   }

   public void setPort(int port) {
      // Non-positive ports are ignored, so setPort(-1) or setPort(0) leaves the previous port in
      // place.
      if (port > 0) {
         _port = port;
      }
   }

   public String getUser() {
      return _user;
   }

   public void setUser(String user) {
      _user = user;
   }

   public String getDriver() {
      return _driver;
   }

   public void setDriver(String driver) {
      _driver = driver;
   }

   public String getDatabase() {
      return _database;
   }

   public void setDatabase(String database) {
      _database = normalize(database);
   }

   public String getSchema() {
      return _schema;
   }

   public void setSchema(String schema) {
      _schema = normalize(schema);
   }

   public String getParams() {
      return _params;
   }

   public void setParams(String params) {
      _params = normalize(params);
   }

   @Override
   public String toString() {
      // User and password are written as fixed placeholders so their values never appear in the
      // output; schema, plain URL, pool settings and generic properties are left out.
      return super.toString() +
            "{Layer: " + _layer + ", Driver: " + _driver + ", Host: " + _host + ", Port: " + _port + ", Database: " + _database + ", User: xxxxx, Password: xxxx" +
            ", Params: " + _params + '}';
   }

   /**
    * Trims and turns empty text into null, for example "  db1 " becomes "db1", "   " becomes null,
    * and null stays null.
    */
   private String normalize(String value) {
      if (value != null) {
         value = value.trim();
         if (value.length() == 0) {
            value = null;
         }
      }
      return value;
   }

   public Integer getConnectionRetry() {
      return _connectionRetry;
   }

   /**
    * The setter takes a primitive, so once a value is set the getter cannot return null again.
    */
   public void setConnectionRetry(int retry) {
      _connectionRetry = retry;
   }

   public Long getConnectionRetryCycle() {
      return _connectionRetryCycle;
   }

   public void setConnectionRetryCycle(long retryCycle) {
      _connectionRetryCycle = retryCycle;
   }

   public Long getConnectionTimeout() {
      return _connectionTimeout;
   }

   public void setConnectionTimeout(long timeout) {
      _connectionTimeout = timeout;
   }

   public Integer getMaxStringLength() {
      return _maxStringLength;
   }

   public void setMaxStringLength(int stringLength) {
      _maxStringLength = stringLength;
   }

   public Long getPoolCheckInterval() {
      return _poolCheckInterval;
   }

   public void setPoolCheckInterval(long checkInterval) {
      _poolCheckInterval = checkInterval;
   }

   public Integer getPoolMax() {
      return _poolMax;
   }

   public void setPoolMax(int max) {
      _poolMax = max;
   }

   public Integer getPoolMin() {
      return _poolMin;
   }

   public void setPoolMin(int min) {
      _poolMin = min;
   }

   public Long getPoolTimeout() {
      return _poolTimeout;
   }

   public void setPoolTimeout(long timeout) {
      _poolTimeout = timeout;
   }

   public String getPlainUrl() {
      return _plainUrl;
   }

   public void setPlainUrl(String plainUrl) {
      _plainUrl = plainUrl;
   }

   public Map<String, String> getGenericProperties() {
      // With no property set this returns an empty map; otherwise it returns a read-only view, so
      // changes must go through setGenericProperty.
      if (_properties == null) {
         return Collections.emptyMap();
      }
      return Collections.unmodifiableMap(_properties);
   }

   public void setGenericProperty(String name, String value) {
      if (_properties == null) {
         // The map is created on the first property set; setting the same name again replaces its
         // value.
         _properties = new HashMap<String, String>();
      }
      _properties.put(name, value);
   }
}
