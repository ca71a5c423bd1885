/*
 * Reads JVM system properties into a few process-wide switches: a debug flag, a dev-mode flag
 * computed once and cached, and the log level. Switches accept several spellings of the property
 * name, checked in a fixed order, and the first spelling that is set decides. A class named DevKey
 * is looked up once at class load and returned as is.
 */
package de.galbevo.common.util;

/**
 * This class makes it easier to handle different systems.
 *
 */
public class SystemSettings {
  public static final String SYSTEM_PROPERTY_DEV_MODE = "devmode";
  public static final String SYSTEM_PROPERTY_PROFILING = "profiling";

  /**
   * True only when clientlogging equals DEBUG, ignoring case.
   */
  public static final boolean DEBUG = "DEBUG".equalsIgnoreCase(System.getProperty("clientlogging"));

  private static final Class<?> _developmentCheckDummy;

  static {
    Class<?> dev = null;
    try {
      // If the class can't be loaded, the field stays null and the error is printed only when
      // DEBUG is set.
      dev = Class.forName("DevKey");
      if (DEBUG) System.out.println(dev+" loaded by "+dev.getClassLoader());
    } catch (Exception e) {
      if (DEBUG) e.printStackTrace();
      // ignore
    }
    _developmentCheckDummy = dev;
  }

  public static boolean isSystemPropertySet(String... systemProperty) {
    for (String propertyName : systemProperty) {
      final String value = System.getProperty(propertyName);
      if (value != null) {
        // "true" or "yes" in any case, or "1", count as set; for example "YES" gives true and "0"
        // gives false, and later names are not consulted.
        return Boolean.valueOf(value) || "1".equals(value) || "yes".equalsIgnoreCase(value);
      }
    }
    return false;
  }

  public static boolean isBooleanSystemPropertyDeactivated(String... systemProperty) {
    for (String propertyName : systemProperty) {
      final String value = System.getProperty(propertyName);
      if (value != null) {
        // Any value other than "true" in any case counts as deactivated, so "maybe" gives true as
        // well.
        return !Boolean.valueOf(value) || "0".equals(value) || "no".equalsIgnoreCase(value) ;
      }
    }
    return false;
  }

  private static volatile Boolean _devMode;

  /**
   * Checks if this is a development environment.
   * @return true if current environment is a development environment
   */
  public static boolean isDevMode() {
    if (_devMode == null) {
      // Both scans stop at the same first set name, so whenever any spelling is set, one of the
      // first two branches decides.
      if (isSystemPropertySet("devMode", SYSTEM_PROPERTY_DEV_MODE, "Devmode", "DevMode", "DEVMODE")) {
        _devMode = true;
      } else if (isBooleanSystemPropertyDeactivated("devMode", SYSTEM_PROPERTY_DEV_MODE, "Devmode", "DevMode", "DEVMODE")) {
        _devMode = false;
      } else {
        final Package pack = SystemSettings.class.getPackage();
        // With no property set, dev mode means the package carries no implementation version in
        // its manifest; a null package means not dev mode.
        _devMode = pack != null && pack.getImplementationVersion() == null;
      }
    }

    return _devMode;
  }

  public static void setDevMode(Boolean devMode) {
    // Passing null drops the cached value, so the next isDevMode call recomputes it.
    SystemSettings._devMode = devMode;
  }

  /**
   * Returns the value for the "loglevel" system property
   */
  public static String getLogLevel() {
    // The first spelling that is set wins; null if none is set.
    for (final String propertyName : new String[] {"loglevel", "logLevel", "Loglevel", "LogLevel", "LOGLEVEL" }) {
      final String value = System.getProperty(propertyName);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * Get class 'DevKey'
   *
   * @return the DevKey class
   */
  public static Class<?> getDevKey() {
    return _developmentCheckDummy;
  }

}
