/*
 * Seven ordered log levels, each holding a five-character padded name used in log lines and a
 * matching Logger level, with conversions from ordinals, names and power-of-two codes. Ordinal
 * order is the severity order that includes and implies compare.
 */
package de.galbevo.common;

import de.galbevo.common.base.Logger;

import java.util.HashMap;

public enum LogLevel {

  TRACE,
  DEBUG,
  INFO,
  WARN,
  ERROR,
  FATAL,
  SYSTEM;

  private final String logName;
  private final Logger.LogLevel loggerLogLevel;
  private static volatile HashMap<String, LogLevel> _levelNameCache;


  /**
   * SYSTEM is written as "SYS  " and maps to Logger's FATAL; every other constant takes the Logger
   * level of the same name, so a constant lacking one would fail in valueOf when the enum loads.
   */
  LogLevel() {
    if ("SYSTEM".equals(name())) {
      logName = "SYS  ";
      loggerLogLevel = Logger.LogLevel.FATAL;
    } else {
      logName = String.format("%-5s", name());
      loggerLogLevel = Logger.LogLevel.valueOf(name());
    }
  }

  public String getLogName() {
    return logName;
  }

  /**
   * TRACE includes everything, even null; any other level includes null as false and otherwise
   * levels at or above its own, so WARN includes ERROR but not INFO.
   */
  public boolean includes(LogLevel level) {
    return this == TRACE || (level != null && level.ordinal() >= this.ordinal());
  }

  public static LogLevel fromOrdinal(Integer ordinal, LogLevel fallback) {
    if (ordinal == null) {
      return fallback;
    } else {
      return fromOrdinal(ordinal.intValue(), fallback);
    }
  }

  public static LogLevel fromOrdinal(int ordinal, LogLevel fallback) {
    if (ordinal >= 0 && ordinal < values().length) {
      return values()[ordinal];
    } else {
      return fallback;
    }
  }

  /**
   * The name map is built on first call and published through the volatile field once complete; it
   * holds the trimmed log names plus "WARN!" for WARN. The argument is trimmed, so "INFO "
   * matches, and a null name throws.
   */
  public static LogLevel fromLogName(String name) {
    if (_levelNameCache == null) {
      HashMap<String, LogLevel> nameCache = new HashMap<String, LogLevel>();
      nameCache.put("WARN!", WARN); // alternative log name for WARN
      for (LogLevel level : LogLevel.values()) {
        nameCache.put(level.getLogName().trim(), level);
      }
      _levelNameCache = nameCache;
    }
    return _levelNameCache.get(name.trim());
  }

  public static LogLevel fromLogName(String name, LogLevel fallback) {
    LogLevel level = fromLogName(name);
    if (level == null) {
      return fallback;
    }
    return level;
  }

  /**
   * Codes are 0 followed by powers of two; 3 or any other value throws IllegalArgumentException.
   */
  public static LogLevel fromIntLevel(final int level) {
    switch (level) {
      case 0:
        return TRACE;
      case 1:
        return DEBUG;
      case 2:
        return INFO;
      case 4:
        return WARN;
      case 8:
        return ERROR;
      case 16:
        return FATAL;
      case 32:
        return SYSTEM;
      default:
        throw new IllegalArgumentException("Unknown level: " + level + "!");
    }
  }

  /**
   * Gives the same answer as includes for non-null levels, but a null level throws
   * NullPointerException.
   */
  public boolean implies(LogLevel level) {
    return this.ordinal() <= level.ordinal();
  }

  public Logger.LogLevel convert() {
    return loggerLogLevel;
  }
}
