package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ReportingTask;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

/**
 * Editor of a {@link ReportingTask}.
 */
public class ReportingTaskDialog extends AbstractScheduleTaskDialog<ReportingTask> {

  private static final long serialVersionUID = 1L;

  public ReportingTaskDialog(final Host host, final ReportingTask task) {
    super(host, task, "Reporting");
    // The only setting of this task; apply() writes it back even when it was not edited.
    addNumber("maxCompactionRuntime", "Maximum compaction runtime", task.getMaxCompactionRuntime());
  }

  @Override
  protected void apply() {
    // The number is taken over as entered; no range is checked here.
    _task.setMaxCompactionRuntime(getNumber("maxCompactionRuntime"));
  }

  /**
   * Loaded by name from ReportingTaskFactoryImpl.
   */
  public static class ReportingTaskDialogFactory extends ScheduleTaskDialogFactory {
    public ReportingTaskDialogFactory(final ReportingTask task) {
      super(task);
    }

    @Override
    public ScheduleTaskDialog createDialog(final Host host) {
      return new ReportingTaskDialog(host, (ReportingTask) getTask());
    }
  }
}
