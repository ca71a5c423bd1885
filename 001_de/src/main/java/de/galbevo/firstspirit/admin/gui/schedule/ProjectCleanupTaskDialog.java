package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ProjectCleanupTask;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

/**
 * Editor of a {@link ProjectCleanupTask}.
 */
public class ProjectCleanupTaskDialog extends AbstractScheduleTaskDialog<ProjectCleanupTask> {

  private static final long serialVersionUID = 1L;

  public ProjectCleanupTaskDialog(final Host host, final ProjectCleanupTask task) {
    super(host, task, "Project cleanup");
    // The modes offered are all constants of ProjectCleanupTask.Mode, in declaration order.
    addChoice("mode", "Mode", ProjectCleanupTask.Mode.values(), task.getMode());
    addNumber("cleanupAge", "Cleanup age", task.getCleanupAge());
    addEditor("removeDeletedElements", "Remove deleted elements", CHECK_BOX, task.getRemoveDeletedElements());
    addEditor("removeOldElements", "Remove old elements", CHECK_BOX, task.getRemoveOldElements());
    addEditor("ignoreTemplateStore", "Ignore template store", CHECK_BOX, task.getIgnoreTemplateStore());
    addEditor("ignoreContentAndMedia", "Ignore content and media", CHECK_BOX, task.getIgnoreContentAndMedia());
    addEditor("removeInternalFiles", "Remove internal files", CHECK_BOX, task.getRemoveInternalFiles());
    addEditor("limitDuration", "Limit duration", CHECK_BOX, task.getLimitDuration());
    // Maximum duration and throttle time stay editable and are stored even when their check box is
    // cleared.
    addNumber("maxDuration", "Maximum duration", task.getMaxDuration());
    addEditor("useThrottling", "Use throttling", CHECK_BOX, task.getUseThrottling());
    addNumber("throttleTime", "Throttle time", task.getThrottleTime());
  }

  @Override
  protected void apply() {
    _task.setMode((ProjectCleanupTask.Mode) getValue("mode"));
    // The narrowing cast keeps only the low 32 bits, so a number outside the int range arrives as
    // a different value.
    _task.setCleanupAge((int) getNumber("cleanupAge"));
    _task.setRemoveDeletedElements(isChecked("removeDeletedElements"));
    _task.setRemoveOldElements(isChecked("removeOldElements"));
    _task.setIgnoreTemplateStore(isChecked("ignoreTemplateStore"));
    _task.setIgnoreContentAndMedia(isChecked("ignoreContentAndMedia"));
    _task.setRemoveInternalFiles(isChecked("removeInternalFiles"));
    _task.setLimitDuration(isChecked("limitDuration"));
    // Same narrowing as for the cleanup age; the throttle time below is passed on without a cast.
    _task.setMaxDuration((int) getNumber("maxDuration"));
    _task.setUseThrottling(isChecked("useThrottling"));
    _task.setThrottleTime(getNumber("throttleTime"));
  }

  /**
   * Loaded by name from ProjectCleanupTaskFactoryImpl.
   */
  public static class ProjectCleanupTaskDialogFactory extends ScheduleTaskDialogFactory {
    public ProjectCleanupTaskDialogFactory(final ProjectCleanupTask task) {
      super(task);
    }

    @Override
    public ScheduleTaskDialog createDialog(final Host host) {
      return new ProjectCleanupTaskDialog(host, (ProjectCleanupTask) getTask());
    }
  }
}
