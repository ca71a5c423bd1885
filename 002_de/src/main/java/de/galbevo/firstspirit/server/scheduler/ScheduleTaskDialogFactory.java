package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;

/**
 * A factory to create dialogs.
 */
public abstract class ScheduleTaskDialogFactory
{
  /**
   * Fixed at construction; every dialog this factory creates is bound to this one task.
   */
  private final ScheduleTask _task;

  public ScheduleTaskDialogFactory(ScheduleTask task)
  {
    this._task = task;
  }

  protected final ScheduleTask getTask()
  {
    return _task;
  }

  /**
   * Creates the dialog
   *
   * @param host the host the dialog resides on. This allows e.g. the access to the current
   *        project server cfg.
   * @return the dialog
   */
  public abstract ScheduleTaskDialog createDialog(final Host host);
}
