package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ProjectCleanupTask;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;

/**
 * Editor of a {@link ProjectCleanupTask}.
 */
public class ProjectCleanupTaskDialog extends AbstractScheduleTaskDialog<ProjectCleanupTask> {

  private final JComboBox<ProjectCleanupTask.Mode> _mode;
  private final JSpinner _cleanupAge;
  private final JCheckBox _removeDeletedElements;
  private final JCheckBox _removeOldElements;
  private final JCheckBox _ignoreTemplateStore;
  private final JCheckBox _ignoreContentAndMedia;
  private final JCheckBox _removeInternalFiles;
  private final JCheckBox _limitDuration;
  private final JSpinner _maxDuration;
  private final JCheckBox _useThrottling;
  private final JSpinner _throttleTime;

  public ProjectCleanupTaskDialog(final Host host, final ProjectCleanupTask task) {
    super(host, task, "Project cleanup");
    _mode = addField("mode", "Mode", comboBox(ProjectCleanupTask.Mode.values(), task.getMode()));
    _cleanupAge = addField("cleanupAge", "Cleanup age", spinner(task.getCleanupAge()));
    _removeDeletedElements = addField("removeDeletedElements", "Remove deleted elements", checkBox(task.getRemoveDeletedElements()));
    _removeOldElements = addField("removeOldElements", "Remove old elements", checkBox(task.getRemoveOldElements()));
    _ignoreTemplateStore = addField("ignoreTemplateStore", "Ignore template store", checkBox(task.getIgnoreTemplateStore()));
    _ignoreContentAndMedia = addField("ignoreContentAndMedia", "Ignore content and media", checkBox(task.getIgnoreContentAndMedia()));
    _removeInternalFiles = addField("removeInternalFiles", "Remove internal files", checkBox(task.getRemoveInternalFiles()));
    _limitDuration = addField("limitDuration", "Limit duration", checkBox(task.getLimitDuration()));
    _maxDuration = addField("maxDuration", "Maximum duration", spinner(task.getMaxDuration()));
    _useThrottling = addField("useThrottling", "Use throttling", checkBox(task.getUseThrottling()));
    _throttleTime = addField("throttleTime", "Throttle time", spinner(task.getThrottleTime()));
  }

  @Override
  protected void apply() {
    _task.setMode(selected(_mode));
    _task.setCleanupAge((int) longValue(_cleanupAge));
    _task.setRemoveDeletedElements(_removeDeletedElements.isSelected());
    _task.setRemoveOldElements(_removeOldElements.isSelected());
    _task.setIgnoreTemplateStore(_ignoreTemplateStore.isSelected());
    _task.setIgnoreContentAndMedia(_ignoreContentAndMedia.isSelected());
    _task.setRemoveInternalFiles(_removeInternalFiles.isSelected());
    _task.setLimitDuration(_limitDuration.isSelected());
    _task.setMaxDuration((int) longValue(_maxDuration));
    _task.setUseThrottling(_useThrottling.isSelected());
    _task.setThrottleTime(longValue(_throttleTime));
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
