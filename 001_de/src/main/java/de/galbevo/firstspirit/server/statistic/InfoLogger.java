/*
 * Logs a snapshot of JVM state (operating system, runtime, class loading, compilation, heap and
 * non-heap memory, memory pools, garbage collectors) and the stack traces of threads through the
 * project's Logging facade. The static initializer registers a listener on the platform memory
 * bean, so when heap usage crosses the threshold set by setMemoryTreshold, the same snapshot is
 * logged, at most once every five minutes. The threshold is always applied to the pool chosen by
 * findTenuredGenPool. Stack trace output goes through ThreadDumper into any Appendable, such as a
 * LogAppender or a StringBuffer.
 */
package de.galbevo.firstspirit.server.statistic;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ThreadDumper;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.IOException;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * This class can show information about the current system/JVM state.
 *
 */
public final class InfoLogger {

  /**
   * A Class object, not a logger instance: every Logging call here passes it as the category.
   */
  private static final Class<?> LOGGER = InfoLogger.class;

  /**
   * Epoch milliseconds before which threshold notifications are filtered out; starting at 0 lets
   * the first notification through.
   */
  private static final AtomicLong _nextNotification = new AtomicLong();
  static {
    MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
    // The platform memory bean implements NotificationEmitter, so this cast is what allows
    // threshold listeners to be registered.
    NotificationEmitter emitter = (NotificationEmitter) mbean;
    NotificationFilter filter = new NotificationFilter() {
      @Override
      public boolean isNotificationEnabled(final Notification notification) {
        // Only threshold-exceeded notifications pass, and only those stamped at or after the
        // throttle time set by the listener below.
        return MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(notification.getType()) && notification.getTimeStamp() >= _nextNotification.get();
      }
    };
    emitter.addNotificationListener(new NotificationListener() {
      @Override
      public void handleNotification(final Notification notification, final Object handback) {
        // Pushes the throttle five minutes ahead: a notification at T = 1,000,000 ms sets the next
        // allowed time to 1,300,000 ms, since 5*60*1000 = 300,000.
        _nextNotification.set(notification.getTimeStamp() + (5 * 60 * 1000));
        dumpSysState("Memory threshold is exceeded");
      }
    }, filter, null);
  }

  /**
   * Logs the reason at warning level before the full dump, so the dump's entries can be traced
   * back to what caused them.
   */
  static void dumpSysState(final String msg) {
    Logging.logWarning(msg, LOGGER);
    dumpSystemState();
  }

  private InfoLogger() {
  }

  /**
   * Sets a raw byte threshold; under the JMX contract, 0 turns threshold checking off for the
   * pool.
   */
  private static void setMemoryTreshold(final long bytes) {
    findTenuredGenPool().setUsageThreshold(bytes);
  }

  public static void setMemoryTreshold(final double percentage) {
    // NaN is not rejected by this check, since both comparisons are false for it.
    if (percentage < 0 || percentage > 1f) {
      throw new IllegalArgumentException("Percentage not in range");
    }

    // Zero disables the threshold without looking up the pool's maximum, so it works even for
    // pools with no defined maximum.
    if (percentage == 0f) {
      setMemoryTreshold(0);
      Logging.logDebug("switch off memory usage treshold", LOGGER);
      return;
    }

    final MemoryPoolMXBean tenuredGenPool = findTenuredGenPool();
    final long maxMemory = tenuredGenPool.getUsage().getMax();
    // A maximum of -1 means the pool has no defined limit, so no fraction of it can be computed.
    if (maxMemory == -1L) {
      throw new UnsupportedOperationException("setting '" + ServerManager.PROP_MEMORY_LIMIT + "' not supported for memory pool '" + tenuredGenPool.getName() + '\'');
    }
    // The threshold is a fraction of the pool maximum, truncated to whole bytes: a maximum of
    // 1,000,000,000 and a percentage of 0.8 give 800,000,000.
    final long warningThreshold = (long) (maxMemory * percentage);
    tenuredGenPool.setUsageThreshold(warningThreshold);
    // The logged percentage is the raw fraction, so 0.8 appears as "0.8%".
    Logging.logDebug("setting memory usage treshold to " + warningThreshold + " bytes / " + percentage + '%', LOGGER);
  }

  /**
   * Dump information about the system.
   */
  public static void dumpSystemState() {
    Logging.logInfo("OPERATING SYSTEM:", LOGGER);
    OperatingSystemMXBean osmxb = ManagementFactory.getOperatingSystemMXBean();
    Logging.logInfo("    architecture = " + osmxb.getArch(), LOGGER);
    Logging.logInfo("    name = " + osmxb.getName(), LOGGER);
    Logging.logInfo("    version = " + osmxb.getVersion(), LOGGER);
    Logging.logInfo("    processors = " + osmxb.getAvailableProcessors(), LOGGER);

    Logging.logInfo("RUNTIME:", LOGGER);
    RuntimeMXBean rtmxb = ManagementFactory.getRuntimeMXBean();
    Logging.logInfo("    name = " + rtmxb.getName(), LOGGER);
    Logging.logInfo("    spec name = " + rtmxb.getSpecName(), LOGGER);
    Logging.logInfo("    vendor = " + rtmxb.getSpecVendor(), LOGGER);
    Logging.logInfo("    spec version = " + rtmxb.getSpecVersion(), LOGGER);
    Logging.logInfo("    management spec version = " + rtmxb.getManagementSpecVersion(), LOGGER);

    Logging.logInfo("CLASS LOADING SYSTEM:", LOGGER);
    ClassLoadingMXBean clmxb = ManagementFactory.getClassLoadingMXBean();
    Logging.logInfo("    isVerbose = " + clmxb.isVerbose(), LOGGER);
    Logging.logInfo("    loadedClassCount = " + clmxb.getLoadedClassCount(), LOGGER);
    Logging.logInfo("    totalLoadedClassCount = " + clmxb.getTotalLoadedClassCount(), LOGGER);
    Logging.logInfo("    unloadedClassCount = " + clmxb.getUnloadedClassCount(), LOGGER);

    Logging.logInfo("COMPILATION:", LOGGER);
    CompilationMXBean compmxb = ManagementFactory.getCompilationMXBean();
    Logging.logInfo("    totalCompilationTime = " + compmxb.getTotalCompilationTime(), LOGGER);

    Logging.logInfo("MEMORY:", LOGGER);
    // Used memory is allocated heap minus its free part; for 52,428,800 used bytes, the 1024*1024
    // division below gives 50 MB.
    long memBytes = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    double sizeInMB = memBytes / (1024.0 * 1024.0);
    // The number format follows the default locale, so the decimal separator in this line can vary
    // between systems.
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(2);
    Logging.logInfo("    used memory is " + nf.format(sizeInMB) + " MB", LOGGER);

    MemoryMXBean memmxb = ManagementFactory.getMemoryMXBean();
    MemoryUsage memUsage = memmxb.getHeapMemoryUsage();
    Logging.logInfo("    HEAP STORAGE:", LOGGER);
    Logging.logInfo("        committed = " + memUsage.getCommitted(), LOGGER);
    Logging.logInfo("        init = " + memUsage.getInit(), LOGGER);
    Logging.logInfo("        max = " + memUsage.getMax(), LOGGER);
    Logging.logInfo("        used = " + memUsage.getUsed(), LOGGER);

    memUsage = memmxb.getNonHeapMemoryUsage();
    Logging.logInfo("    NON_HEAP STORAGE", LOGGER);
    Logging.logInfo("        committed = " + memUsage.getCommitted(), LOGGER);
    Logging.logInfo("        init = " + memUsage.getInit(), LOGGER);
    Logging.logInfo("        max = " + memUsage.getMax(), LOGGER);
    Logging.logInfo("        used = " + memUsage.getUsed(), LOGGER);

    // Lists every pool, heap and non-heap, with its managers, type and whether it supports
    // thresholds, which shows whether setMemoryTreshold can work on this JVM.
    for (MemoryPoolMXBean mpmxb : ManagementFactory.getMemoryPoolMXBeans()) {
      Logging.logInfo("        name: " + mpmxb.getName(), LOGGER);

      String[] mmnames = mpmxb.getMemoryManagerNames();
      for (String mmname : mmnames) {
        Logging.logInfo("            Manager Name: " + mmname, LOGGER);
      }

      MemoryType mtype = mpmxb.getType();
      Logging.logInfo("            mtype = " + mtype, LOGGER);

      Logging.logInfo("            usage threshold supported = " + mpmxb.isUsageThresholdSupported(), LOGGER);

      MemoryUsage usage = mpmxb.getUsage();
      if (usage != memmxb.getHeapMemoryUsage() && usage != memmxb.getNonHeapMemoryUsage()) {
        Logging.logInfo("            commit memory = " + usage.getCommitted(), LOGGER);
        Logging.logInfo("            initial memory = " + usage.getInit(), LOGGER);
        Logging.logInfo("            max memory = " + usage.getMax(), LOGGER);
        Logging.logInfo("            used memory = " + usage.getUsed(), LOGGER);
      }
    }

    Logging.logInfo("GARBAGE COLLECTION:", LOGGER);
    for (GarbageCollectorMXBean gcmb : ManagementFactory.getGarbageCollectorMXBeans()) {
      Logging.logInfo("    name = " + gcmb.getName(), LOGGER);
      Logging.logInfo("    collection count = " + gcmb.getCollectionCount(), LOGGER);
      Logging.logInfo("    collection time = " + gcmb.getCollectionTime(), LOGGER);

      for (String mpoolName : gcmb.getMemoryPoolNames()) {
        Logging.logInfo("    mpool name = " + mpoolName, LOGGER);
      }
    }

    //Dump stacktraces
    dumpStackTraces();
  }

  /**
   * Each CharSequence appended here becomes its own log entry at the level given to the appender.
   */
  private static final Appendable INFO_OUT = new LogAppender(Logger.LogLevel.INFO);
  private static final Appendable ERROR_OUT = new LogAppender(Logger.LogLevel.INFO);

  public static void dumpStackTraces() {
    // The check skips building the whole thread dump when info output would be discarded anyway.
    if (Logging.isInfoEnabled(LOGGER)) {
      try {
        dumpStackTraces(INFO_OUT, false);
      } catch (IOException e) {
        Logging.logError("InfoLogger.dumpStackTraces() - " + e, e, LOGGER);
      }
    }
  }

  /**
   * Unlike dumpStackTraces(), this method does not check whether info logging is enabled before
   * dumping.
   */
  public static void dumpStackTracesToErrorOut() {
    try {
      dumpStackTraces(ERROR_OUT, false);
    } catch (IOException e) {
      Logging.logError("InfoLogger.dumpStackTracesToErrorOut() - " + e, e, LOGGER);
    }
  }

  /**
   * Collects the dump as text with newlines added; if an IOException occurs, it is logged and
   * whatever was already appended is returned.
   */
  public static String getStackTraces() {
    StringBuffer buffer = new StringBuffer(4096);
    try {
      dumpStackTraces(buffer);
    } catch (IOException e) {
      Logging.logError("InfoLogger.dumpStackTraces() - " + e, e, InfoLogger.class);
    }
    return buffer.toString();
  }

  /**
   * Adds newlines because the target is plain text, and returns the same Appendable so that calls
   * can be chained.
   */
  public static Appendable dumpStackTraces(final Appendable out) throws IOException {
    return dumpStackTraces(out, true);
  }

  private static Appendable dumpStackTraces(final Appendable out, boolean addNewLines) throws IOException {
    // The log appenders are called with false because each append already becomes a separate log
    // entry.
    ThreadDumper.INSTANCE.dumpStackTraces(out, addNewLines);
    return out;
  }

  /**
   * Only the single-argument append is supported; the other two overloads throw an
   * UnsupportedOperationException, which the IOException handlers above do not catch.
   */
  private static class LogAppender implements Appendable {
    private final Logger.LogLevel _logLevel;

    LogAppender(final Logger.LogLevel logLevel) {
      _logLevel = logLevel;
    }

    public Appendable append(final CharSequence csq) {
      Logging.log(_logLevel, csq.toString(), LOGGER);
      return this;
    }

    public Appendable append(final CharSequence csq, final int start, final int end) {
      throw new UnsupportedOperationException();
    }

    public Appendable append(char c) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Returns the first heap pool that supports usage thresholds, in the order ManagementFactory
   * lists the pools; it throws when there is none, so both setMemoryTreshold overloads fail on
   * such a JVM.
   */
  private static MemoryPoolMXBean findTenuredGenPool() {
    for (final MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
      if (pool.isUsageThresholdSupported() && pool.getType() == MemoryType.HEAP) {
        return pool;
      }
    }
    throw new UnsupportedOperationException("could not find heap space");
  }
}
