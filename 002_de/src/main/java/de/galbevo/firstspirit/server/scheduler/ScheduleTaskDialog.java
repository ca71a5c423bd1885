package de.galbevo.firstspirit.server.scheduler;

/**
 * An dialog which is used with tasks.
 */
public interface ScheduleTaskDialog
{
  /**
   * @return true if the dialog was confirmed, false otherwise.
   */
  boolean getResult();
}
