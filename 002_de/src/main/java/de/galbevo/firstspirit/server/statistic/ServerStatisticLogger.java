package de.galbevo.firstspirit.server.statistic;

import de.galbevo.common.PublicManager;
import de.galbevo.common.util.Counter;
import de.galbevo.firstspirit.common.CMSException;

import java.io.IOException;

/**
 * The ServerStatisticLogger collects server statistics.
 * Enables a counter collect statistic values which are to be logged together with
 * the regular server statistics.
 */
@PublicManager
public interface ServerStatisticLogger
{
  /**
   * Registry name under which this logger is looked up; changing it breaks lookups by name.
   */
  public static final String NAME = "ServerStatisticLogger";
  /**
   * Char and string forms of the same separator; both must stay equal, since one may split lines
   * the other wrote.
   */
  public static final char STATISTIC_VALUE_SEPARATOR_CHAR = ';';
  public static final String STATISTIC_VALUE_SEPARATOR = ";";

  /**
   * Column indexes of one statistic line, each one past the previous: date formatted 0, date hex
   * 1, memory used 2, up to preview servers 16.
   */
  public static final int VALUE_POS_DATEFORMATTED = 0;
  /**
   * Inserting a position here shifts every later index, so stored logs read with the new layout
   * would map values to the wrong columns.
   */
  public static final int VALUE_POS_DATEHEX = VALUE_POS_DATEFORMATTED + 1;
  public static final int VALUE_POS_MEMUSED = VALUE_POS_DATEHEX + 1;
  public static final int VALUE_POS_MEMTOTAL = VALUE_POS_MEMUSED + 1;
  public static final int VALUE_POS_MEMMAX = VALUE_POS_MEMTOTAL + 1;
  public static final int VALUE_POS_NIOREQUESTS = VALUE_POS_MEMMAX + 1;
  public static final int VALUE_POS_AVERAGEPREVIEWS = VALUE_POS_NIOREQUESTS + 1;
  public static final int VALUE_POS_SESSIONSGROUPED = VALUE_POS_AVERAGEPREVIEWS + 1;
  public static final int VALUE_POS_SESSIONSTOTAL = VALUE_POS_SESSIONSGROUPED + 1;
  public static final int VALUE_POS_SESSIONSMAX = VALUE_POS_SESSIONSTOTAL + 1;
  public static final int VALUE_POS_USERS = VALUE_POS_SESSIONSMAX + 1;
  public static final int VALUE_POS_PROJECTS = VALUE_POS_USERS + 1;
  public static final int VALUE_POS_CPU_LOAD = VALUE_POS_PROJECTS + 1;
  public static final int VALUE_POS_ACTIVATED_PROJECTS = VALUE_POS_CPU_LOAD + 1;
  public static final int VALUE_POS_CLUSTER_NODES = VALUE_POS_ACTIVATED_PROJECTS + 1;
  /**
   * Appended near the end, so positions 0 to 14 keep their meaning for older lines.
   */
  public static final int VALUE_POS_APPSLOTS = VALUE_POS_CLUSTER_NODES + 1;
  public static final int VALUE_POS_PREVIEW_SERVERS = VALUE_POS_APPSLOTS + 1;
  /**
   * One statistic line is written per cycle: 60 * 1000 ms, that is one minute.
   */
  public static final long STAT_LOG_CYCLE_TIME = 60 * 1000;
  /**
   * Measuring runs every 10 s inside a 60 s window, giving six samples per window.
   */
  public static final int MEASURE_INTERVAL = 10 * 1000;
  public static final int MEASURE_TIME = 60 * 1000;

  /**
   * Creates a new counter to collect statistic data
   *
   * @return counter
   */
  public Counter createCounter();

  /**
   * Removes a counter
   *
   * @param counter the counter to remove
   */
  public void removeCounter(Counter counter);

  /**
   * Gets the size of used hard drive space
   *
   * @return Size of used hard drive space
   */
  public long getUsedHddSpace();

  /**
   * Return the number of bytes in the export directory
   *
   * @return Size used in bytes
   */
  public long getUsedExportDirBytes();

  /**
   * Return the number of bytes in the backup directory
   *
   * @return Size used in bytes
   */
  public long getUsedBackupDirBytes();

  /**
   * Return the memory status (details)
   *
   * @return Array of memory status values
   */
  public long[] getMemoryStatus();

  /**
   * Returns memory statistic for the given time period
   *
   * @param time     point in time
   * @param interval length of the period
   * @return Memory statistic array
   * @throws IOException if reading the statistic fails
   */
  public long[] getMemoryStatistic(long time, long interval) throws IOException;

  /**
   * Returns statistics
   *
   * @param startDay start of first log day
   * @param endDay   last day of wanted log items
   * @param interval interval between log points
   * @param mode     requested modes
   * @return Statistic array
   * @throws CMSException if reading the statistic fails
   */
  public long[][] getStats(long startDay, long endDay, int interval, int... mode) throws CMSException;

  /**
   * Returns the wanted max values of the day defined by time
   *
   * @param time point in time defining the day
   * @param mode requested modes
   * @return The values
   * @throws IOException if reading the statistic fails
   */
  public long[] getMaxStats(long time, int... mode) throws IOException;
}
