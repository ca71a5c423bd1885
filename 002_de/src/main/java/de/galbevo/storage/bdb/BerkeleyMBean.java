/*
 * Exposes an open Berkeley DB Java Edition environment over JMX as a dynamic MBean, so a
 * management console can read its configuration and cleaner figures, resize its cache and trigger
 * cleaning, eviction, syncing and statistics dumps. The attribute and operation descriptions are
 * built once in static blocks and merged in the constructor into one MBeanInfo. The get, set and
 * invoke methods then dispatch on those same name constants by string comparison. Nothing is
 * visible over JMX until register is called, which publishes the bean under a name derived from
 * the environment home; close unregisters it again. Cleaner backlog and counts are read from the
 * BerkeleyCleaner supplied at construction.
 */
package de.galbevo.storage.bdb;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.DatabaseNotFoundException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.EnvironmentMutableConfig;
import com.sleepycat.je.StatsConfig;

import de.galbevo.common.base.Logging;

import java.io.Closeable;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Simple jmx mbean that implements some additional Berkeley DB specific commands.
 */
public class BerkeleyMBean implements DynamicMBean, Closeable {
  /**
   * Class handed to Logging so that warnings are attributed to this MBean.
   */
  private static final Class<?> LOGGER               = BerkeleyMBean.class;
  /**
   * Domain and type part of the ObjectName; register and unregister append ",name=" plus the
   * sanitized home path, so each environment home gets its own bean.
   */
  private static final String   JMX_NAME             = "de.galbevo.firstspirit:type=BerkeleyDb";
  private static final String   DESCRIPTION          = "Monitor an open Berkeley DB, Java Edition environment.";

  private static final String   ATT_ENV_HOME         = "environmentHome";
  private static final String   ATT_IS_READ_ONLY     = "isReadOnly";
  private static final String   ATT_IS_TRANSACTIONAL= "isTransactional";
  private static final String   ATT_CACHE_SIZE       = "cacheSize";
  private static final String   ATT_CACHE_PERCENT    = "cachePercent";
  private static final String   ATT_LOCK_TIMEOUT     = "lockTimeout";
  private static final String   ATT_RUN_CLEANER      = "runCleaner";
  private static final String   ATT_CLEANER_THREADS  = "cleanerThreads";
  private static final String   ATT_CLEANER_BACKLOG  = "cleanerBacklog";
  private static final String   ATT_CLEANED_LOGS     = "cleanedLogs";
  private static final String   ATT_BATCH_CLEANER    = "batchCleanerRunning";

  private static final String   OP_CLEAN             = "cleanLog";
  private static final String   OP_EVICT             = "evictMemory";
  private static final String   OP_SYNC              = "sync";
  private static final String   OP_RESET_STATS       = "resetStats";
  private static final String   OP_ENV_STAT          = "getEnvironmentStats";
  private static final String   OP_LOCK_STAT         = "getLockStats";
  private static final String   OP_DB_STAT           = "getDatabaseStats";

  /**
   * Attribute descriptors shared by every instance; the constructor copies them into an array for
   * the MBeanInfo, and each name here must match a branch in getAttribute.
   */
  private static final List<MBeanAttributeInfo> ATTRIBUTES = new ArrayList<MBeanAttributeInfo>(6);

  static {
    // The four booleans of each descriptor are readable, writable and is-getter; only cacheSize
    // and cachePercent are marked writable, matching the two branches setAttribute accepts.
    ATTRIBUTES.add(new MBeanAttributeInfo(ATT_ENV_HOME, "java.lang.String",
                                          "Environment home directory.", true, false, false));
    ATTRIBUTES.add(new MBeanAttributeInfo(ATT_IS_READ_ONLY, "java.lang.Boolean",
                                          "True if this environment is read only.", true, false, true));
    ATTRIBUTES.add(new MBeanAttributeInfo(ATT_IS_TRANSACTIONAL, "java.lang.Boolean",
                                          "True if this environment supports transactions.", true, false, true));
    ATTRIBUTES.add(new MBeanAttributeInfo(ATT_CACHE_SIZE, "java.lang.Long",
                                          "Cache size, in bytes.", true, true, false));
    // cachePercent only takes effect when cacheSize is 0, as the description tells the JMX user.
    ATTRIBUTES.add(new MBeanAttributeInfo(ATT_CACHE_PERCENT, "java.lang.Integer",
                                          "By default, cache size is (cachePercent * JVM maximum memory. " +
                                              "To change the cache size using a percentage of the heap " +
                                              "size, set the cache size to 0 and cachePercent to the " +
                                              "desired percentage value.",
                                          true, true, false));
    ATTRIBUTES.add(new MBeanAttributeInfo(ATT_LOCK_TIMEOUT, "java.lang.Long",
                                          "Lock timeout, in microseconds.", true, false, false));
    // Declared as String because getAttribute returns the raw configuration parameter text for
    // this name and for cleanerThreads, not a parsed value.
    ATTRIBUTES.add(new MBeanAttributeInfo(ATT_RUN_CLEANER, "java.lang.String",
                                          "If true, starts up the cleaner thread.",
                                          true, false, false));
    ATTRIBUTES.add(new MBeanAttributeInfo(ATT_CLEANER_THREADS, "java.lang.String",
                                          "The number of threads allocated by the cleaner for log file processing.",
                                          true, false, false));
    ATTRIBUTES.add(new MBeanAttributeInfo(ATT_CLEANER_BACKLOG, "java.lang.Integer",
                                          "The cleaner backlog.",
                                          true, false, false));
    ATTRIBUTES.add(new MBeanAttributeInfo(ATT_CLEANED_LOGS, "java.lang.Integer",
                                          "Number of log files cleaned by the batch cleaner.",
                                          true, false, false));
    ATTRIBUTES.add(new MBeanAttributeInfo(ATT_BATCH_CLEANER, "java.lang.Boolean",
                                          "True if the batch cleaner thread is running.",
                                          true, false, false));
  }

  /**
   * Single optional "fast" flag read by getStatsConfig from params[0] for the environment and lock
   * statistics operations.
   */
  private static final MBeanParameterInfo[] statParams = new MBeanParameterInfo[] {
      new MBeanParameterInfo("fast", "java.lang.Boolean",
                             "If true, only return statistics which do not require expensive computation.")
  };

  /**
   * Same flag as statParams, with a description adjusted for the per-database statistics
   * operation.
   */
  private static final MBeanParameterInfo[] dbStatParams = new MBeanParameterInfo[] {
      new MBeanParameterInfo("fast", "java.lang.Boolean",
                             "If true, only return statistics which do not require expensive computation. " +
                                 "Currently all database stats are not fast.")
  };

  /**
   * Operation descriptors shared by every instance; each name must have a matching branch in
   * invoke or the call fails there with IllegalArgumentException.
   */
  private static final List<MBeanOperationInfo> OPERATIONS = new ArrayList<MBeanOperationInfo>(9);

  static {
    // Parameterless operations pass an empty parameter array; the return type string must agree
    // with what invoke returns, here an Integer file count.
    OPERATIONS.add(new MBeanOperationInfo(OP_CLEAN,
                                          "Remove obsolete environment log files. " +
                                              "Zero or more log files will be cleaned as necessary to bring the disk space " +
                                              "utilization of the environment above the configured minimum utilization " +
                                              "threshold as determined by the setting je.cleaner.minUtilization. " +
                                              "Returns the number of files cleaned, that will be deleted " +
                                              "at the next qualifying checkpoint.",
                                          new MBeanParameterInfo[0], "java.lang.Integer",
                                          MBeanOperationInfo.UNKNOWN));

    OPERATIONS.add(new MBeanOperationInfo(OP_EVICT,
                                          "Reduce cache usage to the threshold determined by the setting " +
                                              "je.evictor.useMemoryFloor. ",
                                          new MBeanParameterInfo[0], "void",
                                          MBeanOperationInfo.UNKNOWN));

    OPERATIONS.add(new MBeanOperationInfo(OP_SYNC,
                                          "Flush the environment to stable storage.",
                                          new MBeanParameterInfo[0], "void",
                                          MBeanOperationInfo.UNKNOWN));

    OPERATIONS.add(new MBeanOperationInfo(OP_RESET_STATS,
                                          "Reset all statistics.",
                                          new MBeanParameterInfo[0], "void",
                                          MBeanOperationInfo.UNKNOWN));

    // Statistics operations are marked INFO because they only read state, and return the
    // statistics as a String so any JMX client can display them.
    OPERATIONS.add(new MBeanOperationInfo(OP_ENV_STAT,
                                          "Get environment statistics.",
                                          statParams, "java.lang.String",
                                          MBeanOperationInfo.INFO));

    OPERATIONS.add(new MBeanOperationInfo(OP_LOCK_STAT, "Get locking statistics.",
                                          statParams, "java.lang.String", MBeanOperationInfo.INFO));

    OPERATIONS.add(new MBeanOperationInfo(OP_DB_STAT, "Get database statistics.",
                                          dbStatParams, "java.lang.String", MBeanOperationInfo.INFO));
  }

  /**
   * Built once in the constructor and returned unchanged by getMBeanInfo.
   */
  private final MBeanInfo _mBeanInfo;
  private final Environment _environment;
  private final String _homePath;
  /**
   * Source of the cleaner backlog, cleaned-log count and batch-cleaner state, and reset by the
   * resetStats operation.
   */
  private final BerkeleyCleaner _cleaner;

  /**
   * Create a BerkeleyMBean.
   *
   * @param environment An open Berkeley DB, Java Edition environment
   */
  public BerkeleyMBean(final Environment environment, final File home, final BerkeleyCleaner cleaner) {
    _environment = environment;
    // The home path computed here is what register and unregister turn into the ObjectName, so
    // both calls address the same bean.
    _homePath = BerkeleyDbUtil.getHomePath(home);
    _cleaner = cleaner;

    // Set up the DynamicMBean's dynamic info.
    String classname = getClass().getName();

    MBeanAttributeInfo[] attributeInfo = ATTRIBUTES.toArray(new MBeanAttributeInfo[ATTRIBUTES.size()]);

    // Constructor metadata is taken by reflection from the public constructors, so adding or
    // changing one updates the MBeanInfo automatically.
    Constructor<?>[] constructors = this.getClass().getConstructors();
    MBeanConstructorInfo[] constructorInfo = new MBeanConstructorInfo[constructors.length];
    for (int i = 0; i < constructors.length; i++) {
      constructorInfo[i] = new MBeanConstructorInfo(classname, constructors[i]);
    }

    MBeanOperationInfo[] operationInfo = OPERATIONS.toArray(new MBeanOperationInfo[OPERATIONS.size()]);

    // The final null means no notifications are advertised.
    _mBeanInfo = new MBeanInfo(classname, DESCRIPTION, attributeInfo, constructorInfo, operationInfo, null);
  }

  /**
   * Use the MBeanServer to associate a name with this mbean.
   */
  public void register() {
    try {
      // The home path is passed through getMBeanName so that characters reserved in ObjectName
      // values do not cause a MalformedObjectNameException.
      ObjectName name = new ObjectName(JMX_NAME + ",name=" + getMBeanName(_homePath));
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      // Checking first makes a repeated register a no-op instead of an
      // InstanceAlreadyExistsException, so a second bean for the same home keeps the first one
      // registered.
      if (!server.isRegistered(name)) {
        server.registerMBean(this, name);
      }
    } catch (Exception e) {
      // Any failure, such as a malformed name or a rejected registration, surfaces unchecked to
      // the caller.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Stop the mbean from associating with the name.
   */
  public void unregister() {
    try {
      ObjectName name = new ObjectName(JMX_NAME + ",name=" + getMBeanName(_homePath));
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      // Unregistering a bean that was never registered, or was already removed, is skipped
      // silently.
      if (server.isRegistered(name)) {
        server.unregisterMBean(name);
      }
    } catch (Exception e) {
      // Failures are only logged, so close never throws on JMX problems.
      Logging.logWarning("Couldn't unregister MBean - " + e, LOGGER);
    }
  }

  @Override
  public void close() {
    // Closing only removes the JMX registration; the environment itself stays open.
    unregister();
  }

  @Override
  public MBeanInfo getMBeanInfo() {
    return _mBeanInfo;
  }

  /**
   * Implements DynamicMBean.getAttribute.
   *
   * @param attributeName Check the description for attributes in the MBeanInfo above to see the
   * list of valid attributes for this mbean.
   */
  public Object getAttribute(final String attributeName) throws AttributeNotFoundException, MBeanException {
    try {
      // The home is resolved to its canonical path, so an IOException from the file system is
      // possible and is wrapped below.
      if (attributeName.equals(ATT_ENV_HOME)) {
        return _environment.getHome().getCanonicalPath();
      } else {
        // The other config-based attributes read from this one configuration snapshot, fetched per
        // call so the values reflect the current environment settings.
        final EnvironmentConfig config = _environment.getConfig();
        if (attributeName.equals(ATT_IS_READ_ONLY)) {
          return Boolean.valueOf(config.getReadOnly());
        } else if (attributeName.equals(ATT_IS_TRANSACTIONAL)) {
          return Boolean.valueOf(config.getTransactional());
        } else if (attributeName.equals(ATT_CACHE_SIZE)) {
          return Long.valueOf(config.getCacheSize());
        } else if (attributeName.equals(ATT_CACHE_PERCENT)) {
          return Integer.valueOf(config.getCachePercent());
        } else if (attributeName.equals(ATT_LOCK_TIMEOUT)) {
          return Long.valueOf(config.getLockTimeout());
        } else if(attributeName.equals(ATT_RUN_CLEANER)) {
          // Returns the configuration parameter as a string rather than a Boolean, matching the
          // String type declared for this attribute.
          return _environment.getConfig().getConfigParam(EnvironmentConfig.ENV_RUN_CLEANER);
        } else if(attributeName.equals(ATT_CLEANER_THREADS)) {
          return _environment.getConfig().getConfigParam(EnvironmentConfig.CLEANER_THREADS);
        } else if(attributeName.equals(ATT_CLEANER_BACKLOG)) {
          // Cleaner figures come from the BerkeleyCleaner, not from the environment configuration.
          return Integer.valueOf(_cleaner.getCleanerBacklog());
        } else if(attributeName.equals(ATT_CLEANED_LOGS)) {
          return Integer.valueOf(_cleaner.getCleanedLogs());
        } else if(attributeName.equals(ATT_BATCH_CLEANER)) {
          return Boolean.valueOf(_cleaner.isBatchCleanerRunning());
        } else {
          // Thrown inside the try, so an unknown name reaches the caller wrapped in the
          // MBeanException below.
          throw new AttributeNotFoundException("attribute " + attributeName + " is not valid.");
        }
      }
    } catch (Exception exception) {
      // Every failure, including an unknown attribute or an I/O error on the home path, leaves as
      // an MBeanException carrying the original as its cause.
      throw new MBeanException(exception, exception.getMessage());
    }
  }

  /**
   * Implements DynamicMBean.setAttribute.
   *
   * @param attribute Check the description for attributes in the MBeanInfo above to see the
   * list of valid attributes for this mbean.
   */
  public void setAttribute(final Attribute attribute)
      throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException {
    final String name = attribute.getName();
    final Object value = attribute.getValue();

    try {
      // Changes are applied by writing back a mutable configuration copy; only the two cache
      // settings are handled.
      EnvironmentMutableConfig config = _environment.getMutableConfig();

      if (name.equals(ATT_CACHE_SIZE)) {
        // The value must be a Long and the new cache size in bytes; 0 hands cache sizing over to
        // cachePercent.
        config.setCacheSize(((Long)value).longValue());
        // Writing the configuration back is what makes the new size take effect in the running
        // environment.
        _environment.setMutableConfig(config);
      } else if (name.equals(ATT_CACHE_PERCENT)) {
        config.setCachePercent(((Integer)value).intValue());
        _environment.setMutableConfig(config);
      } else {
        // Any attribute other than the two cache settings, including the read-only ones, is
        // rejected here.
        throw new AttributeNotFoundException("attribute " + name + " is not valid.");
      }
    } catch (NumberFormatException e) {
      // A NumberFormatException is reported as an invalid value for the named attribute.
      throw new InvalidAttributeValueException("attribute name=" + name);
    } catch (DatabaseException e) {
      // Environment rejections of the new value are reported with the environment's message
      // appended to the attribute name.
      throw new InvalidAttributeValueException("attribute name=" + name + e.getMessage());
    }
  }

  /**
   * Implements DynamicMBean.getAttributes.
   *
   * @param attributes Check the description for attributes in the MBeanInfo above to see the
   * list of valid attributes for this mbean.
   */
  public AttributeList getAttributes(final String[] attributes) {
    // Attributes that fail to read are left out of the result, so the list can be shorter than the
    // requested names; for example, asking for cacheSize and an unknown name returns one entry.
    final AttributeList results = new AttributeList();
    final int numAttributes = attributes.length;

    for (int i = 0; i < numAttributes; i++) {
      final String name = attributes[i];
      try {
        // Delegates to getAttribute so the single dispatch there covers the batch form too.
        final Object value = getAttribute(name);
        results.add(new Attribute(name, value));
      } catch (Exception e) {
        // The failure is printed to standard error and the loop continues with the next name.
        e.printStackTrace();
      }
    }
    return results;
  }

  /**
   * Implements DynamicMBean.setAttributes.
   *
   * @param attributes Check the description for attributes in the MBeanInfo above to see the
   * list of valid attributes for this mbean.
   */
  public AttributeList setAttributes(final AttributeList attributes) {
    AttributeList results = new AttributeList();
    // Each entry is set and then read back, so the result holds the value the environment actually
    // accepted, not the value that was sent.
    for (Object attribute : attributes) {
      try {
        Attribute attr = (Attribute)attribute;
        setAttribute(attr);
        String name = attr.getName();
        // Reading back after the set reports the effective value, for example the cache size after
        // the environment applied it.
        Object newValue = getAttribute(name);
        results.add(new Attribute(name, newValue));
      } catch (Exception e) {
        // A failed entry, including one that is not an Attribute, is printed and omitted from the
        // result while the rest proceed.
        e.printStackTrace();
      }
    }
    return results;
  }

  /**
   * DynamicMBean.invoke.
   *
   * @param actionName Check the description for operations in the MBeanInfo above to see the
   * list of valid operations for this mbean.
   */
  public Object invoke(final String actionName, final Object[] params, final String[] signature)
      throws MBeanException, ReflectionException {
    try {
      // cleanLog returns the number of log files cleaned; they are deleted only at a later
      // checkpoint.
      if (actionName.equals(OP_CLEAN)) {
        return Integer.valueOf(_environment.cleanLog());
      } else if (actionName.equals(OP_EVICT)) {
        _environment.evictMemory();
        return null;
      } else if (actionName.equals(OP_SYNC)) {
        _environment.sync();
        return null;
      } else if (actionName.equals(OP_RESET_STATS)) {
        // Fast statistics with clear set are requested only for their side effect of zeroing the
        // counters; the returned objects are discarded.
        StatsConfig statsConfig = new StatsConfig();
        statsConfig.setFast(true);
        statsConfig.setClear(true);
        // Both the environment and lock statistics are cleared, then the cleaner's own counters,
        // so all three sources restart together.
        _environment.getStats(statsConfig);
        _environment.getLockStats(statsConfig);
        _cleaner.resetStats();
        return null;
      } else if (actionName.equals(OP_ENV_STAT)) {
        // With no parameter, or a null first parameter, getStatsConfig leaves the default setting
        // and the full statistics are gathered.
        return _environment.getStats(getStatsConfig(params)).toString();
      } else if (actionName.equals(OP_LOCK_STAT)) {
        return _environment.getLockStats(getStatsConfig(params)).toString();
      } else if (actionName.equals(OP_DB_STAT)) {
        StringBuilder stats = new StringBuilder();
        // Each database gets a section of its name, a dashed rule, its statistics or an error
        // trace, and a blank line.
        for (String name : _environment.getDatabaseNames()) {
          stats.append(name).append('\n');
          stats.append("---------------\n");
          // First try opening without sorted duplicates; a false result means the database needs
          // the other duplicates setting, so it is reopened with sorted duplicates.
          if (!appendDbStats(stats, name, false, params)) {
            appendDbStats(stats, name, true, params);
          }
          stats.append('\n');
        }
        return stats.toString();
      } else {
        // Unknown operation names surface as IllegalArgumentException, because only
        // DatabaseException is converted below.
        throw new IllegalArgumentException("actionName: " + actionName + " is not valid");
      }
    } catch (DatabaseException e) {
      // Environment failures reach the JMX client as an MBeanException with the original cause.
      throw new MBeanException(e, e.getMessage());
    }
  }

  /**
   * Opens one database read-only, appends its statistics or an error description to sb, and
   * returns false only when the open failed over the sorted-duplicates setting, leaving the retry
   * to invoke.
   */
  private boolean appendDbStats(final StringBuilder sb, final String name, final boolean sortedDuplicates,
          final Object[] params) {
    DatabaseConfig config = new DatabaseConfig();
    config.setReadOnly(true);
    // Creation is disabled so that collecting statistics never creates a database that was listed
    // but has since gone away.
    config.setAllowCreate(false);
    config.setSortedDuplicates(sortedDuplicates);
    Database db = null;
    try {
      db = _environment.openDatabase(null, name, config);
      // Appends the statistics object's string form directly into the shared report.
      sb.append(db.getStats(getStatsConfig(params)));
    } catch(final DatabaseNotFoundException notFound) {
      // A database removed between getDatabaseNames and this open is reported in place of its
      // statistics.
      sb.append("Database not found\n");
    } catch(final IllegalArgumentException iae) {
      // a mismatching duplicates setting is retried by the caller
      if(iae.getMessage().contains("sorted")) {
        // Nothing has been appended in this case, so the retry in invoke writes the statistics
        // into the section.
        return false;
      }
      // Other argument errors are written into the report rather than thrown, so one bad database
      // does not abort the whole report.
      appendErrorTrace(sb, iae);
    } catch(final Throwable t) {
      // Any other failure is also written into the report, so the remaining databases are still
      // processed.
      appendErrorTrace(sb, t);
    } finally {
      // The handle is closed whatever happened, and close errors are ignored, so a failed close
      // cannot replace the statistics or trace already appended.
      if (db != null) {
        try {
          db.close();
        } catch(final DatabaseException ignore) {}
      }
    }
    return true;
  }

  /**
   * Writes a stack trace in the usual "at Class.method(File:line)" form, then recurses into each
   * cause under a "caused by:" line until the cause is null, and returns the whole buffer text.
   */
  private static String appendErrorTrace(final StringBuilder sb, final Throwable throwable) {
    final StackTraceElement[] stackTraceElements = throwable.getStackTrace();
    sb.append(throwable.toString());
    sb.append('\n');
    for(final StackTraceElement element : stackTraceElements) {
      sb.append("    at ");
      sb.append(element.getClassName());
      sb.append('.');
      sb.append(element.getMethodName());
      sb.append('(');
      sb.append(element.getFileName());
      sb.append(':');
      sb.append(element.getLineNumber());
      sb.append(")\n");
    }
    if(throwable.getCause() != null) {
      sb.append("caused by:").append('\n');
      appendErrorTrace(sb, throwable.getCause());
    }
    return sb.toString();
  }

  /**
   * Builds a StatsConfig from the optional first operation parameter; for example, params {TRUE}
   * gives a fast config, while null, an empty array or a null first element keeps the defaults.
   */
  private static StatsConfig getStatsConfig(final Object[] params) {
    final StatsConfig statsConfig = new StatsConfig();
    if (params != null && params.length > 0 && params[0] != null) {
      // The first parameter must be a Boolean, as declared in statParams and dbStatParams.
      final Boolean fast = (Boolean) params[0];
      statsConfig.setFast(fast);
    }
    return statsConfig;
  }

  /**
   * Replace ':', '=', ',' and '"' with '_', and '\n' and '\r' with ' ', otherwise we'll open a MalformedObjectNameException.
   * @param name A file name.
   * @return A string with MBean ObjectName invalid characters replaced.
   */
  private static String getMBeanName(final String name) {
    // For example "a:b=c,d" becomes "a_b_c_d", and a line break becomes a space, so the result is
    // usable as an unquoted ObjectName value.
    String s = name.replace(':', '_');
    s = s.replace('=', '_');
    s = s.replace(',', '_');
    s = s.replace('"', '_');
    s = s.replace('\n', ' ');
    s = s.replace('\r', ' ');
    return s;
  }

  /**
   * The home path is used as the canonical name for this mbean.
   *
   * @param dir Open environment directory
   * @return A string for this object's MBeanServer ObjectName.
   */
  public static String getMBeanName(final File dir) {
    // Derives the same name the constructor and register use, so callers can look up the bean for
    // a directory without holding the instance.
    String path = BerkeleyDbUtil.getHomePath(dir);
    return getMBeanName(path.replace(':', '_'));
  }

}
