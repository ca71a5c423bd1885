package de.galbevo.firstspirit.io.servlet.admin.util;

import java.io.Serializable;

/**
 * Helper class to output the current server load.
 */
public class LoadInfo implements Serializable {
  /**
   * CPU usage is kept as a byte, so only values from -128 to 127 fit.
   */
  private byte cpu;
  private int activeProjects;
  private int activeUsers;
  private int generatingProjects;
  private int activeSessions;
  private int preview;
  private int runningScheduleEntries;
  private int runningThreads;
  private long usedMem;
  private long allocMem;

  private long freeHD;
  private long usedHD;

  /**
   * Directory sizes, disk values and memory figures are plain longs; the setters neither check nor
   * convert them.
   */
  private long exportDirSize;
  private long backupDirSize;
  /**
   * Fixed id for the serialized form; adding or removing fields needs care for clients that use
   * the old form.
   */
  private static final long serialVersionUID = -2332854050655509151L;
  private long maxMemory;

  /**
   * Returns the number of sessions
   *
   * @return The number of Sessions
   */
  public int getActiveSessions() {
    return activeSessions;
  }

  /**
   * Sets the number of sessions
   *
   * @param activeSessions the number of sessions
   */
  public void setActiveSessions(final int activeSessions) {
    this.activeSessions = activeSessions;
  }

  /**
   * Returns the number of running preview sessions.
   *
   * @return The number of running preview sessions
   */
  public int getPreview() {
    return preview;
  }

  /**
   * Sets the number of running preview sessions.
   *
   * @param preview Integer containing the number of running preview sessions
   */
  public void setPreview(final int preview) {
    this.preview = preview;
  }


  /**
   * Returns the number of running schedule entries.
   *
   * @return The number of running schedule entries
   */
  public int getRunningScheduleEntries() {
    return runningScheduleEntries;
  }

  public void setRunningScheduleEntries(final int runningScheduleEntries) {
    this.runningScheduleEntries = runningScheduleEntries;
  }

  /**
   * returns current cpu usage value
   *
   * @return current cpu usage value
   */
  public byte getCpu() {
    return cpu;
  }

  /**
   * sets the current cpu usage value
   *
   * @param cpu
   */
  public void setCpu(final byte cpu) {
    this.cpu = cpu;
  }

  /**
   * Returns amount of currently running threads.
   *
   * @return Current amount of running threads
   */
  public int getRunningThreads() {
    return runningThreads;
  }

  /**
   * Sets amount of currently running threads.
   *
   * @param runningThreads amount of currently running threads
   */
  public void setRunningThreads(final int runningThreads) {
    this.runningThreads = runningThreads;
  }

  public long getMaxMemory() {
    return maxMemory;
  }

  public void setMaxMemory(final long maxMemory) {
    this.maxMemory = maxMemory;
  }


  /**
   * Starts at -1 rather than 0, so a value that was never set can be told apart from a full disk;
   * the other counters start at 0.
   */
  private long freeHDSpace = -1;

  /**
   * Returns the number of active projects
   *
   * @return The number of active projects
   */
  public int getActiveProjects() {
    return activeProjects;
  }

  /**
   * Sets the number of active projects
   *
   * @param activeProjects The number of active projects
   */
  public void setActiveProjects(final int activeProjects) {
    this.activeProjects = activeProjects;
  }

  /**
   * returns the number of active users
   *
   * @return the number of active users
   */
  public int getActiveUsers() {
    return activeUsers;
  }

  /**
   * Sets the number of active users
   *
   * @param activeUsers Number of active Users
   */
  public void setActiveUsers(final int activeUsers) {
    this.activeUsers = activeUsers;
  }

  /**
   * Returns the free Hard Disk size
   *
   * @return The free Disk space in bytes
   */
  public long getFreeHDSpace() {
    return freeHDSpace;
  }

  /**
   * Sets the free Hard disk space
   *
   * @param freeHDSpace Free Hard Disk space in bytes
   */
  public void setFreeHDSpace(final long freeHDSpace) {
    this.freeHDSpace = freeHDSpace;
  }

  /**
   * Returns the number of generating projects.
   *
   * @return The number of generating projects
   */
  public int getGeneratingProjects() {
    return generatingProjects;
  }

  public void setGeneratingProjects(final int count) {
    generatingProjects = count;
  }

  /**
   * returns the used memory.
   *
   * @return The used memory in bytes
   */
  public long getUsedMem() {
    return usedMem;
  }

  /**
   * Sets the used memory.
   *
   * @param usedMem
   */
  public void setUsedMem(final long usedMem) {
    this.usedMem = usedMem;
  }

  /**
   * Returns the allocated memory.
   *
   * @return The allocated memory in bytes
   */
  public long getAllocMem() {
    return allocMem;
  }

  /**
   * Sets the size of the allocated memory.
   *
   * @param allocMem allocated memory size in bytes
   */
  public void setAllocMem(final long allocMem) {
    this.allocMem = allocMem;
  }


  public long getBackupDirSize() {
    return backupDirSize;
  }

  public void setBackupDirSize(final long backupDirSize) {
    this.backupDirSize = backupDirSize;
  }

  public long getExportDirSize() {
    return exportDirSize;
  }

  public void setExportDirSize(final long exportDirSize) {
    this.exportDirSize = exportDirSize;
  }

  /**
   * Kept apart from freeHDSpace; each one has its own setter and default.
   */
  public long getFreeHD() {
    return freeHD;
  }

  public void setFreeHD(final long freeHD) {
    this.freeHD = freeHD;
  }

  public long getUsedHD() {
    return usedHD;
  }

  public void setUsedHD(final long usedHD) {
    this.usedHD = usedHD;
  }
}
