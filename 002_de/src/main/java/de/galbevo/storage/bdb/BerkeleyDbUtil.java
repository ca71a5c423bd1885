/*
 * Static helpers that configure and operate JE environments: defaults before opening, mutable
 * parameters such as cache size, cleaner threads and whether the cleaner runs, syncing, and
 * calling config setters by reflection. Each mutable change reads the current config, sets only
 * parameters whose string value differs, and calls setMutableConfig only when something changed.
 * setCacheSize and setCleanerThreads are synchronized on the class, so their read-modify-write
 * steps never interleave with each other. getHomePath shortens a directory into a path that starts
 * with a slash.
 */
package de.galbevo.storage.bdb;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.EnvironmentMutableConfig;
import com.sleepycat.je.JEVersion;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.util.SynchronizerUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BerkeleyDbUtil {

  /**
   * Marker words searched for in home paths; see getHomePath.
   */
  private static final String[] HOME_PATH_DELIMITER = {"project", "tomcat", "jetty",
      "webapp", "schedule"};

  private static final Class<?> LOGGER = BerkeleyDbUtil.class;

  private static final String LOG_DETECT_FILE_DELETE = "je.log.detectFileDelete";
  private static final String FREE_DISK = "je.freeDisk";

  public static void setEnvironmentDefaults(final EnvironmentConfig envConfig) {
    final JEVersion version = JEVersion.CURRENT_VERSION;
    // larger checksum chunks can speed up checksum operations on large log files
    envConfig.setConfigParam("je.adler32.chunkSize", "16384");

    // Only JE 7.2 and newer get these two parameters.
    if (version.getMajor() > 7 || (version.getMajor() == 7 && version.getMinor() >= 2)) {
      // disable the internal detection of deleted log files
      envConfig.setConfigParam(LOG_DETECT_FILE_DELETE, Boolean.FALSE.toString());

      // reserve 512MB of free disk space for the environment
      envConfig.setConfigParam(FREE_DISK, "" + (512 * 1024 * 1024));
    }
    // lock timeout in microseconds
    envConfig.setLockTimeout(3L * 1000L * 1000L);

    // use synchronous log writes on windows filesystems
    if (OsUtil.isWindows()) {
      envConfig.setConfigParam("je.log.useODSYNC", Boolean.TRUE.toString());
    }
  }

  public static EnvironmentConfig newDefaultEnvironmentConfig() {
    final EnvironmentConfig config = new EnvironmentConfig();
    setEnvironmentDefaults(config);
    return config;
  }

  public static void setLogTables(final EnvironmentConfig envConfig) {
    // The lock table count follows the default synchronizer size.
    int nLockTables = SynchronizerUtil.getDefaultSynchronizerSize();
    envConfig.setConfigParam("je.lock.nLockTables", String.valueOf(nLockTables));
  }

  public static synchronized void setCacheSize(final Environment environment,
      final long size) throws DatabaseException {

    final EnvironmentMutableConfig config = environment.getMutableConfig();
    // Skips setMutableConfig when je.maxMemory already holds this value.
    if (setConfigParamIfChanged(config, "je.maxMemory", String.valueOf(size))) {
      environment.setMutableConfig(config);
    }
  }

  public static void safeSync(final Environment environment) {
    if (environment != null) {
      try {
        EnvironmentConfig config = environment.getConfig();
        if (!config.getReadOnly()
            && !Boolean.TRUE.toString().equalsIgnoreCase(
                config.getConfigParam("je.log.memOnly"))) {
          // Cleans log files before syncing. Read-only and memory-only environments are skipped,
          // and failures are only logged at info level.
          environment.cleanLog();
          environment.sync();
        }
      } catch (final DatabaseException e) {
        Logging.logInfo("Unable to sync BerkeleyDB environment - " + e, LOGGER);
      }
    }
  }

  public static Environment openEnvironment(final File envHome,
      final EnvironmentConfig configuration) throws DatabaseException {
    return new Environment(envHome, configuration);
  }

  static void setRunCleaner(final Environment environment,
      final boolean runCleaner) throws DatabaseException {

    final EnvironmentMutableConfig config = environment.getMutableConfig();
    if (setConfigParamIfChanged(config, "je.env.runCleaner",
        String.valueOf(runCleaner))) {
      environment.setMutableConfig(config);
    }
  }

  static String getHomePath(final File home) {
    String path = home.getPath().replace('\\', '/');
    // Each delimiter found cuts the path to start at its last occurrence, in array order. For
    // example, C:\apps\tomcat\data\webapp\x becomes C:/apps/tomcat/data/webapp/x, then
    // tomcat/data/webapp/x, then webapp/x, and finally /webapp/x.
    for (String separator : HOME_PATH_DELIMITER) {
      int i = path.lastIndexOf(separator);
      if (i != -1) {
        path = path.substring(i);
      }
    }
    if (!path.startsWith("/")) {
      path = '/' + path;
    }
    return path;
  }

  static synchronized void setCleanerThreads(final Environment environment, final int threadCount) throws DatabaseException {
    final EnvironmentMutableConfig config = environment.getMutableConfig();
    final boolean changed;
    if (threadCount > 0) {
      // The non-short-circuit | makes both parameters always get set; with || a changed thread
      // count would skip the runCleaner update.
      changed = setConfigParamIfChanged(config, "je.cleaner.threads",
          String.valueOf(threadCount)) |
          setConfigParamIfChanged(config, "je.env.runCleaner", "true");
    } else {
      // keep at least one cleaner thread and switch the cleaner off instead
      changed = setConfigParamIfChanged(config, "je.cleaner.threads", "1") |
          setConfigParamIfChanged(config, "je.env.runCleaner", "false");
    }
    if (changed) {
      environment.setMutableConfig(config);
    }
  }

  static <T> void invokeConfigMethod(final Object obj, final String methodName,
      final Class<? extends T> parameterType, final T parameterValue) {

    try {
      // getMethod finds only public methods whose parameter type matches exactly, so a boxed type
      // such as Integer will not match an int parameter.
      final Method method = obj.getClass().getMethod(methodName, parameterType);
      method.invoke(obj, parameterValue);
    } catch (final NoSuchMethodException | IllegalAccessException |
        InvocationTargetException e) {

      // Reflection failures, including exceptions thrown by the setter itself, surface as an
      // unchecked IllegalStateException that names the method.
      throw new IllegalStateException("Unable to invoke config method " +
          obj.getClass().getSimpleName() + '.' + methodName + '(' +
          parameterType.getSimpleName() + ") - " + e, e);
    }
  }

  static <T, U> void invokeConfigMethod(final Object obj, final String methodName,
      final Class<? extends T> parameterType1, final Class<? extends U> parameterType2,
      final T parameterValue1, final U parameterValue2) {

    try {
      // Same lookup rules as the single-argument version, with both types matching in order.
      final Method method = obj.getClass().getMethod(methodName, parameterType1, parameterType2);
      method.invoke(obj, parameterValue1, parameterValue2);
    } catch (final NoSuchMethodException | IllegalAccessException |
        InvocationTargetException e) {

      throw new IllegalStateException("Unable to invoke config method " +
          obj.getClass().getSimpleName() + '.' + methodName + '(' +
          parameterType1.getSimpleName() + ", " + parameterType2.getSimpleName() +
          ") - " + e, e);
    }
  }

  private static boolean setConfigParamIfChanged(
      final EnvironmentMutableConfig config, final String name,
      final String value) {

    final String oldValue = config.getConfigParam(name);
    // A null old value counts as a change.
    if (!value.equals(oldValue)) {
      config.setConfigParam(name, value);
      return true;
    }
    return false;
  }
}
